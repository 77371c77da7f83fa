/*
 * Copies six identifier strings out of a React Native ReadableMap when it is built. The
 * companion's shared slot can keep one envelope for later readers.
 */
package com.jalberen.Models

import com.facebook.react.bridge.ReadableMap

class OTAEnvelope(options: ReadableMap) {
  /**
   * The empty-string defaults are overwritten in init, so callers see getString's result, which
   * may be null.
   */
  @JvmField var otaServiceUUID: String? = ""
  @JvmField var otaControlCharacteristicUUID: String? = ""
  @JvmField var otaDataCharacteristicUUID: String? = ""
  var otaProgressCharacteristicUUID: String? = ""
  @JvmField var packetCountServiceUUID: String? = ""
  @JvmField var packetCountCharacteristicUUID: String? = ""

  init {
    otaServiceUUID = options.getString("otaServiceUUID")
    otaControlCharacteristicUUID = options.getString("otaControlCharacteristicUUID")
    otaDataCharacteristicUUID = options.getString("otaDataCharacteristicUUID")
    otaProgressCharacteristicUUID = options.getString("otaProgressCharacteristicUUID")
    packetCountServiceUUID = options.getString("packetCountServiceUUID")
    packetCountCharacteristicUUID = options.getString("packetCountCharacteristicUUID")
  }

  companion object {
    @JvmField var shared: OTAEnvelope? = null
  }
}

package com.jalberen.Models

import com.facebook.react.bridge.ReadableMap

class OTAEnvelope(options: ReadableMap) {
  var otaServiceUUID: String? = ""
  var otaControlCharacteristicUUID: String? = ""
  var otaDataCharacteristicUUID: String? = ""
  var otaProgressCharacteristicUUID: String? = ""
  var packetCountServiceUUID: String? = ""
  var packetCountCharacteristicUUID: String? = ""

  /**
   * Every field is assigned here, so the empty-string defaults never survive construction.
   */
  init {
    // getString returns String?, so any of these fields may end up null.
    otaServiceUUID = options.getString("otaServiceUUID")
    otaControlCharacteristicUUID = options.getString("otaControlCharacteristicUUID")
    otaDataCharacteristicUUID = options.getString("otaDataCharacteristicUUID")
    otaProgressCharacteristicUUID = options.getString("otaProgressCharacteristicUUID")
    packetCountServiceUUID = options.getString("packetCountServiceUUID")
    packetCountCharacteristicUUID = options.getString("packetCountCharacteristicUUID")
  }

  companion object {
    /**
     * Null until assigned; readers must check before use.
     */
    var shared: OTAEnvelope? = null
  }
}

/*
 * Holds shared values: a log tag, six string names for listener events, six one-byte arrays named
 * for OTA request and done messages and their replies, and a packet size.
 */
package com.jalberen.Helpers

object Constants {
    const val BOTM_TAG = "BLE-OTA-TURBO-MODULE"
    const val DISCOVER_PERIPHERAL_LISTENER: String = "DiscoverPeripheralListener"
    const val DID_CONNECT_LISTENER: String = "DidConnectListener"
    const val DISCONNECT_PERIPHERAL_LISTENER: String = "DisconnectPeripheralListener"
    const val HUB_UPDATE_LISTENER: String = "HubUpdateListener"
    const val STOP_SCAN_LISTENER: String = "StopScanListener"
    const val UPDATE_VALUE_FOR_CHARACTERISTIC: String = "UpdateValueForCharacteristic"

    @JvmField val OTA_REQUEST = byteArrayOf(0x01)
    @JvmField val OTA_REQUEST_ACK = byteArrayOf(0x02)
    @JvmField val OTA_REQUEST_NAK = byteArrayOf(0x03)
    @JvmField val OTA_DONE = byteArrayOf(0x04)
    @JvmField val OTA_DONE_ACK = byteArrayOf(0x05)
    @JvmField val OTA_DONE_NAK = byteArrayOf(0x06)

    const val packetSize = 138
}

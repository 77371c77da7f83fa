package com.jalberen.Models

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import com.facebook.react.bridge.WritableMap

/**
 * Bundles one handler per event kind; every handler is a var, so it can be swapped after
 * construction.
 */
class MessageHandler(
  var messageHandlerCallback: MessageHandlerCallback,
  var discoveredPeripheralHandler: DiscoveredPeripheralHandler,
  var disconnectedPeripheralHandler: DisconnectedPeripheralHandler,
  var stopScanHandler: StopScanHandler,
  var didConnectHandler: DidConnectHandler
) {
  companion object {
    /**
     * Null until assigned, so callers must null-check before dispatching.
     */
    var shared: MessageHandler? = null
  }

  interface MessageHandlerCallback {
    fun callback(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
  }

  interface DiscoveredPeripheralHandler {
    fun callback(info: WritableMap)
  }

  interface DisconnectedPeripheralHandler {
    /**
     * The uuid may be null.
     */
    fun callback(uuid: String?)
  }

  interface StopScanHandler {
    fun callback(scanning: Boolean)
  }

  interface DidConnectHandler {
    fun callback(info: WritableMap)
  }
}

/*
 * Bundles five single-method listener interfaces into one holder, so Bluetooth events can reach
 * whichever implementations were passed to the constructor. The companion's shared slot can hold
 * one instance for the whole process.
 */
package com.jalberen.Models

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import com.facebook.react.bridge.WritableMap

class MessageHandler(
  @JvmField var messageHandlerCallback: MessageHandlerCallback,
  @JvmField var discoveredPeripheralHandler: DiscoveredPeripheralHandler,
  @JvmField var disconnectedPeripheralHandler: DisconnectedPeripheralHandler,
  @JvmField var stopScanHandler: StopScanHandler,
  @JvmField var didConnectHandler: DidConnectHandler
) {
  companion object {
    /**
     * Starts null and is not set here, so readers must null-check it.
     */
    @JvmField var shared: MessageHandler? = null
  }

  interface MessageHandlerCallback {
    fun callback(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
  }

  interface DiscoveredPeripheralHandler {
    fun callback(info: WritableMap)
  }

  interface DisconnectedPeripheralHandler {
    /**
     * The uuid is nullable, so implementations must handle a missing identifier.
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

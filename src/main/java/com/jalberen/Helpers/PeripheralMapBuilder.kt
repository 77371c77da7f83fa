/*
 * Converts one BLE scan result into a React Native map that describes the peripheral. The map
 * always holds the id and a connected flag of false. If the permission check passes, it also holds
 * the name, signal strength and an advertising sub-map with manufacturer bytes and service UUIDs.
 */
package com.jalberen.Helpers

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

class PeripheralMapBuilder(private val device: BluetoothDevice,
                           private val result: ScanResult,
                           context: ReactApplicationContext) {
    private val permissionHelper = BLEPermissionHelper(context)

    fun build(): WritableMap {
        val map = Arguments.createMap()

        map.putBoolean("connected", false)
        map.putString("id", device.address)
        // Without permission, the map holds only connected and id, and the name, rssi and
        // advertising keys are absent.
        if (!permissionHelper.checkPermission()) {
            return map
        }
        map.putString("name", device.name)
        map.putDouble("rssi", result.rssi.toDouble())

        val advertisingInfo = Arguments.createMap()
        val scanRecord = result.scanRecord
        // These four keys are fixed, with isConnectable always true and the three kCBAdv entries
        // always null, so the keys appear whatever the scan record contains.
        advertisingInfo.putBoolean("isConnectable", true)
        advertisingInfo.putNull("kCBAdvDataRxPrimaryPHY")
        advertisingInfo.putNull("kCBAdvDataRxSecondaryPHY")
        advertisingInfo.putNull("kCBAdvDataTimestamp")

        val manufacturerData = Arguments.createMap()
        val manufacturerBytes = Arguments.createArray()
        // Only manufacturer id 0 is looked up, and the !! on scanRecord means a result without a
        // record throws here.
        val manufacturer = scanRecord!!.getManufacturerSpecificData(0)
        if (manufacturer != null) {
            // Two zero ints come before the payload. For example, payload bytes 0x10 and 0xF0 give
            // [0, 0, 16, -16], because Byte.toInt keeps the sign.
            manufacturerBytes.pushInt(0x0000)
            manufacturerBytes.pushInt(0x0000)
            for (i in manufacturer.indices) {
                manufacturerBytes.pushInt(manufacturer[i].toInt())
            }
        }
        manufacturerData.putArray("bytes", manufacturerBytes)
        advertisingInfo.putMap("manufacturerData", manufacturerData)

        val serviceUUIDs = Arguments.createArray()
        // With orEmpty, a missing UUID list produces an empty serviceUUIDs array.
        for (uuid in scanRecord.serviceUuids.orEmpty()) {
            serviceUUIDs.pushString(UUIDHelper.uuidToString(uuid.uuid))
        }
        advertisingInfo.putString("localName", scanRecord.deviceName)
        advertisingInfo.putArray("serviceUUIDs", serviceUUIDs)

        map.putMap("advertising", advertisingInfo)
        return map
    }

}

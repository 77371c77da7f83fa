/*
 * Looks up Bluetooth GATT services and characteristics on a connected device by UUID, using the
 * device's gatt object, which must be non-null. Each lookup has one overload taking UUID strings
 * and one taking UUID objects. The device-level methods first resolve the service and then search
 * only that service for the characteristic. A miss at either step is written to
 * BluetoothService.shared's log and returns null, so callers must null-check the result.
 */
package com.jalberen.Helpers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.jalberen.Models.CharacteristicUUIDModel;
import com.jalberen.Models.DeviceWrapper;
import com.jalberen.Services.BluetoothService;

import java.util.UUID;

public class CharacteristicHelper {

    /**
     * The string is lowercased before parsing, so upper- and lower-case forms of the same UUID
     * find the same service; UUID.fromString throws IllegalArgumentException on a malformed string
     * instead of returning null.
     */
    public static BluetoothGattService getServiceFromDevice(DeviceWrapper device,
                                                            String serviceUUID) {
        return device.gatt.getService(UUID.fromString(serviceUUID.toLowerCase()));
    }

    public static BluetoothGattService getServiceFromDevice(DeviceWrapper device,
                                                            UUID serviceUUID) {
        return device.gatt.getService(serviceUUID);
    }

    public static BluetoothGattCharacteristic getCharacteristicFromService(
            BluetoothGattService service,
            String charUUID) {

        return service.getCharacteristic(UUID.fromString(charUUID.toLowerCase()));
    }

    public static BluetoothGattCharacteristic getCharacteristicFromService(
            BluetoothGattService service,
            UUID charUUID) {

        return service.getCharacteristic(charUUID);
    }

    /**
     * A null result can mean either a missing service or a missing characteristic; only the log
     * message says which step failed.
     */
    public static BluetoothGattCharacteristic getCharacteristicFromDevice(
            DeviceWrapper device,
            String serviceUUID,
            String charUUID) {

        BluetoothGattService service = getServiceFromDevice(device, serviceUUID);
        // Returning here avoids calling getCharacteristic on a null service, which would throw
        // NullPointerException.
        if(service == null) {
            BluetoothService.shared.bluetoothLog("Service not found");
            return null;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristicFromService(
                service,
                charUUID);
        if(characteristic == null) {
            BluetoothService.shared.bluetoothLog("Characteristic not found");
            return null;
        }

        return characteristic;
    }

    public static BluetoothGattCharacteristic getCharacteristicFromDevice(
            DeviceWrapper device,
            UUID serviceUUID,
            UUID charUUID) {

        BluetoothGattService service = getServiceFromDevice(device, serviceUUID);
        if(service == null) {
            BluetoothService.shared.bluetoothLog("Service not found");
            return null;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristicFromService(
                service,
                charUUID);
        if(characteristic == null) {
            BluetoothService.shared.bluetoothLog("Characteristic not found");
            return null;
        }

        return characteristic;
    }

    /**
     * The declared types of the model's fields decide whether the String or the UUID overloads are
     * called for both lookups.
     */
    private BluetoothGattCharacteristic getCharacteristicFromDevice(
            DeviceWrapper device,
            CharacteristicUUIDModel uuidModel) {

        BluetoothGattService service = getServiceFromDevice(device, uuidModel.serviceUUID);
        if(service == null) {
            BluetoothService.shared.bluetoothLog("Service not found");
            return null;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristicFromService(
                service,
                uuidModel.characteristicUUID);
        if(characteristic == null) {
            BluetoothService.shared.bluetoothLog("Characteristic not found");
            return null;
        }

        return characteristic;
    }
}

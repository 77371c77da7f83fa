/*
 * Entry point for the module's BLE work: starting Bluetooth, scanning, connecting, discovery,
 * reads, writes, notifications, disconnects and the start of an OTA update. Every per-device call
 * goes through retrievePeripheralAndRun. It looks the address up in
 * DeviceWrapper.discoveredPeripherals and hands the wrapper to DeviceManager, or reports
 * "Peripheral not found." Because of this, a device must have turned up in a scan before any
 * operation on it can work. startBluetooth must run before scanning, because it fills manager, and
 * several methods read the static shared instance, so that must be assigned too. Plain scans
 * report each result through MessageHandler. Hub scans connect to every new address they see.
 */
package com.jalberen.Services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.jalberen.Helpers.BLEPermissionHelper;
import com.jalberen.Helpers.Constants;
import com.jalberen.Helpers.PeripheralMapBuilder;
import com.jalberen.Helpers.UUIDHelper;
import com.jalberen.Managers.DeviceManager;
import com.jalberen.Models.Callbacks.ActionCallback;
import com.jalberen.Models.Callbacks.Callback;
import com.jalberen.Models.CharacteristicUUIDModel;
import com.jalberen.Models.DeviceWrapper;
import com.jalberen.Models.MessageHandler;
import com.jalberen.Models.OTAEnvelope;
import com.jalberen.Models.Request;
import com.jalberen.Models.ScanProperties;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

// All BLE operations passthrough this class
// It deals with BLE Operations and queuing
public class BluetoothService extends Activity {

    private ReactApplicationContext context;
    /**
     * Static instance read by other classes for bluetoothLog, and by grabConnectedDevices and
     * disconnectAllPeripherals for its manager.
     */
    public static BluetoothService shared;
    private BLEPermissionHelper permissionHelper;
    public Callback<WritableMap> hubScanCallback = null;

    /**
     * Addresses passed to connectPeripheral; the contains checks keep each address in the list at
     * most once. The hub scan skips results whose address is listed, and disconnectPeripheral
     * removes the address again.
     */
    public ArrayList<String> connectedAddresses = new ArrayList<>();

    public BluetoothService(ReactApplicationContext context) {
        this.context = context;
        this.deviceManager = new DeviceManager(context);
        this.permissionHelper = new BLEPermissionHelper(context);
    }


    // BLE Bluetooth Manager
    public BluetoothManager manager;
    public BluetoothAdapter adapter;

    // BLE Scanning
    private static final int REQUEST_ENABLE_BT = 0;
    /**
     * True from the start of a scan until its timeout fires; while it is true, a further
     * scanForDevices call stops scanning instead of starting.
     */
    private boolean scanning;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this service; scan timeouts run there.
     */
    private final Handler handler = new Handler();

    /**
     * Used to manage many to many device connections
     */
    private DeviceManager deviceManager;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns only devices that are GATT-connected and also have a wrapper in
     * discoveredPeripherals, so devices connected without being scanned are left out; without
     * permission the list is empty.
     */
    public ArrayList<DeviceWrapper> grabConnectedDevices() {

        if (!permissionHelper.checkPermission()) {
            Log.d("BLE-OTA-TURBO-MODULE","PERMSISSION ERROR IN GRAB CONNECTED DEVICES");
            return new ArrayList<DeviceWrapper>();
        }

        // Reads the manager through shared, not through this instance.
        List<BluetoothDevice> devices = shared.manager.getConnectedDevices(BluetoothProfile.GATT);
        ArrayList<DeviceWrapper> list = new ArrayList<DeviceWrapper>();

        for (BluetoothDevice bluetoothDevice : devices) {
            DeviceWrapper wrapper = DeviceWrapper.discoveredPeripherals.get(bluetoothDevice.getAddress());
            if (wrapper != null) {
                list.add(wrapper);
            }
        }

        return list;
    }

    /**
     * Fills manager and adapter for later scans and lookups. Any exception, including a null
     * manager from getSystemService, is reported as (message, false) instead of being thrown.
     */
    public void startBluetooth(Callback<Boolean> completionCallback) {
        try {
            this.manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.adapter = manager.getAdapter();
            completionCallback.callback(null, true);
        } catch (Exception e) {
            completionCallback.callback(String.format("Bluetooth start error: %s", e.getLocalizedMessage()), false);
        }
        return;
    }



    /**
     * Kicks off the discover services event for the peripheral designated by address
     * Invokes a request on the peripheral
     * @param address - Peripheral address
     * @param scanCompletionCallback - Request callback with a list of services
     */
    public void discoverServices(String address, Callback<List<BluetoothGattService>> scanCompletionCallback) {

        // The failure lambda only forwards errors, adapting the Boolean callback to a services
        // callback with an empty list.
        retrievePeripheralAndRun(address, (message, data) -> {
            if (message != null) {
                // Failure, bubble up error message
                scanCompletionCallback.callback(message, new ArrayList<>());
            }
        }, deviceWrapper -> {

            // Check for duplicates
            List<Request<List<BluetoothGattService>>> serviceRequests = deviceWrapper.servicesRequests;
            // Iterates over a copy because removing from the list being iterated would throw
            // ConcurrentModificationException; afterwards no earlier request is left, and those
            // callbacks are not called.
            for (Request<List<BluetoothGattService>> request : new ArrayList<>(serviceRequests)) {
                deviceWrapper.servicesRequests.remove(request);
            }

            // The request is registered before discovery starts. If the permission check below
            // fails, the request stays registered and no callback is made here.
            deviceWrapper.servicesRequests.add(new Request<List<BluetoothGattService>>(deviceWrapper.device.getAddress(), scanCompletionCallback));

            if (!permissionHelper.checkPermission()) return;

            // Needs gatt from an earlier connect; an exception thrown here is caught by
            // retrievePeripheralAndRun and reaches scanCompletionCallback through the failure
            // lambda above.
            deviceWrapper.gatt.discoverServices();
        });

    }

    /**
     * Queries the device wrapper for characteristics with passed service UUID
     * @param address
     * @param serviceUUID
     * @param completionCallback
     */
    public void discoverCharacteristics(String address, String serviceUUID, Callback<List<BluetoothGattCharacteristic>> completionCallback) {
        // Same pattern as discoverServices: a failed lookup reaches the list callback with the
        // error message and an empty list.
        retrievePeripheralAndRun(address, (message, data) -> {
            // Failed to find peripheral
            // Trigger completion callback with error message
            if (message != null) {
                completionCallback.callback(message, new ArrayList<>());
            }

        }, deviceWrapper -> {
            deviceManager.discoverCharacteristics(serviceUUID, completionCallback, deviceWrapper);
        });
    }



    /**
     * Enables notifications on a peripheral wrapper at a specified UUID
     * @param characteristicUUIDModel - contains service and peripheral UUIDs
     * @param completionCallback
     */
    public void startNotification(CharacteristicUUIDModel characteristicUUIDModel, Callback<Boolean> completionCallback) {
        // The model's peripheralUUID field is used as the address key into discoveredPeripherals.
        retrievePeripheralAndRun(characteristicUUIDModel.peripheralUUID, completionCallback, deviceWrapper -> {
            deviceManager.startNotification(characteristicUUIDModel.serviceUUID, characteristicUUIDModel.characteristicUUID, completionCallback, deviceWrapper);
        });
    }


    /**
     * Adds a connect request to the queue
     * @param address
     * @param completionCallback
     */
    public void connectPeripheral(String address, Callback<Boolean> completionCallback) {
        // The address is recorded before connecting, so from here on the hub scan ignores this
        // device, even if the connect fails.
        retrievePeripheralAndRun(address, completionCallback, deviceWrapper -> {
            if (!connectedAddresses.contains(deviceWrapper.device.getAddress())) {
                connectedAddresses.add(deviceWrapper.device.getAddress());
            }
            deviceManager.connect(completionCallback, deviceWrapper);
        });
    }

    /**
     * Read the the peripheral & characteristic UUID
     * @param peripheralUUID
     * @param serviceUUID
     * @param characteristicUUID
     * @param completionCallback
     */
    public void read(String peripheralUUID, String serviceUUID, String characteristicUUID, Callback<Boolean> completionCallback) {
        // The UUID strings are parsed inside the action, so a bad string is reported with the
        // conversion message rather than the generic lookup exception.
        retrievePeripheralAndRun(peripheralUUID, completionCallback, deviceWrapper -> {
            try {
                UUID sUUID = UUIDHelper.uuidFromString(serviceUUID);
                UUID cUUID = UUIDHelper.uuidFromString(characteristicUUID);
                deviceManager.read(sUUID, cUUID, completionCallback, deviceWrapper);
            } catch (Exception e) {
                Log.d("BLE-OTA-TURBO-MODULE", String.format("Failed to convert uuid from string! %s", e));
                Log.d("BLE-OTA-TURBO-MODULE", String.format("Service UUID: %s, Characteristic UUID: %s", serviceUUID, characteristicUUID));
                completionCallback.callback(String.format("Failed to convert uuid from string! %s", e), false);
            }
        });
    }

    /**
     * Reads a descriptor of the peripheral's characteristic; the callback gets its bytes
     * @param peripheralUUID
     * @param serviceUUID
     * @param characteristicUUID
     * @param descriptorUUID
     * @param completionCallback
     */
    public void readDescriptor(String peripheralUUID, String serviceUUID, String characteristicUUID, String descriptorUUID, Callback<byte[]> completionCallback) {
        // The error path adapts the Boolean callback to the byte[] callback with null data; a bad
        // UUID string here throws inside the action and comes back through this adapter as a
        // lookup exception.
        retrievePeripheralAndRun(peripheralUUID, (message, data) -> completionCallback.callback(message, null), deviceWrapper -> {
            deviceManager.readDescriptor(UUIDHelper.uuidFromString(serviceUUID), UUIDHelper.uuidFromString(characteristicUUID),
                    UUIDHelper.uuidFromString(descriptorUUID), completionCallback, deviceWrapper);
        });
    }

    /**
     * Adds a write request to the queue
     * @param message
     * @param peripheralUUID
     * @param serviceUUID
     * @param characteristicUUID
     */
    public void write(byte[] message, String peripheralUUID, String serviceUUID, String characteristicUUID, Callback<Boolean> onCompletion) {
        try {

            retrievePeripheralAndRun(peripheralUUID, onCompletion, deviceWrapper -> {
                // The UUID strings are passed on unparsed; DeviceManager receives them as given.
                deviceManager.write(message, serviceUUID, characteristicUUID, onCompletion, deviceWrapper);
            });
        } catch (Exception e) {
            Log.d("BLE-OTA-TURBO-MODULE", String.format("Failed to DeviceManager.write! Or retrieve peripheral. %s", e));
            onCompletion.callback(String.format("BLEService Write Exception %s", e), false);
        }
    }

    /**
     * Adds a disconnect request to the queue
     * @param address
     * @param onCompletion
     */
    public void disconnectPeripheral(String address, Callback<Boolean> onCompletion) {
        // The address is dropped from connectedAddresses before the disconnect, so a later hub
        // scan will connect this device again.
        retrievePeripheralAndRun(address, onCompletion, deviceWrapper -> {

            if (connectedAddresses.contains(deviceWrapper.device.getAddress())) {
                connectedAddresses.remove(deviceWrapper.device.getAddress());
            }

            deviceManager.disconnect(onCompletion, deviceWrapper);
        });
    }

    /**
     * Disconnects all currently connected peripherals
     * @param onCompletion
     */
    public void disconnectAllPeripherals(Callback<Boolean> onCompletion) {

        // If the permission check fails, nothing is disconnected and the method ends here.
        if (!permissionHelper.checkPermission(onCompletion)) return;

        List<BluetoothDevice> devices = shared.manager.getConnectedDevices(BluetoothProfile.GATT);

        for (BluetoothDevice bluetoothDevice : devices) {
            // A null callback means connected devices with no wrapper are skipped silently; each
            // disconnect's result is ignored.
            retrievePeripheralAndRun(bluetoothDevice.getAddress(), null, deviceWrapper -> {
                deviceManager.disconnect((error, data) -> {}, deviceWrapper);
            });

        }

        // Success is reported as soon as the loop has issued every disconnect, whatever their
        // outcomes.
        onCompletion.callback(null, true);
    }


    /**
     * Starts an OTA session on a scanned peripheral. The steps run in order: MTU request,
     * notifications on the OTA control characteristic, storing the OTARequest, a one-second pause,
     * a two-byte write to the data characteristic, then the OTA_REQUEST write to the control
     * characteristic. The lambdas here report only failures; completionCallback is also stored in
     * otaRequest for later use.
     */
    public void beginOTA(String address, String downloadLink, Callback<Boolean> completionCallback) {
        shared.bluetoothLog("Beginning OTA (Bluetooth Service)");

        retrievePeripheralAndRun(address, completionCallback, deviceWrapper -> {
            shared.bluetoothLog("Attempting MTU change");
            // Asks for an MTU of Constants.packetSize; completionCallback is handed to
            // DeviceManager for this step as well.
            deviceManager.mtu(Constants.packetSize, completionCallback, deviceWrapper);

            shared.bluetoothLog("Start Notification (begin ota)");
            deviceManager.startNotification(OTAEnvelope.shared.otaServiceUUID, OTAEnvelope.shared.otaControlCharacteristicUUID, ((message, data) -> {
                shared.bluetoothLog("Start noti callback.");

                if (message != null) {
                    // Error callback
                    shared.bluetoothLog("Callback error in start noti %s", message);
                    completionCallback.callback("Start notification for OTA failed.", false);
                    return;
                }

            }), deviceWrapper);



            shared.bluetoothLog("Making new OTA request.");
            // Stored before the writes so that the code handling the device's later responses can
            // reach the callback and getOTADownloadLink.
            deviceWrapper.otaRequest = new DeviceWrapper.OTARequest(completionCallback, downloadLink);

            // Blocks the calling thread for one second before the writes are issued.
            SystemClock.sleep(1000L);

            shared.bluetoothLog("OTA delay (1000ms) (Bluetooth Service)");

            // Written to the OTA data characteristic ahead of the request command.
            byte[] messageLength = new byte[] {
                    (byte)0x8a, (byte)0x00
            };

            shared.bluetoothLog("Scan completed!");

            // write looks the peripheral up again by address rather than reusing deviceWrapper.
            write(messageLength, address, OTAEnvelope.shared.otaServiceUUID, OTAEnvelope.shared.otaDataCharacteristicUUID, (message, data) -> {
                shared.bluetoothLog("Write callback.");

                if (message != null) {
                    completionCallback.callback("OTA Message length write failed.", false);
                    return;
                }
            });

            write(Constants.OTA_REQUEST, address, OTAEnvelope.shared.otaServiceUUID, OTAEnvelope.shared.otaControlCharacteristicUUID, (message, data) -> {
                shared.bluetoothLog("Scan completed!");

                if (message != null) {
                    completionCallback.callback("OTA request write failed.", false);
                    return;
                }
            });
        });


    }




    /**
     * Carries out BLE Scanning operation and returns the peripherals found into the
     * callback.
     * @param scanProperties the callbacks and parameters for the scan
     */
    private void scanForDevices(ScanProperties scanProperties) {
        // Shared by plain and hub scans. Example: calling scan twice within the timeout makes the
        // second call stop both scan callbacks, set scanning false and report (null, false). The
        // first call's pending timeout still fires later and runs its stop callback.
        if (!permissionHelper.checkPermission(scanProperties.onCompletion)) return;


        // Needs manager from startBluetooth.
        BluetoothLeScanner btScanner = this.manager.getAdapter().getBluetoothLeScanner();


        // Invoked when the scan period ends
        Callback<BluetoothLeScanner> stopScanning = scanProperties.onScanCompletion;


        if (scanning) {
            Log.d("BLE-OTA-TURBO-MODULE", "Already scanning! Aborting!");
            scanning = false;
            btScanner.stopScan(leScanCallback);
            btScanner.stopScan(leHubScanCallback);
            scanProperties.onCompletion.callback(null, false);
            return;
        }

        else {
            scanning = true;
            // timeout is in seconds; for example, 10 gives a 10000 ms delay, after which scanning
            // is cleared and the stop callback receives this scanner.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    stopScanning.callback(null, btScanner);

                }
            }, scanProperties.timeout * 1000L);
        }


        try {
            // Uses default scan settings.
            ScanSettings scanSettings = new ScanSettings.Builder().build();
            List<ScanFilter> scanFilters = generateFilters(scanProperties);

            // With no advertising UUIDs the filter list is empty, and Android then reports every
            // advertisement it sees.
            btScanner.startScan(scanFilters, scanSettings, scanProperties.scanCallback);

        } catch (Exception e) {
            // On failure, scanning stays true and the timeout posted above still runs.
            Log.d("BLE-OTA-TURBO-MODULE", String.format("~~~~ERROR IN SCAN SERVICE: %s", e));
            scanProperties.onCompletion.callback(String.format("Scan error: %s", e), false);
            return;
        }

        // Reports success as soon as the scan starts; results arrive later through the
        // ScanCallback.
        scanProperties.onCompletion.callback(null, true);
    }

    /**
     * Builds one service-UUID filter per string; Android passes a result that matches any one
     * filter. A malformed string makes the helper fail, and scanForDevices catches that as a scan
     * error.
     */
    private List<ScanFilter> generateFilters(ScanProperties scanProperties) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (String uuidString : scanProperties.advertisingUUIDs) {
            UUID uuid = UUIDHelper.uuidFromString(uuidString);
            ParcelUuid pUuid = new ParcelUuid(uuid);

            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(pUuid).build();

            scanFilters.add(scanFilter);
        }
        return scanFilters;
    }

    /**
     * Checks to see if bluetooth is enabled/set up or not.
     * @param onCompletion
     * @return boolean
     */
    private boolean adapterCheck(Callback<Boolean> onCompletion) {
        // Needs manager; a missing adapter means the hardware has no Bluetooth.
        if (manager.getAdapter() == null) {
            onCompletion.callback("Device does not support Bluetooth", false);
            return false;
        }

        // When Bluetooth is off, the system is asked to show the enable prompt, but this call
        // still fails, so the caller has to scan again after the user turns Bluetooth on.
        if (!manager.getAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT, new Bundle());

            onCompletion.callback("Device does not support Bluetooth", false);
            return false;
        }

        return true;
    }

    /**
     * Configure BLE Scanning session
     * @param advertisingUUIDs
     * @param timeout
     * @param completionCallback
     */
    public void scan(ArrayList<String> advertisingUUIDs, int timeout, Callback<Boolean> completionCallback) {


        // Unlike scanForHub, this path checks the adapter before scanning.
        shared.bluetoothLog("Scanning.");


        if (!adapterCheck(completionCallback)) {
            shared.bluetoothLog("Could not find shared service!");
            return;
        }

        Callback<BluetoothLeScanner> onScanCompletion = createStopScanCallback(completionCallback);

        ScanProperties scanProperties = new ScanProperties(advertisingUUIDs, timeout, completionCallback, onScanCompletion, leScanCallback);


        scanForDevices(scanProperties);
    }

    /**
     * When the timeout fires, stops the plain scan and tells MessageHandler through
     * stopScanHandler with false.
     */
    private Callback<BluetoothLeScanner> createStopScanCallback(Callback<Boolean> callback) {
        return ((message, data) -> {
            if (!permissionHelper.checkPermission(callback)) return;
            data.stopScan(leScanCallback);
            MessageHandler.shared.stopScanHandler.callback(false);
        });
    }


    /**
     * Results go to leHubScanCallback, which connects to each new device; no adapter check is made
     * first.
     */
    public void scanForHub(ArrayList<String> advertisingUUIDs, int timeout, Callback<Boolean> completionCallback) {

        Callback<BluetoothLeScanner> onScanCompletion = createStopScanHubCallback(completionCallback);

        ScanProperties scanProperties = new ScanProperties(advertisingUUIDs, timeout, completionCallback, onScanCompletion, leHubScanCallback);

        scanForDevices(scanProperties);
    }

    private Callback<BluetoothLeScanner> createStopScanCallbackForHub(Callback<Boolean> callback) {
        return ((message, data) -> {

        });
    }

    /**
     * When the timeout fires, stops only the hub scan and logs; MessageHandler is not told.
     */
    private Callback<BluetoothLeScanner> createStopScanHubCallback(Callback<Boolean> callback) {
        return ((message, data) -> {

            if (!permissionHelper.checkPermission(callback)) return;

            shared.bluetoothLog("Scan completed!");
            data.stopScan(leHubScanCallback);
        });
    }





    /**
     * For each scan result, adds the peripheral to discovered peripheral list
     */
    private final ScanCallback leScanCallback = new ScanCallback() {

        // Every result, including repeats of one device, builds a new wrapper and so starts a new
        // HandlerThread. The wrapper replaces any earlier one for that address, including one
        // already holding a gatt. The map sent to JS and the stored map are built separately from
        // the same result.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            WritableMap pMap = new PeripheralMapBuilder(device, result, context).build();

            DeviceWrapper wrapper = new DeviceWrapper(context);
            wrapper.device = device;
            wrapper.advertisingMap = new PeripheralMapBuilder(device, result, context).build();

            DeviceWrapper.discoveredPeripherals.put(device.getAddress(), wrapper);

            MessageHandler.shared.discoveredPeripheralHandler.callback(pMap);
        }
    };

    /**
     * For each scan result not yet connected, adds the peripheral to the discovered list and connects to it
     */
    private final ScanCallback leHubScanCallback = new ScanCallback() {
        // Skips addresses already in connectedAddresses. Otherwise it stores a new wrapper and
        // connects; connectPeripheral adds the address, so later results for the same device
        // return early. The connect result is only logged.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (!permissionHelper.checkPermission(null)) return;
            BluetoothService.shared.bluetoothLog("Peripheral Found with name: %s", result.getDevice().getName());
            BluetoothDevice device = result.getDevice();
            if (connectedAddresses.contains(device.getAddress())) {
                Log.d("BLE-OTA-TURBO-MODULE", "Device address already added.");
                return;
            }
            DeviceWrapper wrapper = new DeviceWrapper(context);
            wrapper.device = device;
            wrapper.advertisingMap = new PeripheralMapBuilder(device, result, context).build();

            DeviceWrapper.discoveredPeripherals.put(device.getAddress(), wrapper);

            connectPeripheral(device.getAddress(), ((message, data) -> {
                Log.d("BLE-OTA-TURBO-MODULE", String.format("Connected Peripheral CB: %s, %s", message, data));
            }));


        }

    };

    /**
     * message is a String.format pattern filled from args, then wrapped in "BLUETOOTH - " and
     * logged under its own tag, not the tag used elsewhere in this class.
     */
    public void bluetoothLog(String message, Object... args) {
        Log.d("BLUETOOTH-OTA-TURBO", String.format("BLUETOOTH - %s",  String.format(message, args)));
    }


    /**
     * Looks up the peripheral by address and runs the action on it,
     * or reports an error through the callback if it is not found
     * @param address - Peripheral address
     * @param callback - The completion callback
     * @param actionCallback - The action to execute after retrieving the peripheral
     */
    public void retrievePeripheralAndRun(String address, @Nullable Callback<Boolean> callback, ActionCallback actionCallback) {
        // Exceptions thrown by the action itself are caught here too and reported as "exception in
        // retrieve peripheral". With a null callback, failures are only logged.
        try {
            DeviceWrapper peripheral = DeviceWrapper.discoveredPeripherals.get(address);
            if (peripheral != null) {
                actionCallback.callback(peripheral);
            } else {

                if (callback != null) {
                    shared.bluetoothLog("Device Wrapper failed to generate.");
                    callback.callback("Peripheral not found.", false);
                }
            }
        } catch (Exception e) {
            Log.d("BLE-OTA-TURBO-MODULE", String.format("Failed to retrieve peripheral! %s", e));
            if (callback != null) {
                callback.callback(String.format("exception in retrieve peripheral %s", e), false);
            }
        }
    }

}

/*
 * Holds one peripheral's BLE state: its device, GATT and GATT callback, two command queues,
 * pending request callbacks, advertisement data and the current OTA request. The static map
 * indexes wrappers by device address. BluetoothService fills this map from scan results and looks
 * a wrapper up in it before every per-device operation. The constructor only starts a background
 * HandlerThread. The gatt, handler and callback fields are assigned elsewhere, so the methods that
 * touch mainHandler, writeHandler or otaRequest need those set first.
 */
package com.jalberen.Models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.HandlerThread;

import com.jalberen.Helpers.BLEPermissionHelper;
import com.jalberen.Models.Callbacks.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceWrapper {

    /**
     * Keyed by device address; putting a new wrapper for an address replaces the old one together
     * with any gatt, handlers or requests it held.
     */
    public static HashMap<String, DeviceWrapper> discoveredPeripherals = new HashMap<String, DeviceWrapper>();

    // Generic bluetooth stuff
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCallback bluetoothGattCallback;
    /**
     * Two separate BLEHandler queues, each with its own busy flag and try count; incrementTries
     * raises mainHandler's count and incrementWriteTries raises writeHandler's.
     */
    public BLEHandler writeHandler, mainHandler;
    public HandlerThread handlerThread;
    public BLEPermissionHelper permissionHelper;
    public WritableMap advertisingMap = null;

    // Internal request counters and queues
    public Callback<Integer> rssiRequestCallback;
    public Callback<byte[]> descriptorRequestCallback;
    /**
     * BluetoothService.discoverServices empties this list before adding its own request, so an
     * earlier pending services callback is dropped without being called.
     */
    public List<Request<List<BluetoothGattService>>> servicesRequests = new ArrayList<Request<List<BluetoothGattService>>>();
    public List<Request> connectRequests = new ArrayList<Request>();
    public List<byte[]> writeQueue = new ArrayList<byte[]>();

    // OTA Specific
    public OTARequest otaRequest;

    // Error messages and state
    private final String bluetoothPermissionsNotSet = "Bluetooth permissions not set.";

    public boolean connected = false;
    private ReactApplicationContext context;

    /**
     * Pairs the OTA completion callback with the firmware link; the callback gets (null, true)
     * through otaRequestNullCallback and (message, false) through otaRequestErrorCallback.
     */
    public static class OTARequest {
        Callback<Boolean> callback;
        String downloadLink;
        public OTARequest(Callback<Boolean> callback, String downloadLink) {
            this.callback = callback;
            this.downloadLink = downloadLink;
        }
    }

    public DeviceWrapper(ReactApplicationContext context) {
        this.context = context;
        this.permissionHelper = new BLEPermissionHelper(context);

        // Every wrapper gets its own thread named "btbgrnd". A thread created on the line above is
        // not yet alive, so it is started here.
        handlerThread = new HandlerThread("btbgrnd");

        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
    }


    /**
     * Needs otaRequest, which BluetoothService.beginOTA assigns; before that the field is null.
     */
    public String getOTADownloadLink() {
        return this.otaRequest.downloadLink;
    }


    /**
     * Raises the count that BLEHandler.retryCommand compares with MAX_TRIES; mainHandler must
     * already be assigned.
     */
    public void incrementTries() {
        this.mainHandler.nrTries++;
    }

    public void incrementWriteTries() {
        this.writeHandler.nrTries++;
    }

    public void otaRequestNullCallback() {
        otaRequest.callback.callback(null, true);
    }

    public void otaRequestErrorCallback(String message) {
        otaRequest.callback.callback(message, false);
    }

}

/*
 * Runs Bluetooth LE GATT operations for one wrapped device: connecting, disconnecting, RSSI, MTU,
 * notifications, characteristic and descriptor reads, and characteristic writes. Most operations
 * are wrapped as runnables and queued on the wrapper's mainHandler or writeHandler. Each runnable
 * must end with completedCommand or retryCommand, either directly or through a later GATT
 * callback, before that handler moves on. The generated BluetoothGattCallback turns stack events
 * into completed commands, forwards values to MessageHandler.shared, and replaces the wrapper's
 * handlers and gatt on every connection. When an OTA request is pending and the control
 * characteristic notifies the request acknowledgement, it downloads an image through
 * NetworkService and queues writes for a two-byte packet count, every data packet, and then a done
 * marker.
 */
package com.jalberen.Managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.jalberen.Helpers.BLEPermissionHelper;
import com.jalberen.Helpers.CharacteristicHelper;
import com.jalberen.Helpers.Constants;
import com.jalberen.Models.BLEHandler;
import com.jalberen.Models.Callbacks.Callback;
import com.jalberen.Models.DeviceWrapper;
import com.jalberen.Models.MessageHandler;
import com.jalberen.Models.OTAEnvelope;
import com.jalberen.Models.Request;
import com.jalberen.Services.BluetoothService;
import com.jalberen.Services.NetworkService;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One manager can serve many DeviceWrapper instances, because every method takes the wrapper it
 * acts on. The only state kept here is the React context and the permission helper.
 */
public class DeviceManager {
    /**
     * The base context of this is passed to connectGatt.
     */
    private ReactApplicationContext context;
    /**
     * Checked before each stack call, since every GATT call below needs the Bluetooth runtime
     * permission.
     */
    private BLEPermissionHelper permissionHelper;

    public DeviceManager(ReactApplicationContext context) {
        this.context = context;
        this.permissionHelper = new BLEPermissionHelper(context);
    }

    /**
     * Stores the callback on the wrapper before the read starts, because the result arrives
     * asynchronously in onReadRemoteRssi, which reads wrapper.rssiRequestCallback. This call
     * bypasses the command queue. A second request made before the first result arrives replaces
     * the stored callback. If permission is missing or readRemoteRssi returns false, the failure
     * is only logged and the callback is not invoked here.
     */
    public void requestRSSI(Callback<Integer> rssiRequestCallback, DeviceWrapper deviceWrapper) {
        deviceWrapper.rssiRequestCallback = rssiRequestCallback;
        if( this.permissionHelper.checkPermission() ) {
            boolean didReadRSSI = deviceWrapper.gatt.readRemoteRssi();
            if(!didReadRSSI) {
                Log.d("BLE-OTA-TURBO-MODULE", "CRITICAL READ RSSI FAILURE");
            }
        } else {
            Log.d("BLE-OTA-TURBO-MODULE", "CHECK PERM FAILED IN RSSI");
        }
    }

    /**
     * Queued on mainHandler so the MTU request does not overlap other main-queue GATT commands.
     * Every branch calls completedCommand, so the queue advances whatever the outcome. The
     * negotiated value only reaches onMtuChanged, which logs it. The callback here is called only
     * when requestMtu returns false, and it is then called with false.
     */
    public void mtu(int mtu, Callback<Boolean> callback, DeviceWrapper deviceWrapper) {
        BluetoothService.shared.bluetoothLog("Enqueuing MTU set.");
        deviceWrapper.mainHandler.enqueue(() -> {
            BluetoothService.shared.bluetoothLog("Attempting MTU write.");
            if( permissionHelper.checkPermission(callback, "Bluetooth Permission Fail") ) {
                if(!deviceWrapper.gatt.requestMtu(mtu) ) {
                    BluetoothService.shared.bluetoothLog("Failed to write MTU.");
                    callback.callback("MTU Error", false);
                    deviceWrapper.mainHandler.completedCommand();
                } else {
                    BluetoothService.shared.bluetoothLog("MTU written successfully.");
                    deviceWrapper.mainHandler.completedCommand();
                }
            } else {
                BluetoothService.shared.bluetoothLog("Could not write MTU. Permission error.");
                deviceWrapper.mainHandler.completedCommand();
            }
        });
    }

    /**
     * The characteristic is looked up inside the runnable, so it is resolved against the gatt
     * current when the command runs, not when it is queued.
     */
    public void startNotification(String serviceUUID, String characteristicUUID, Callback<Boolean> callback, DeviceWrapper deviceWrapper) {
        deviceWrapper.mainHandler.enqueue(
                () -> {
                    if(!permissionHelper.checkPermission(callback, "Bluetooth permissions not set.")) {
                        deviceWrapper.mainHandler.completedCommand();
                        return;
                    }
                    BluetoothGattCharacteristic charact =
                            CharacteristicHelper.getCharacteristicFromDevice(deviceWrapper, serviceUUID, characteristicUUID);

                    if(!permissionHelper.checkPermission()) return;
                    // Enabling notification locally is not enough on its own; the descriptor write
                    // below tells the peripheral to start sending values, which then arrive in
                    // onCharacteristicChanged.
                    deviceWrapper.gatt.setCharacteristicNotification(charact, true);
                    // The descriptor at this fixed UUID is the one that receives
                    // ENABLE_NOTIFICATION_VALUE.
                    BluetoothGattDescriptor descriptor = charact.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if(deviceWrapper.gatt.writeDescriptor(descriptor)) {
                        BluetoothService.shared.bluetoothLog(String.format("Started notifying: %s", charact.getUuid().toString()));
                        // Success is reported as soon as the stack accepts the descriptor write,
                        // before the peripheral confirms it.
                        callback.callback(null, true);
                        deviceWrapper.mainHandler.completedCommand();
                    } else {
                        // The attempt is counted on the wrapper and the same command is run again
                        // through retryCommand.
                        deviceWrapper.incrementTries();
                        deviceWrapper.mainHandler.retryCommand();
                    }
                }
        );
    }

    /**
     * A non-null bluetoothGattCallback means a connection was already started, so later calls do
     * nothing and their callbacks are not called. The callback is cleared again in
     * onConnectionStateChange on disconnect, which lets the next connect start fresh. The request
     * is parked in connectRequests, and the first entry there is resolved when STATE_CONNECTED
     * arrives.
     */
    public void connect(Callback<Boolean> callback, DeviceWrapper deviceWrapper) {
        if( deviceWrapper.bluetoothGattCallback == null) {
            Request connectRequest = new Request(deviceWrapper.device.getAddress(), callback);
            deviceWrapper.connectRequests.add(connectRequest);
            // On a permission failure the parked request is removed and the address is dropped
            // from BluetoothService.shared.connectedAddresses, so the device is not counted as
            // connected.
            if(!permissionHelper.checkPermission()) {
                deviceWrapper.connectRequests.remove(connectRequest);
                BluetoothService.shared.connectedAddresses.remove(deviceWrapper.device.getAddress());
                callback.callback("Permission denied", false );
                return;
            }
            deviceWrapper.bluetoothGattCallback = generateBluetoothGattCallback(deviceWrapper);
            // autoConnect is false, so this asks for a direct connection attempt.
            deviceWrapper.device.connectGatt(this.context.getBaseContext(), false, deviceWrapper.bluetoothGattCallback);
        }
    }

    /**
     * Reports true once gatt.disconnect() returns. The actual teardown, including close and
     * clearing connected, happens later in onConnectionStateChange with STATE_DISCONNECTED.
     */
    public void disconnect(Callback<Boolean> callback, DeviceWrapper deviceWrapper) {
        if( !permissionHelper.checkPermission(callback, "Bluetooth permissions not set.") ) return;
        try {
            deviceWrapper.gatt.disconnect();
            callback.callback(null, true );
        } catch (Exception e) {
            callback.callback(String.format("Disconnection issue: %s", e), false);
        }
    }

    /**
     * The value is not returned through the callback; it reaches MessageHandler.shared from
     * onCharacteristicRead.
     */
    public void read(UUID serviceUUID, UUID characteristicUUID, Callback<Boolean> callback, DeviceWrapper deviceWrapper) {
        deviceWrapper.mainHandler.enqueue(this.getEnqueuedReadRunnable(deviceWrapper, serviceUUID, characteristicUUID, callback));
    }

    /**
     * The read command stays open after the stack accepts it and is completed in
     * onCharacteristicRead. Only on failure is completedCommand called here, because no read
     * callback will follow.
     */
    private Runnable getEnqueuedReadRunnable(DeviceWrapper deviceWrapper, UUID serviceUUID, UUID characteristicUUID, Callback<Boolean> callback) {
        return () -> {
            if( !permissionHelper.checkPermission(callback, "Bluetooth permissions not set.") ) {
                deviceWrapper.mainHandler.completedCommand();
                return;
            }
            BluetoothGattCharacteristic charact =
                    CharacteristicHelper.getCharacteristicFromDevice(deviceWrapper, serviceUUID, characteristicUUID);
            // A missing characteristic short-circuits and is treated the same as a read the stack
            // refused.
            boolean didReadRemote = charact != null && deviceWrapper.gatt.readCharacteristic(charact);
            if(!didReadRemote) {
                deviceWrapper.mainHandler.completedCommand();
                callback.callback("Characteristic read failed.", false); return;
            }

            // True here means only that the read was issued, not that a value has arrived.
            callback.callback(null, true );
        };
    }

    /**
     * The callback is stored on the wrapper so onDescriptorRead can deliver descriptor.getValue()
     * to it. All four failure cases complete the command here and report null: a missing
     * characteristic, a missing descriptor, a denied permission, or a rejected read.
     */
    public void readDescriptor(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, Callback<byte[]> callback, DeviceWrapper deviceWrapper) {
        deviceWrapper.mainHandler.enqueue(() -> {
            BluetoothGattCharacteristic charact =
                    CharacteristicHelper.getCharacteristicFromDevice(deviceWrapper, serviceUUID, characteristicUUID);
            BluetoothGattDescriptor descriptor = charact == null ? null : charact.getDescriptor(descriptorUUID);
            deviceWrapper.descriptorRequestCallback = callback;
            if( descriptor == null || !permissionHelper.checkPermission() || !deviceWrapper.gatt.readDescriptor(descriptor) ) {
                callback.callback("Descriptor read failed.", null);
                deviceWrapper.mainHandler.completedCommand();
            }
        });
    }

    /**
     * Returns true once the runnable is on writeHandler's queue; the write result comes later
     * through the callback. If building or queuing throws, the tries counter is raised, the
     * handler is asked to retry, and false is returned.
     */
    public boolean write(byte[] messageBytes,
                                String serviceUUID,
                                String characteristicUUID,
                                Callback<Boolean> callback,
                                DeviceWrapper deviceWrapper) {
        try {
            Runnable enqueueWriteRunnable =
                    this.getEnqueuedWriteRunnable(messageBytes, serviceUUID, characteristicUUID, callback, deviceWrapper);
            deviceWrapper.writeHandler.enqueue(enqueueWriteRunnable);
        } catch (Exception e) {
            Log.d("BLE-OTA-TURBO-MODULE", String.format("Enqueued Message failure! %s", e));
            deviceWrapper.incrementWriteTries();
            deviceWrapper.writeHandler.retryCommand();
            return false;
        }

        return true;
    }

    private Runnable getEnqueuedWriteRunnable(byte[] messageBytes,
                                                     String serviceUUID,
                                                     String characteristicUUID,
                                                     Callback<Boolean> callback,
                                                     DeviceWrapper deviceWrapper) {

        Runnable enqueuedRunnable = () -> {
            // The bytes are copied when the command runs, not when it is queued. A null message
            // becomes a zero-length value.
            byte[] copiedMessageBytes = this.copyOf(messageBytes);
            // Each early exit completes the command before calling back, so a failed write does
            // not stall the writes queued after it.
            if(!deviceWrapper.connected) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Device not connected.", false);
                return;
            }
            if( !this.permissionHelper.checkPermission()) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Permission denied", false);
                return;
            }

            // getUUIDFromString returns null for a string it cannot parse.
            BluetoothGattService serv = deviceWrapper.gatt.getService(this.getUUIDFromString(serviceUUID));
            if( serv == null) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Service not found for characteristic", false); return;
            }

            BluetoothGattCharacteristic charact = serv.getCharacteristic(this.getUUIDFromString(characteristicUUID));

            if( charact == null ) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Characteristic not found", false); return;
            }

            // WRITE_TYPE_DEFAULT asks for a write with response from the peripheral.
            charact.setValue(copiedMessageBytes);
            charact.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            if( !permissionHelper.checkPermission()) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Permission denied", false); return;
            }

            if( deviceWrapper.gatt == null) {
                deviceWrapper.writeHandler.completedCommand();
                callback.callback("Gatt does not exist", false); return;
            }

            // If attemptGattWrite throws, the command is completed and the method returns without
            // calling the callback.
            try {
                this.attemptGattWrite(deviceWrapper, charact, callback);
            } catch (Exception e) {
                Log.d("BLE-OTA-TURBO-MODULE", String.format("Failed gatt write! %s", e));
                deviceWrapper.writeHandler.completedCommand();
                return;
            }
        };

        return enqueuedRunnable;
    }

    /**
     * Lowercases before parsing, so "0000ABCD-0000-1000-8000-00805F9B34FB" and its lowercase form
     * give the same UUID. Any exception, including the one a null string raises at toLowerCase,
     * results in null.
     */
    UUID getUUIDFromString(String aString) {
        try {
            return UUID.fromString(aString.toLowerCase());
        } catch(Exception e) {
            Log.d("BLE-OTA-TURBO-MODULE", String.format("WRITE - Failed to convert uuid from string!", e));
            return null;
        }
    }

    /**
     * Runs on the write handler's thread. On success it completes the command and reports true as
     * soon as the stack accepts the write, without waiting for onCharacteristicWrite. When
     * writeCharacteristic returns false, the stack is usually still busy with the previous
     * operation.
     */
    void attemptGattWrite(DeviceWrapper deviceWrapper,
                          BluetoothGattCharacteristic characteristic,
                          Callback<Boolean> callback) {
        if(!permissionHelper.checkPermission()) {
            callback.callback("Permission for gatt denied.", false);
            return;
        }
        try {
            // The lock is this manager, so writeCharacteristic calls from any device wrapper
            // sharing the manager do not run at the same time.
            synchronized (this) {
                if(!deviceWrapper.gatt.writeCharacteristic(characteristic)) {
                    // Waits 10 ms before retryCommand re-runs the command. The callback is not
                    // called on this path; it fires only when a retried attempt succeeds or fails
                    // for another reason.
                    Thread.sleep(10);
                    deviceWrapper.incrementWriteTries();
                    deviceWrapper.writeHandler.retryCommand();
                    return;
                }
            }
            deviceWrapper.writeHandler.completedCommand();
            callback.callback(null, true);
        } catch (Exception e) {
            Log.d("BLE-OTA-TURBO-MODULE", String.format("\t\tFailed to write! %s", e));
            deviceWrapper.writeHandler.completedCommand();
            callback.callback(String.format("Exception in write, %s", e), false);
            return;
        }
    }

    /**
     * Runs synchronously and is not queued. It reads from services the gatt has already
     * discovered, and discoverServices is issued on connect. An unknown service yields an error
     * and an empty list. A malformed UUID string makes UUID.fromString throw to the caller.
     */
    public void discoverCharacteristics(String serviceUUID,
                                        Callback<List<BluetoothGattCharacteristic>> callback,
                                        DeviceWrapper deviceWrapper) {
        BluetoothGattService serv = deviceWrapper.gatt.getService(UUID.fromString(serviceUUID.toLowerCase()));
        if( serv == null) {callback.callback("Service not found.", new ArrayList<BluetoothGattCharacteristic>()); return;}
        List<BluetoothGattCharacteristic> characteristics = serv.getCharacteristics();
        if (characteristics == null ) {callback.callback("Characteristics not found.", new ArrayList<BluetoothGattCharacteristic>()); return; }
        callback.callback(null, characteristics);
    }

    /**
     * Created once per connect call, and it captures the wrapper so every event updates that
     * device's state.
     */
    public BluetoothGattCallback generateBluetoothGattCallback(DeviceWrapper deviceWrapper) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // On disconnect the address leaves connectedAddresses and the gatt is closed. Then
                // connected and bluetoothGattCallback are cleared, so the next connect() builds a
                // new gatt. If permission is missing, the method returns at the check below and
                // these fields keep their values.
                if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (BluetoothService.shared.connectedAddresses.contains(deviceWrapper.device.getAddress())) {
                        BluetoothService.shared.connectedAddresses.remove(deviceWrapper.device.getAddress());
                    }
                    if(!permissionHelper.checkPermission()) return;
                    try {
                        if(deviceWrapper.gatt != null) {
                            deviceWrapper.gatt.close();
                        }
                    } catch (Exception e) {
                        Log.d("BLE-OTA-TURBO-MODULE", String.format("Error in permission helper: %s", e));
                        return;
                    }
                    deviceWrapper.connected = false;
                    deviceWrapper.bluetoothGattCallback = null;

                    // The address reported comes from the gatt in the event, not from the wrapper.
                    MessageHandler.shared.disconnectedPeripheralHandler.callback(gatt.getDevice().getAddress());

                    // A pending OTA is ended through the wrapper's null callback when the link
                    // drops.
                    if( deviceWrapper.otaRequest != null ) {
                        deviceWrapper.otaRequestNullCallback();
                    }
                }
                // Each connection gets fresh handlers. Writes run on the wrapper's handler thread,
                // and the other commands run on the main looper. Both are bound to the gatt from
                // this event.
                if(newState == BluetoothProfile.STATE_CONNECTED) {
                    MessageHandler.shared.didConnectHandler.callback(deviceWrapper.advertisingMap);
                    deviceWrapper.writeHandler = new BLEHandler(deviceWrapper.handlerThread.getLooper(), gatt);
                    deviceWrapper.mainHandler = new BLEHandler(Looper.getMainLooper(), gatt);
                    deviceWrapper.connected = true;
                    deviceWrapper.device = gatt.getDevice();
                    deviceWrapper.gatt = gatt;
                    if (deviceWrapper.gatt == null) {
                        Log.d("BLE-OTA-TURBO-MODULE", "Gatt is null!");
                    }
                    // Map.replace changes only an entry that already exists, so a device missing
                    // from discoveredPeripherals is not added here.
                    DeviceWrapper.discoveredPeripherals.replace(
                            gatt.getDevice().getAddress(),
                            deviceWrapper);

                    // The oldest parked connect request is resolved only on API level N and above.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        List<Request> connectRequests =
                                deviceWrapper.connectRequests;

                        if(connectRequests.size() > 0 ) {
                            Request connectRequest = connectRequests.get(0);
                            connectRequest.callback.callback(null, true);
                            deviceWrapper.connectRequests.remove(connectRequest);
                        }
                    }

                    if(!permissionHelper.checkPermission()) return;
                    // Service discovery starts on every connection, and its result is delivered in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             byte[] value,
                                             int status) {
                deviceWrapper.mainHandler.completedCommand();
                BluetoothService.shared.bluetoothLog("Characteristic read 2.");
                MessageHandler.shared.messageHandlerCallback.callback(gatt.getDevice(), characteristic);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic,
                                                byte[] value) {
                MessageHandler.shared.messageHandlerCallback.callback(gatt.getDevice(), characteristic);

                if( deviceWrapper.otaRequest != null ) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(OTAEnvelope.shared.otaControlCharacteristicUUID) ){
                        // The acknowledgement is compared against characteristic.getValue(), not
                        // the value parameter.
                        if (Arrays.equals(characteristic.getValue(), Constants.OTA_REQUEST_ACK)) {
                            // The NetworkService callback receives either an error, which fails
                            // the OTA request on the wrapper, or the downloaded image bytes.
                            NetworkService networkService = new NetworkService((error, data) -> {
                                if( error != null ) {
                                    deviceWrapper.otaRequestErrorCallback(error);
                                } else {
                                    List<byte[]> packets = packets(Constants.packetSize, data);
                                    // The count is little-endian: 300 packets encode as 0x2C,
                                    // 0x01.
                                    byte[] packetCount = generatePacketCountMessage(packets.size());
                                    if (!permissionHelper.checkPermission() ) return;
                                    // Requests a high connection priority, which shortens the
                                    // connection interval for the bulk transfer.
                                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                    write(
                                            packetCount,
                                            OTAEnvelope.shared.packetCountServiceUUID,
                                            OTAEnvelope.shared.packetCountCharacteristicUUID,
                                            new Callback<Boolean>() {
                                                @Override
                                                public void callback(String s, Boolean aBoolean) {

                                                }
                                            },
                                            deviceWrapper);
                                    int packetNumber = 0;
                                    // writeQueue is emptied after the packet count write was
                                    // queued and before the data packets are queued.
                                    deviceWrapper.writeQueue.clear();

                                    // Every packet is queued at once. Order on the link follows
                                    // writeHandler's queue, and the per-packet callback only logs
                                    // progress.
                                    for (byte[] packet : packets) {
                                        final int currentPacket = packetNumber + 1;
                                        write(
                                                packet,
                                                OTAEnvelope.shared.otaServiceUUID,
                                                OTAEnvelope.shared.otaDataCharacteristicUUID,
                                                new Callback<Boolean>() {
                                                    @Override
                                                    public void callback(String s, Boolean aBoolean) {
                                                        BluetoothService.shared.bluetoothLog(
                                                                String.format("Packet #%d of %d complete",
                                                                        currentPacket, packets.size()));
                                                    }
                                                },
                                                deviceWrapper);
                                        packetNumber = currentPacket;
                                    }

                                    // The done marker goes to the control characteristic after the
                                    // last data packet has been queued.
                                    write(
                                            Constants.OTA_DONE,
                                            OTAEnvelope.shared.otaServiceUUID,
                                            OTAEnvelope.shared.otaControlCharacteristicUUID,
                                            new Callback<Boolean>() {
                                                @Override
                                                public void callback(String s, Boolean aBoolean) {

                                                }
                                            },
                                            deviceWrapper);
                                }
                            });
                            // The OTA download link comes from the wrapper, and the download runs
                            // through NetworkService before any packet is queued.
                            networkService.execute(deviceWrapper.getOTADownloadLink());
                        }

                        // The done acknowledgement is only logged here.
                        if (Arrays.equals(characteristic.getValue(), Constants.OTA_DONE_ACK)) {
                            BluetoothService.shared.bluetoothLog("OTA COMPLETE");
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                MessageHandler.shared.messageHandlerCallback.callback(gatt.getDevice(), characteristic);

                if( deviceWrapper.otaRequest != null ) {
                   if (characteristic.getUuid().toString().equalsIgnoreCase(OTAEnvelope.shared.otaControlCharacteristicUUID) ){
                       BluetoothService.shared.bluetoothLog("CHARA val: %s", new String(characteristic.getValue()));
                       if (Arrays.equals(characteristic.getValue(), Constants.OTA_REQUEST_ACK)) {
                           Callback<Boolean> mtuCallback = new Callback<Boolean>() {
                               @Override
                               public void callback(String s, Boolean aBoolean) {
                                   BluetoothService.shared.bluetoothLog("MTU Error: %s", s);
                                   BluetoothService.shared.bluetoothLog("MTU Data: %s", aBoolean);
                               }
                           };
                           // The MTU request is queued on mainHandler before the download starts.
                           // Its callback only logs.
                           mtu(Constants.packetSize, mtuCallback, deviceWrapper);
                           NetworkService networkService = new NetworkService((error, data) -> {
                               if( error != null ) {
                                   BluetoothService.shared.bluetoothLog("Error in network service: %s", error);
                                   deviceWrapper.otaRequestErrorCallback(error);
                               } else {
                                   List<byte[]> packets = packets(Constants.packetSize, data);
                                   int packetCountInt = packets.size();
                                   // Same little-endian layout as generatePacketCountMessage: 258
                                   // packets give 0x02, 0x01.
                                   byte[] packetCount = new byte[2];
                                   packetCount[0] = (byte) (packetCountInt & 0xFF);
                                   packetCount[1] = (byte) ((packetCountInt >> 8) & 0xFF);
                                   if (!permissionHelper.checkPermission() ) {
                                       BluetoothService.shared.bluetoothLog("Permission failre in network service");
                                       return;
                                   }
                                   // Whether the priority is granted only changes the log; the
                                   // transfer continues either way.
                                   if(gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                                       BluetoothService.shared.bluetoothLog("Obtained high priority");
                                   } else {
                                       BluetoothService.shared.bluetoothLog("Failed to obtain high priority");
                                   }
                                   write(
                                           packetCount,
                                           OTAEnvelope.shared.packetCountServiceUUID,
                                           OTAEnvelope.shared.packetCountCharacteristicUUID,
                                           new Callback<Boolean>() {
                                               @Override
                                               public void callback(String s, Boolean aBoolean) {
                                                   BluetoothService.shared.bluetoothLog("Write message in OTA");
                                                   if(s != null) {
                                                       BluetoothService.shared.bluetoothLog("Error in first OTA write: %s", s);
                                                   }
                                               }
                                           },
                                           deviceWrapper);
                                   try {
                                       // A 50 ms pause after queuing the count write, before the
                                       // data packets are queued.
                                       Thread.sleep(50);
                                   } catch (Exception e) {
                                       BluetoothService.shared.bluetoothLog("Exception in OTA sleep");
                                   }
                                   int packetNumber = 0;
                                   // READ means the previous data packet's callback has run, and
                                   // UNREAD means one packet is still in flight. Starting at READ
                                   // lets the first packet go without waiting.
                                   AtomicReference<ReadEnum> readTracker = new AtomicReference<>(ReadEnum.READ);
                                   deviceWrapper.writeQueue.clear();

                                   for (byte[] packet : packets) {
                                       // Wait until the previous packet's write has reported back
                                       while (readTracker.get() == ReadEnum.UNREAD ) {

                                       }
                                       // The flag is set before write() is called, because the
                                       // write can complete on the write thread before write()
                                       // returns. Setting UNREAD afterwards could overwrite that
                                       // READ and leave the loop waiting forever.
                                       readTracker.set(ReadEnum.UNREAD);
                                       final int currentPacket = packetNumber + 1;
                                       write(
                                               packet,
                                               OTAEnvelope.shared.otaServiceUUID,
                                               OTAEnvelope.shared.otaDataCharacteristicUUID,
                                               new Callback<Boolean>() {
                                                   @Override
                                                   public void callback(String s, Boolean aBoolean) {
                                                       // READ is set even when s carries an error, so a
                                                       // failed packet still releases the next one.
                                                       readTracker.set(ReadEnum.READ);
                                                       BluetoothService.shared.bluetoothLog(
                                                               String.format("Packet #%d of %d complete.",
                                                                       currentPacket, packets.size()));
                                                       if( s != null ){
                                                           BluetoothService.shared.bluetoothLog("Error in second OTA write: %s", s);
                                                       }
                                                   }
                                               },
                                               deviceWrapper);
                                       packetNumber = currentPacket;
                                   }

                                   // Queued once the last data packet has been handed to write(),
                                   // so it follows that packet on writeHandler's queue.
                                   write(
                                           Constants.OTA_DONE,
                                           OTAEnvelope.shared.otaServiceUUID,
                                           OTAEnvelope.shared.otaControlCharacteristicUUID,
                                           new Callback<Boolean>() {
                                               @Override
                                               public void callback(String s, Boolean aBoolean) {
                                                   BluetoothService.shared.bluetoothLog("OTA DONE!!!");
                                                   if( s != null ) {
                                                       BluetoothService.shared.bluetoothLog("Error in third OTA write: %s", s);
                                                   }
                                               }
                                           },
                                           deviceWrapper);
                               }
                           });
                           networkService.execute(deviceWrapper.getOTADownloadLink());
                       }
                       else if (Arrays.equals(characteristic.getValue(), Constants.OTA_DONE_ACK)) {
                           BluetoothService.shared.bluetoothLog("OTA COMPLETE");
                       } else {
                           BluetoothService.shared.bluetoothLog("Unknown response received!");
                           for(byte b : characteristic.getValue()) {
                               BluetoothService.shared.bluetoothLog(":%d", b);
                           }
                       }
                   }
                }
            }
            // Before Android 13 this overload receives read results. It completes the same
            // main-queue command as the four-argument version.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                             int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                BluetoothService.shared.bluetoothLog("Characteristic read 1.");
                deviceWrapper.mainHandler.completedCommand();
                MessageHandler.shared.messageHandlerCallback.callback(gatt.getDevice(), characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                deviceWrapper.mainHandler.completedCommand();
                deviceWrapper.descriptorRequestCallback.callback(null, descriptor.getValue());
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                List<Request<List<BluetoothGattService>>> servicesRequests = deviceWrapper.servicesRequests;
                if(servicesRequests.size() > 0 ) {
                    servicesRequests.get(0).callback.callback(null, gatt.getServices());
                    deviceWrapper.servicesRequests.remove(servicesRequests.get(0));
                }
            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BLE-OTA-TURBO-MODULE", "Characteristic write failure.");
                }
            }
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                BluetoothService.shared.bluetoothLog(
                        "MTU: %d with status: %d",mtu, status
                );
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                if( deviceWrapper.rssiRequestCallback != null ) {
                    deviceWrapper.rssiRequestCallback.callback(null, rssi);
                } else {
                    Log.d("BLE-OTA-TURBO-MODULE", "RSSI CALLBACK IS NULL");
                }

            }
        };
    }

    /**
     * Splits the array into consecutive chunks of at most packetSize bytes. For 500 bytes and size
     * 200, the chunks are 200, 200 and 100. packetSize must be positive for start to advance.
     */
    List<byte[]> packets(int packetSize, final byte[] aByteArray) {
        List<byte[]> byteArrays = new ArrayList<>();
        int start = 0;
        // Always emits at least one packet, even for empty input
        while (true) {
            int end = Math.min(aByteArray.length - start, packetSize);
            byteArrays.add(Arrays.copyOfRange(aByteArray, start, start + end));
            start += end;
            if (start >= aByteArray.length) {
                return byteArrays;
            }
        }
    }

    /**
     * Gives an independent copy, so changes to the caller's array after queuing do not change what
     * is written. A null array yields a zero-length array.
     */
    private byte[] copyOf(byte[] array) {
        if(array == null) return new byte[0];
        int listLength = array.length;
        byte[] returnValue = new byte[listLength];
        System.arraycopy(array, 0, returnValue, 0, listLength);
        return returnValue;
    }

    /**
     * Low byte first, then high byte. Counts above 65535 wrap: 65536 gives 0x00, 0x00 and 65537
     * gives 0x01, 0x00.
     */
    private byte[] generatePacketCountMessage(int packetCount) {
        byte[] returnValue = new byte[2];
        returnValue[0] = (byte) ((packetCount) & 0xFF);
        returnValue[1] = (byte) ((packetCount >> 8) & 0xFF);
        return returnValue;
    }

    /**
     * The two states of the flag that paces OTA data packets in the two-argument
     * onCharacteristicChanged, each carrying a numeric value.
     */
    enum ReadEnum {
        UNREAD(0), READ(1);

        public final int value;

        private ReadEnum(int val) {
            this.value = val;
        }
    };

}

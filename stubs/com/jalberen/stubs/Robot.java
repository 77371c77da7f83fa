package com.jalberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the robot, a BLE peripheral with its firmware, on Robolectric's Bluetooth shadows.
 * It advertises to scans, accepts the connection the module makes, serves its services, answers
 * reads with its values and RSSI reads with its signal strength, keeps every value written to it,
 * notifies a client that subscribed, and runs the firmware update protocol (OTA) when given one.
 * Its answers reach the client through the main looper, as a real link's would arrive later.
 */
public class Robot {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte OTA_REQUEST = 0x01, OTA_REQUEST_ACK = 0x02, OTA_DONE = 0x04, OTA_DONE_ACK = 0x05;
    /** How long the firmware takes to answer an OTA message. */
    static final long ANSWER_MS = 50;
    static final long ADVERTISING_MS = 200;

    public final BluetoothDevice device;
    public final String name;
    private final int rssi;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> written = new ConcurrentHashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private UUID otaControl, otaData;

    public Robot(String address, String name, int rssi) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.rssi = rssi;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Adds a characteristic with its value (and its service when new); a notifying one gets a 0x2902 descriptor. */
    public BluetoothGattCharacteristic characteristic(String service, String uuid, int properties, byte... value) {
        UUID serviceUUID = UUID.fromString(service);
        BluetoothGattService gattService = services.stream()
                .filter(s -> s.getUuid().equals(serviceUUID)).findFirst().orElse(null);
        if (gattService == null) {
            gattService = new BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(gattService);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Adds a readable descriptor holding the given bytes to a characteristic. */
    public void descriptor(BluetoothGattCharacteristic characteristic, String uuid, byte... value) {
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(uuid), BluetoothGattDescriptor.PERMISSION_READ);
        descriptor.setValue(value);
        characteristic.addDescriptor(descriptor);
    }

    /** Adds the OTA service (control notifies, data takes packets) and the packet-count service. */
    public void ota(String service, String control, String data, String countService, String count) {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(service, control, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, data, write);
        characteristic(countService, count, write);
        otaControl = UUID.fromString(control);
        otaData = UUID.fromString(data);
    }

    /**
     * Advertises its name and the given service UUIDs every ADVERTISING_MS while it is not connected,
     * to each active scan whose filters it matches (no filters match all).
     */
    public void advertise(String... serviceUUIDs) {
        ByteBuffer record = ByteBuffer.allocate(255).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        if (serviceUUIDs.length > 0) {
            record.put((byte) (1 + 16 * serviceUUIDs.length)).put((byte) 0x07);
            for (String serviceUUID : serviceUUIDs) {
                UUID uuid = UUID.fromString(serviceUUID);
                record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            }
        }
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        record.put((byte) (1 + localName.length)).put((byte) 0x09).put(localName);
        ScanResult result = new ScanResult(device,
                ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position())), rssi, 0);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        air.post(new Runnable() {
            @Override
            public void run() {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (!isConnected() && scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                air.postDelayed(this, ADVERTISING_MS);
            }
        });
    }

    /** Every value written to the characteristic, oldest first. */
    public List<byte[]> written(String uuid) {
        return written.getOrDefault(UUID.fromString(uuid), List.of());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Sends new bytes of a characteristic, if the client subscribed to it. */
    public void notify(String uuid, byte... value) {
        air.post(() -> send(UUID.fromString(uuid), value));
    }

    private void send(UUID uuid, byte[] value) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(CCCD);
            if (cccd != null && isConnected()
                    && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                characteristic.setValue(value);
                client.onCharacteristicChanged(gatt, characteristic, value);
            }
        }
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            service.getCharacteristics().stream().filter(c -> c.getDescriptor(CCCD) != null)
                    .forEach(shadow::allowCharacteristicNotification);
        }
        shadow.setRssi(rssi);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = newGatt;
        air.post(() -> {
            shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void received(UUID uuid, byte[] value) {
        if (uuid.equals(otaControl) && value.length == 1 && value[0] == OTA_REQUEST) {
            written.remove(otaData); // a request starts a new firmware image
            air.postDelayed(() -> send(otaControl, new byte[]{OTA_REQUEST_ACK}), ANSWER_MS);
        } else if (uuid.equals(otaControl) && value.length == 1 && value[0] == OTA_DONE) {
            air.postDelayed(() -> send(otaControl, new byte[]{OTA_DONE_ACK}), ANSWER_MS);
            air.postDelayed(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), 2 * ANSWER_MS);
        }
        written.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(value.clone());
    }

    private static BluetoothManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    }

    /** Drops this robot from the GATT-connected devices that BluetoothManager lists. */
    private void dropConnection() {
        List<BluetoothDevice> others = new ArrayList<>(manager().getConnectedDevices(BluetoothProfile.GATT));
        others.remove(device);
        ShadowBluetoothManager.reset();
        others.forEach(d -> shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d));
    }

    /** Sits between the link and the client's callback, to see what the client writes and when it leaves. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) dropConnection();
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c.getUuid(), c.getValue());
            client.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            client.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            client.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            client.onReadRemoteRssi(g, rssi, status);
        }
    }
}

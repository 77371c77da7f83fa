/*
 * Exercises JalbeRenModule's GATT calls, from scan to disconnect. Each call gets a JsHost answer,
 * the emitted events are read back, and a Robot on Robolectric's Bluetooth acts as the peripheral.
 * setUp gives each test a fresh robot and a started module. Most tests then go through
 * scanAndConnect, because connect only accepts addresses a scan has reported. Several tests queue
 * a failing call before a good one and check that the good one still answers, showing the failure
 * does not stall the queue. The static helpers are reused by HubCheckTest and OTAUpdateTest.
 */
package com.jalberen;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.jalberen.Services.BluetoothService;
import com.jalberen.stubs.JsHost;
import com.jalberen.stubs.Robot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The GATT jobs from scan to disconnect, as JS calls them, against the robot stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GattJobsTest {
    static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String SENSOR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String MOTOR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    static final String DESCRIPTION = "00002901-0000-1000-8000-00805f9b34fb";
    /**
     * A UUID that no robot defines, for calls that must fail.
     */
    static final String ABSENT = "6e400009-b5a3-f393-e0a9-e50e24dcca9e";

    JsHost host;
    JalbeRenModule module;
    Robot robot;

    /** A robot with a readable, notifying sensor and a writable motor, advertising its service. */
    static Robot robot(String address, int rssi) {
        // For an address like AA:BB:CC:DD:EE:01, substring(15) is "01", which gives the name
        // "Robot 01" checked in the scan test.
        Robot robot = new Robot(address, "Robot " + address.substring(15), rssi);
        // The byte 0xF9 comes back as 249 in the read test, so values reach JS as unsigned
        // numbers; the descriptor's 'a' and 0xFF likewise become 97 and 255.
        robot.descriptor(robot.characteristic(SERVICE, SENSOR, PROPERTY_READ | PROPERTY_NOTIFY, (byte) 7, (byte) 8, (byte) 0xF9),
                DESCRIPTION, (byte) 'a', (byte) 0xFF);
        // Write-only; the sensor has no write property, which the failing-write test relies on.
        robot.characteristic(SERVICE, MOTOR, PROPERTY_WRITE);
        robot.advertise(SERVICE);
        return robot;
    }

    /** Turns Bluetooth on and starts the module as React Native registers it. */
    static JalbeRenModule start(JsHost host) {
        host.enableBluetooth();
        JalbeRenModule module = (JalbeRenModule) new JalbeRenPackage().getModule("JalbeRen", host.context);
        // Passes all six OTA UUIDs, the progress characteristic included.
        module.start(JalbeRenPackageTest.otaOptions(), host.answer("start"));
        return module;
    }

    /** Scans for one second and connects every robot given. */
    static void scanAndConnect(JsHost host, JalbeRenModule module, Robot... robots) {
        // The scan answer is not checked; the 1 s scan keeps running while the connects below go
        // out.
        module.scan(JavaOnlyArray.of(SERVICE), 1, host.answer("scan"));
        for (Robot robot : robots) {
            // Waits up to 1 s for each robot's discovery event; a connect before it would answer
            // "Peripheral not found." and fail the assertion below.
            host.await(() -> found(host, robot.device.getAddress()) != null, 1000);
            JsHost.Answer connected = host.answer("connect");
            module.connect(robot.device.getAddress(), connected);
            assertNull(connected.error());
        }
    }

    /**
     * Returns the first discovery event for the address, or null while none has arrived, which is
     * what the awaits poll for.
     */
    static ReadableMap found(JsHost host, String address) {
        return host.events("DiscoverPeripheralListener").stream()
                .filter(m -> m.getString("id").equals(address)).findFirst().orElse(null);
    }

    /**
     * Copies a JS number array into an int[] so assertArrayEquals can compare it.
     */
    static int[] ints(ReadableArray array) {
        int[] ints = new int[array.size()];
        for (int i = 0; i < ints.length; i++) ints[i] = array.getInt(i);
        return ints;
    }

    @Before
    public void setUp() {
        robot = robot("AA:BB:CC:DD:EE:01", -60);
        host = new JsHost(false);
        module = start(host);
    }

    @Test
    public void scanReportsEachAdvertisementAndStopsAfterTheGivenSeconds() {
        JsHost.Answer scanning = host.answer("scan");
        // The filter UUID is passed in upper case, yet the robot is still found and its UUID comes
        // back lower case.
        module.scan(JavaOnlyArray.of(SERVICE.toUpperCase()), 2, scanning);

        // The answer comes synchronously, before any looper time passes.
        assertTrue(scanning.map().getBoolean("scanning"));
        // After 1900 ms the 2 s scan is still running, so there is no stop event yet. The next 100
        // ms reaches 2000 ms, and the stop fires then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        ReadableMap found = host.events("DiscoverPeripheralListener").get(0);
        assertEquals("AA:BB:CC:DD:EE:01", found.getString("id"));
        assertEquals("Robot 01", found.getString("name"));
        assertEquals(SERVICE, found.getMap("advertising").getArray("serviceUUIDs").getString(0));
        assertTrue(host.events("StopScanListener").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(host.events("StopScanListener").get(0).getBoolean("scanning"));
    }

    @Test
    public void scanReportsAnAdvertisementWithoutServiceUUIDs() {
        // Advertises no service UUIDs; an empty filter still reports it, with an empty
        // serviceUUIDs array rather than a missing one.
        new Robot("AA:BB:CC:DD:EE:02", "Plain", -70).advertise();

        module.scan(new JavaOnlyArray(), 1, host.answer("scan"));
        host.await(() -> found(host, "AA:BB:CC:DD:EE:02") != null, 1000);

        ReadableMap plain = found(host, "AA:BB:CC:DD:EE:02");
        assertEquals(0, plain.getMap("advertising").getArray("serviceUUIDs").size());
    }

    @Test
    public void scanWithBluetoothOffIsAnError() {
        // Permissions stay granted and only the adapter is off; the module still answers with this
        // message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JsHost.Answer scanning = host.answer("scan");

        module.scan(JavaOnlyArray.of(SERVICE), 1, scanning);

        assertEquals("Device does not support Bluetooth", scanning.error());
        assertTrue(host.events("DiscoverPeripheralListener").isEmpty());
    }

    @Test
    public void scanWhileAHubScanRunsStopsThatScanAndAnswersNotScanning() {
        // A 5 s hub scan on the shared service with a callback that ignores its results.
        BluetoothService.shared.scanForHub(new ArrayList<>(List.of(SERVICE)), 5, (error, data) -> {});
        JsHost.Answer scanning = host.answer("scan");

        module.scan(JavaOnlyArray.of(SERVICE), 1, scanning);

        assertFalse(scanning.map().getBoolean("scanning"));
        // The hub scan is stopped and no new scan is started, matching the answer of scanning
        // false.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectConnectsAFoundPeripheralOnly() {
        JsHost.Answer unknown = host.answer("connect");
        // Nothing has been scanned yet, so this address is unknown to the module.
        module.connect("AA:BB:CC:DD:EE:99", unknown);
        assertEquals("Peripheral not found.", unknown.error());

        module.scan(JavaOnlyArray.of(SERVICE), 1, host.answer("scan"));
        host.await(() -> found(host, "AA:BB:CC:DD:EE:01") != null, 1000);
        JsHost.Answer connected = host.answer("connect");
        module.connect("AA:BB:CC:DD:EE:01", connected);

        assertTrue(connected.map().getBoolean("connected"));
        assertEquals("AA:BB:CC:DD:EE:01", host.events("DidConnectListener").get(0).getString("id"));
        assertTrue(robot.isConnected());
    }

    @Test
    public void aFailedOrRepeatedConnectLeavesThePeripheralListedOnlyWhileConnected() {
        module.scan(JavaOnlyArray.of(SERVICE), 1, host.answer("scan"));
        host.await(() -> found(host, "AA:BB:CC:DD:EE:01") != null, 1000);
        // The connect permission is revoked after discovery; the failed connect must leave
        // connectedAddresses empty.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JsHost.Answer denied = host.answer("connect");
        module.connect("AA:BB:CC:DD:EE:01", denied);
        assertEquals("Permission denied", denied.error());
        assertTrue(BluetoothService.shared.connectedAddresses.isEmpty());

        host.enableBluetooth();
        JsHost.Answer connected = host.answer("connect");
        module.connect("AA:BB:CC:DD:EE:01", connected);
        // Two repeated connects; connectedAddresses must still list the address once, and only the
        // first answer is checked.
        module.connect("AA:BB:CC:DD:EE:01", host.answer("connect"));
        module.connect("AA:BB:CC:DD:EE:01", host.answer("connect"));
        assertTrue(connected.map().getBoolean("connected"));
        assertEquals(List.of("AA:BB:CC:DD:EE:01"), BluetoothService.shared.connectedAddresses);

        module.disconnect("AA:BB:CC:DD:EE:01", host.answer("disconnect"));
        assertTrue(BluetoothService.shared.connectedAddresses.isEmpty());
    }

    @Test
    public void discoverServicesListsTheRobotsServices() {
        scanAndConnect(host, module, robot);
        JsHost.Answer services = host.answer("services");

        module.discoverServices("AA:BB:CC:DD:EE:01", services);

        assertEquals(List.of(SERVICE), services.map().getArray("services").toArrayList());
    }

    @Test
    public void discoverCharacteristicsListsAServicesCharacteristics() {
        scanAndConnect(host, module, robot);
        JsHost.Answer characteristics = host.answer("characteristics");
        JsHost.Answer unknown = host.answer("characteristics");

        // The upper-case service is found; MOTOR is a characteristic, not a service, so looking it
        // up as a service fails.
        module.discoverCharacteristics("AA:BB:CC:DD:EE:01", SERVICE.toUpperCase(), characteristics);
        module.discoverCharacteristics("AA:BB:CC:DD:EE:01", MOTOR, unknown);

        // Characteristics come back in the order the robot defined them.
        assertEquals(List.of(SENSOR, MOTOR), characteristics.map().getArray("characteristics").toArrayList());
        assertEquals("Service not found.", unknown.error());
    }

    @Test
    public void startNotificationSendsOneEventPerNotification() {
        scanAndConnect(host, module, robot);
        JsHost.Answer subscribed = host.answer("notify");
        module.startNotification("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, subscribed);
        assertTrue(subscribed.map().getBoolean("successful"));

        robot.notify(SENSOR, (byte) 1, (byte) 2);
        robot.notify(SENSOR, (byte) 3);
        // The condition never holds, so this just pumps the looper for about 100 ms while the
        // notifications are delivered.
        host.await(() -> false, 100);

        List<ReadableMap> updates = host.events("UpdateValueForCharacteristic");
        // Exactly two events, one per notification, each with its own bytes.
        assertEquals(2, updates.size());
        assertArrayEquals(new int[]{1, 2}, ints(updates.get(0).getArray("value")));
        assertArrayEquals(new int[]{3}, ints(updates.get(1).getArray("value")));
    }

    @Test
    public void readCharacteristicSendsTheValueOnceAndTheQueueMovesOn() {
        scanAndConnect(host, module, robot);
        JsHost.Answer read = host.answer("read");
        JsHost.Answer again = host.answer("read");

        // The two reads are queued back to back; the second answering shows the first left the
        // queue. The characteristic UUID is again accepted in upper case.
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR.toUpperCase(), read);
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, again);

        assertTrue(read.map().getBoolean("successful"));
        assertTrue(again.map().getBoolean("successful"));
        // Each read's value goes out as an event, not in the answer, so two reads give two events.
        List<ReadableMap> updates = host.events("UpdateValueForCharacteristic");
        assertEquals(2, updates.size());
        assertEquals("AA:BB:CC:DD:EE:01", updates.get(0).getString("peripheral"));
        assertEquals(SENSOR, updates.get(0).getString("characteristic"));
        assertArrayEquals(new int[]{7, 8, 249}, ints(updates.get(0).getArray("value")));
    }

    @Test
    public void anAbsentCharacteristicNeitherHangsNorStallsTheQueue() {
        scanAndConnect(host, module, robot);
        JsHost.Answer absent = host.answer("read");
        JsHost.Answer read = host.answer("read");

        // The notification answer for the absent characteristic is not checked; the point is that
        // neither absent call blocks the read of SENSOR.
        module.startNotification("AA:BB:CC:DD:EE:01", SERVICE, ABSENT, host.answer("notify"));
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, ABSENT, absent);
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, read);

        assertEquals("Characteristic read failed.", absent.error());
        assertTrue(read.map().getBoolean("successful"));
    }

    @Test
    public void withoutTheConnectPermissionCallsAnswerAnErrorAndTheQueueMovesOn() {
        scanAndConnect(host, module, robot);
        // The permission is denied after connecting. connectedPeripherals and the GATT jobs answer
        // with different messages.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JsHost.Answer connected = host.answer("connected");
        JsHost.Answer subscribed = host.answer("notify");
        JsHost.Answer denied = host.answer("read");
        JsHost.Answer read = host.answer("read");

        module.connectedPeripherals(JavaOnlyArray.of(SERVICE), connected);
        module.startNotification("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, subscribed);
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, denied);
        assertEquals("Error checking permissions.", connected.error());
        assertEquals("Bluetooth permissions not set.", subscribed.error());
        assertEquals("Bluetooth permissions not set.", denied.error());
        // Grants the permissions again; the following read succeeds, so the denied calls did not
        // leave the queue stuck.
        host.enableBluetooth();
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, read);

        assertTrue(read.map().getBoolean("successful"));
    }

    @Test
    public void readDescriptorGivesItsBytesAndTheQueueMovesOn() {
        scanAndConnect(host, module, robot);
        JsHost.Answer bytes = host.answer("descriptor");
        JsHost.Answer unknown = host.answer("descriptor");
        JsHost.Answer read = host.answer("read");

        // readDescriptor takes separate success and failure callbacks. The success callback gets
        // the bytes as argument 0, not as (error, result).
        module.readDescriptor("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, DESCRIPTION, bytes, host.answer("descriptor failed"));
        // An unknown address goes to the failure callback, with the message at argument 0.
        module.readDescriptor("AA:BB:CC:DD:EE:99", SERVICE, SENSOR, DESCRIPTION, host.answer("descriptor read"), unknown);
        module.readCharacteristic("AA:BB:CC:DD:EE:01", SERVICE, SENSOR, read);

        assertArrayEquals(new int[]{'a', 255}, ints((ReadableArray) bytes.arg(0)));
        assertEquals("Peripheral not found.", unknown.error());
        assertTrue(read.map().getBoolean("successful"));
    }

    @Test
    public void writeToCharacteristicSendsEachNumberCutToItsLowByte() {
        scanAndConnect(host, module, robot);
        JsHost.Answer written = host.answer("write");

        // Each number keeps its low byte: 300 & 0xFF = 44, and -1 becomes 0xFF, which is the byte
        // -1, written here as (byte) 255.
        module.writeToCharacteristic(JavaOnlyArray.of(1, 300, -1), "AA:BB:CC:DD:EE:01", SERVICE, MOTOR, written);

        assertNull(written.error());
        assertEquals(true, written.result());
        assertArrayEquals(new byte[]{1, 44, (byte) 255}, robot.written(MOTOR).get(0));
    }

    @Test
    public void aWriteThatKeepsFailingGivesUpAndTheNextWriteGoesThrough() {
        scanAndConnect(host, module, robot);
        JsHost.Answer written = host.answer("write");

        // The sensor is not writable, so this write fails and its answer is not checked; the motor
        // write after it must still land.
        module.writeToCharacteristic(JavaOnlyArray.of(1), "AA:BB:CC:DD:EE:01", SERVICE, SENSOR, host.answer("write"));
        module.writeToCharacteristic(JavaOnlyArray.of(2), "AA:BB:CC:DD:EE:01", SERVICE, MOTOR, written);

        assertEquals(true, written.result());
        assertArrayEquals(new byte[]{2}, robot.written(MOTOR).get(0));
    }

    @Test
    public void disconnectAnswersSendsTheEventAndThePeripheralConnectsAgain() {
        scanAndConnect(host, module, robot);
        // Lets the 1 s scan end first, so the reconnect below works without a scan running.
        host.await(() -> !host.events("StopScanListener").isEmpty(), 2000);
        JsHost.Answer disconnected = host.answer("disconnect");

        module.disconnect("AA:BB:CC:DD:EE:01", disconnected);

        assertTrue(disconnected.map().getBoolean("disconnected"));
        // The disconnect event carries the address under "peripheral", not "id".
        assertEquals("AA:BB:CC:DD:EE:01", host.events("DisconnectPeripheralListener").get(0).getString("peripheral"));
        assertFalse(robot.isConnected());
        JsHost.Answer again = host.answer("connect");
        module.connect("AA:BB:CC:DD:EE:01", again);
        assertTrue(again.map().getBoolean("connected"));
        assertTrue(robot.isConnected());
    }

    @Test
    public void disconnectAllDisconnectsEveryConnectedPeripheral() {
        Robot second = robot("AA:BB:CC:DD:EE:03", -50);
        scanAndConnect(host, module, robot, second);
        JsHost.Answer all = host.answer("disconnectAll");

        module.disconnectAll(all);

        assertTrue(all.map().getBoolean("successful"));
        assertFalse(robot.isConnected());
        assertFalse(second.isConnected());
        // One disconnect event per peripheral.
        assertEquals(2, host.events("DisconnectPeripheralListener").size());
    }

    @Test
    public void connectedPeripheralsListsTheConnectedAddresses() {
        Robot second = robot("AA:BB:CC:DD:EE:03", -50);
        scanAndConnect(host, module, robot, second);
        // The second robot is disconnected first, so only the first should be listed.
        module.disconnect("AA:BB:CC:DD:EE:03", host.answer("disconnect"));
        JsHost.Answer connected = host.answer("connected");

        module.connectedPeripherals(JavaOnlyArray.of(SERVICE), connected);

        assertEquals(List.of("AA:BB:CC:DD:EE:01"), connected.map().getArray("peripherals").toArrayList());
    }
}

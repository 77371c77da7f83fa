/*
 * Runs one JS-style session through JalbeRenModule: JsHost supplies the React context and keeps
 * each callback's arguments and each event, while Robot objects advertise GATT services for the
 * module to find. The calls must go in order. start sets the OTA UUIDs first. The scan must then
 * end, signalled by StopScanListener, before the first discovered id is used to connect. The reads
 * only follow a connect that has answered. The hub check and the firmware update run only when
 * their system properties are set.
 */
package com.jalberen.example;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.jalberen.JalbeRenModule;
import com.jalberen.JalbeRenPackage;
import com.jalberen.stubs.JsHost;
import com.jalberen.stubs.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A React Native app's short JS session with the module, against the robot stand-in: start, scan,
 * connect to what was found, read a characteristic and a descriptor; then, when asked, the hub
 * check (-Dhub) and a firmware update from a URL (-Dfirmware=URL). It prints every answer and event.
 * Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String BATTERY = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String DESCRIPTION = "00002901-0000-1000-8000-00805f9b34fb";
    static final String OTA_SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    static final String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    static final String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
    static final String COUNT_SERVICE = "3f1a0000-8c7e-4d2f-9b1a-6e5d4c3b2a10";
    static final String COUNT = "3f1a0001-8c7e-4d2f-9b1a-6e5d4c3b2a10";

    @Test
    public void session() {
        // Verbose, so every answer and event is printed as it arrives.
        JsHost js = new JsHost(true);
        // Grants the Bluetooth permissions and turns the adapter on before the module exists, so
        // start and scan do not fail.
        js.enableBluetooth();
        Robot robot = new Robot("C0:FF:EE:00:00:01", "Jalbe", -55);
        // A readable, notifying battery characteristic whose value is the single byte 87, with a
        // descriptor holding the bytes of a text label.
        robot.descriptor(robot.characteristic(SERVICE, BATTERY, PROPERTY_READ | PROPERTY_NOTIFY, (byte) 87),
                DESCRIPTION, "Battery %".getBytes());
        // Adds the OTA and packet-count services under the same UUIDs that start receives below.
        robot.ota(OTA_SERVICE, OTA_CONTROL, OTA_DATA, COUNT_SERVICE, COUNT);
        robot.advertise(SERVICE);
        // A second, weaker advertiser (-70 against -55) on the same service, so the hub check has
        // two peripherals to report.
        new Robot("C0:FF:EE:00:00:02", "Jalbe hub", -70).advertise(SERVICE);

        JalbeRenModule module = (JalbeRenModule) new JalbeRenPackage().getModule("JalbeRen", js.context);
        // The progress characteristic UUID is null, so this session configures none.
        module.start(JavaOnlyMap.of("otaServiceUUID", OTA_SERVICE, "otaControlCharacteristicUUID", OTA_CONTROL,
                "otaDataCharacteristicUUID", OTA_DATA, "otaProgressCharacteristicUUID", null,
                "packetCountServiceUUID", COUNT_SERVICE, "packetCountCharacteristicUUID", COUNT), js.answer("start"));
        module.scan(JavaOnlyArray.of(SERVICE), 1, js.answer("scan"));
        // Pumps the main looper for up to 3 s until the 1 s scan reports that it has stopped.
        js.await(() -> !js.events("StopScanListener").isEmpty(), 3000);
        String id = js.events("DiscoverPeripheralListener").get(0).getString("id");

        JsHost.Answer connected = js.answer("connect");
        module.connect(id, connected);
        // result() pumps the looper for up to 10 s until connect answers, so the read is only
        // issued once the connection has answered.
        connected.result();
        JsHost.Answer read = js.answer("readCharacteristic");
        module.readCharacteristic(id, SERVICE, BATTERY, read);
        read.result();
        JsHost.Answer descriptor = js.answer("readDescriptor");
        // The same answer serves as both the success and the failure callback, so argument 0 holds
        // the descriptor bytes or the error, whichever comes.
        module.readDescriptor(id, SERVICE, BATTERY, DESCRIPTION, descriptor, descriptor);
        descriptor.arg(0);

        if (System.getProperty("hub") != null) {
            module.checkForHub(new JavaOnlyArray(), JavaOnlyArray.of(SERVICE));
            // Waits for at least two hub reports; up to 25 s is allowed for them.
            js.await(() -> js.events("HubUpdateListener").size() >= 2, 25_000);
            module.stopHubOperations();
        }
        String firmware = System.getProperty("firmware");
        if (firmware != null) {
            JsHost.Answer updated = js.answer("beginOTAUpdate");
            module.beginOTAUpdate(id, firmware, updated);
            // Polls args directly instead of calling result(), which gives up after 10 s, because
            // the update is given up to 60 s.
            js.await(() -> updated.args != null, 60_000);
            System.out.println("Robot: " + robot.written(OTA_DATA).size() + " firmware packets kept");
        }
    }
}

/*
 * Runs beginOTAUpdate end to end. A JDK HttpServer on a free loopback port serves a 300-byte image
 * to a connected robot that has the OTA and packet-count services and records every write. The
 * success test checks the count write, the data packets rejoining into the image, the control
 * writes, and that the robot is disconnected by the time the answer arrives. A path the server
 * lacks must give an error before any count or data write.
 */
package com.jalberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalberen.stubs.JsHost;
import com.jalberen.stubs.Robot;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * beginOTAUpdate against the robot stand-in, with the firmware served over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdateTest {
    static final String OTA_SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    static final String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    static final String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
    static final String OTA_PROGRESS = "b5a1e1a2-5e5e-4c3b-9a4d-0d1f2e3c4b5a";
    static final String COUNT_SERVICE = "3f1a0000-8c7e-4d2f-9b1a-6e5d4c3b2a10";
    static final String COUNT = "3f1a0001-8c7e-4d2f-9b1a-6e5d4c3b2a10";

    final byte[] firmware = new byte[300];
    HttpServer server;
    JsHost host;
    JalbeRenModule module;
    Robot robot;

    @Before
    public void setUp() throws IOException {
        // Each byte is i * 7 cut to a byte; for example, i = 40 gives 280, which is stored as 24.
        // This makes a lost or reordered packet show up when the packets are joined back together.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path gets the server's 404.
        server.createContext("/firmware.bin", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            exchange.getResponseBody().write(firmware);
            exchange.close();
        });
        server.start();

        robot = GattJobsTest.robot("AA:BB:CC:DD:EE:01", -60);
        robot.ota(OTA_SERVICE, OTA_CONTROL, OTA_DATA, COUNT_SERVICE, COUNT);
        host = new JsHost(false);
        module = GattJobsTest.start(host);
        GattJobsTest.scanAndConnect(host, module, robot);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void updateSendsTheFirmwareOnceAndAnswersWhenTheRobotRestarts() {
        JsHost.Answer updated = host.answer("ota");

        module.beginOTAUpdate("AA:BB:CC:DD:EE:01", url("/firmware.bin"), updated);

        // Polls args for up to 10 s, since the download and the packets run past a single answer()
        // wait.
        assertTrue(host.await(() -> updated.args != null, 10_000));
        assertNull(updated.error());
        assertTrue(updated.map().getBoolean("successful"));
        assertFalse(robot.isConnected());
        assertEquals(1, robot.written(COUNT).size());
        // 300 bytes in packets of at most 138 bytes need 3 packets (138 + 138 + 24), and the count
        // goes out as the two bytes 3 and 0.
        assertArrayEquals(new byte[]{3, 0}, robot.written(COUNT).get(0));
        List<byte[]> packets = robot.written(OTA_DATA);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            assertTrue(packet.length <= 138);
            received.writeBytes(packet);
        }
        // The joined packets equal the image, so nothing was lost, repeated or reordered.
        assertArrayEquals(firmware, received.toByteArray());
        List<byte[]> control = robot.written(OTA_CONTROL);
        assertEquals(2, control.size());
        // Only the second of the two control writes is checked.
        assertArrayEquals(new byte[]{0x04}, control.get(1));
    }

    @Test
    public void firmwareThatCannotBeDownloadedIsAnErrorAndSendsNoPackets() {
        JsHost.Answer updated = host.answer("ota");

        module.beginOTAUpdate("AA:BB:CC:DD:EE:01", url("/missing.bin"), updated);

        assertTrue(host.await(() -> updated.args != null, 10_000));
        assertTrue(String.valueOf(updated.error()).contains("downloading firmware"));
        // A failed download must write neither data packets nor a packet count.
        assertTrue(robot.written(OTA_DATA).isEmpty());
        assertTrue(robot.written(COUNT).isEmpty());
    }
}

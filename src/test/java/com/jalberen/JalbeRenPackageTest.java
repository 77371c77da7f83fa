/*
 * Checks how JalbeRenPackage hands JalbeRenModule to React Native and what start does. It checks
 * the answer start gives and the permissions it requests from the current activity. It also checks
 * that a context with no Bluetooth service gets a single error answer. otaOptions is the start
 * options map the other test classes reuse.
 */
package com.jalberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.jalberen.stubs.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JalbeRenPackageTest {

    /**
     * Six UUID options taken from OTAUpdateTest, the progress characteristic included.
     */
    static JavaOnlyMap otaOptions() {
        return JavaOnlyMap.of(
                "otaServiceUUID", OTAUpdateTest.OTA_SERVICE,
                "otaControlCharacteristicUUID", OTAUpdateTest.OTA_CONTROL,
                "otaDataCharacteristicUUID", OTAUpdateTest.OTA_DATA,
                "otaProgressCharacteristicUUID", OTAUpdateTest.OTA_PROGRESS,
                "packetCountServiceUUID", OTAUpdateTest.COUNT_SERVICE,
                "packetCountCharacteristicUUID", OTAUpdateTest.COUNT);
    }

    @Test
    public void registersTheModuleUnderItsNameOnly() {
        JsHost host = new JsHost(false);
        JalbeRenPackage jalbeRenPackage = new JalbeRenPackage();

        assertEquals("JalbeRen", jalbeRenPackage.getModule("JalbeRen", host.context).getName());
        // Any other name gives no module.
        assertNull(jalbeRenPackage.getModule("Other", host.context));
        assertEquals("JalbeRen", jalbeRenPackage.getReactModuleInfoProvider().getReactModuleInfos().get("JalbeRen").name());
    }

    @Test
    public void startAnswersStartedAndAsksForTheBluetoothPermissions() {
        JsHost host = new JsHost(false);
        JalbeRenModule module = (JalbeRenModule) new JalbeRenPackage().getModule("JalbeRen", host.context);
        JsHost.Answer answer = host.answer("start");

        module.start(otaOptions(), answer);

        assertNull(answer.error());
        assertTrue(answer.map().getBoolean("started"));
        // Robolectric keeps the last permission request made on the host activity. The list is
        // sorted because the request order is not part of the check.
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        Arrays.sort(asked);
        assertArrayEquals(new String[]{
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, asked);
    }

    @Test
    public void startWithoutBluetoothAnswersOnlyTheError() {
        JsHost host = new JsHost(false);
        // Answers null for the Bluetooth system service only; every other service comes from the
        // real context.
        ReactApplicationContext noBluetooth = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.BLUETOOTH_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // Resumes the context with an activity so the module has a current activity, as JsHost
        // does.
        noBluetooth.onHostResume(host.activity);
        // A plain list instead of an Answer, so the number of invocations can be counted.
        List<Object[]> answers = new ArrayList<>();

        ((JalbeRenModule) new JalbeRenPackage().getModule("JalbeRen", noBluetooth)).start(otaOptions(), answers::add);

        // Exactly one invocation: after the error, start sends no success answer.
        assertEquals(1, answers.size());
        assertTrue(String.valueOf(answers.get(0)[0]).startsWith("Bluetooth start error"));
    }
}

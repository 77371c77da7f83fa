/*
 * Runs checkForHub against two robots on the shared service. It checks that both get connected and
 * that HubUpdateListener reports their addresses strongest signal first, and that
 * stopHubOperations ends the reports. A second test drives TimerModel directly. Both run in real
 * time through JsHost.await and latches, so the first test takes tens of seconds.
 */
package com.jalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.jalberen.Models.TimerModel;
import com.jalberen.stubs.JsHost;
import com.jalberen.stubs.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * checkForHub and stopHubOperations, on their real 10 s loops.
 */
@RunWith(RobolectricTestRunner.class)
public class HubCheckTest {

    @Test
    public void checkForHubConnectsTheHubsAndReportsThemStrongestFirstUntilStopped() {
        Robot far = GattJobsTest.robot("AA:BB:CC:DD:EE:07", -70);
        Robot near = GattJobsTest.robot("AA:BB:CC:DD:EE:04", -40);
        JsHost host = new JsHost(false);
        JalbeRenModule module = GattJobsTest.start(host);
        // Strongest first means near (-40) before far (-70).
        List<Object> strongestFirst = List.of("AA:BB:CC:DD:EE:04", "AA:BB:CC:DD:EE:07");

        module.checkForHub(new JavaOnlyArray(), JavaOnlyArray.of(GattJobsTest.SERVICE));
        // A second call must not put any address twice into the reported lists.
        module.checkForHub(new JavaOnlyArray(), JavaOnlyArray.of(GattJobsTest.SERVICE));

        // The last two reports must both match, which the 45 s limit leaves several 10 s rounds to
        // reach.
        assertTrue(host.await(() -> {
            List<ReadableMap> updates = host.events("HubUpdateListener");
            return updates.size() >= 2
                    && updates.get(updates.size() - 2).getArray("peripherals").toArrayList().equals(strongestFirst)
                    && updates.get(updates.size() - 1).getArray("peripherals").toArrayList().equals(strongestFirst);
        }, 45_000));
        assertTrue(near.isConnected() && far.isConnected());

        module.stopHubOperations();
        int reported = host.events("HubUpdateListener").size();
        // 11 s is longer than one 10 s round, so an unchanged count means the loop has stopped.
        host.await(() -> false, 11_000);
        assertEquals(reported, host.events("HubUpdateListener").size());
    }

    @Test
    public void hubTimersRunAtTheRequestedDelayAndInterval() throws InterruptedException {
        TimerModel timer = new TimerModel();
        CountDownLatch runs = new CountDownLatch(3);

        // No delay and a 100 ms period, so three runs should come well within the 2 s wait.
        timer.addTask(new TimerTask() {
            @Override
            public void run() {
                runs.countDown();
            }
        }, 0, 100);

        assertTrue(runs.await(2, TimeUnit.SECONDS));
        timer.stopOperations();
    }
}

package com.jalberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Stand-in for the React Native host and its JS side, on Robolectric's application: a
 * ReactApplicationContext with a current activity, whose getJSModule hands back an event emitter
 * that keeps (and, if asked, prints) every event, and JS callbacks that keep what they get. The
 * phone's user is here too: enableBluetooth turns Bluetooth on and grants its permissions.
 */
public class JsHost {

    public static class Event {
        public final String name;
        public final ReadableMap data;

        Event(String name, ReadableMap data) {
            this.name = name;
            this.data = data;
        }
    }

    /** A JS callback: keeps the (error, result) it was invoked with. */
    public class Answer implements Callback {
        private final String label;
        public volatile Object[] args;

        Answer(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object... args) {
            this.args = args;
            print(label + " answered " + Arrays.toString(args));
        }

        public Object arg(int index) {
            await(() -> args != null, 10_000);
            return args.length > index ? args[index] : null;
        }

        public Object error() {
            return arg(0);
        }

        public Object result() {
            return arg(1);
        }

        public ReadableMap map() {
            return (ReadableMap) result();
        }
    }

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;
    private final boolean verbose;

    public JsHost(boolean verbose) {
        this.verbose = verbose;
        RCTNativeAppEventEmitter emitter = (name, data) -> {
            events.add(new Event(name, (ReadableMap) data));
            print("event " + name + " " + data);
        };
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(emitter);
            }
        };
        context.onHostResume(activity);
    }

    public void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public Answer answer(String label) {
        return new Answer(label);
    }

    public List<ReadableMap> events(String name) {
        return events.stream().filter(e -> e.name.equals(name)).map(e -> e.data).collect(Collectors.toList());
    }

    /**
     * Runs the main looper, in step with real time, until done holds or timeoutMs has passed.
     */
    public boolean await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    void print(String line) {
        if (verbose) System.out.println("JS: " + line);
    }
}

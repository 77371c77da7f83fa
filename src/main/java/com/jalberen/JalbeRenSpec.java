/*
 * Declares the Bluetooth operations the JalbeRen module has to expose, on top of React Native's
 * context-aware base module. JalbeRenModule implements each of them, and its @ReactMethod
 * annotations, not this class, make them callable from JS.
 */
package com.jalberen;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

abstract class JalbeRenSpec extends ReactContextBaseJavaModule {
  /**
   * Only hands the React context to the base class, which keeps it for getReactApplicationContext
   * and getCurrentActivity.
   */
  JalbeRenSpec(ReactApplicationContext context) {
    super(context);
  }

  public abstract void start(ReadableMap options, Callback callback);

  public abstract void scan(ReadableArray services, int seconds, Callback callback);

  public abstract void connect(String peripheralUUID, Callback callback);

  public abstract void disconnect(String peripheralUUID, Callback callback);

  public abstract void disconnectAll(Callback callback);

  public abstract void beginOTAUpdate(String peripheralUUID, String path, Callback callback);

  public abstract void discoverServices(String peripheralUUID, Callback callback);

  public abstract void discoverCharacteristics(String peripheralUUID, String serviceUUID, Callback callback);

  public abstract void startNotification(String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback);

  public abstract void connectedPeripherals(ReadableArray services, Callback callback);

  public abstract void readCharacteristic(String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback);

  /**
   * value holds ints that the implementation masks to single bytes before writing.
   */
  public abstract void writeToCharacteristic(ReadableArray value, String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback);


}

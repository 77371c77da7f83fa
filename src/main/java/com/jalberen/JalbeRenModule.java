/*
 * Bridges JavaScript calls to a shared Bluetooth LE service and turns its callback results into
 * React Native callback arguments and events. start must run first, because it builds the shared
 * OTAEnvelope, BluetoothService and MessageHandler instances. Until then, most Bluetooth methods
 * find BluetoothService.shared null and answer at once with a default result instead of an error.
 * Most replies follow the pair (error, result): an error string with null, or null with a one-key
 * map such as {"connected": true}. Characteristic values, discoveries, disconnects, scan stops,
 * connections and hub checks come back later as named events through sendEvent, not through
 * callbacks.
 */
package com.jalberen;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalberen.Helpers.UUIDHelper;
import com.jalberen.Managers.DeviceManager;
import com.jalberen.Managers.HubManager;
import com.jalberen.Models.CharacteristicUUIDModel;
import com.jalberen.Models.DeviceWrapper;
import com.jalberen.Models.Hub;
import com.jalberen.Models.MessageHandler;
import com.jalberen.Models.OTAEnvelope;
import com.jalberen.Services.BluetoothService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.List;

public class JalbeRenModule extends JalbeRenSpec {
  /**
   * Checked by connectedPeripherals on Android 12 (API 31, S) and later; pBleLocation is checked
   * on earlier versions instead.
   */
  private final String pBleConnect = Manifest.permission.BLUETOOTH_CONNECT;
  private final String pBleLocation = Manifest.permission.ACCESS_FINE_LOCATION;
  private final int pBleGranted = PackageManager.PERMISSION_GRANTED;
  private DeviceManager deviceManager;
  private HubManager hubManager;
  private final ReactApplicationContext con;
  public static final String NAME = "JalbeRen";
  /**
   * Set when an OTA update begins and cleared in its completion callback; a call made while it is
   * set only adds a log line before going on.
   */
  boolean isOTAUpdating = false;

  JalbeRenModule(ReactApplicationContext context) {
    super(context);
    this.con = context;

    // The device manager is built here so start can use it to disconnect; hubManager stays null
    // until checkForHub runs.
    deviceManager = new DeviceManager(context);
  }

  /**
   * Builds the success shape sent to JS, a single boolean under the given key: ("connected", true)
   * gives {"connected": true}.
   */
  private WritableMap objectWithSuccess(String key, boolean value) {
    WritableMap map = Arguments.createMap();
    map.putBoolean(key, value);
    return map;
  }

  /**
   * Delivers data to JS listeners registered for eventName; every asynchronous notification set up
   * in start and checkForHub goes through here.
   */
  private void sendEvent(String eventName, WritableMap data) {
    con.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, data);
  }

  @ReactMethod
  @Override
  public void start(ReadableMap options, Callback callback) {
    // Before rebuilding the shared instances, disconnects every peripheral still held in the
    // static discoveredPeripherals map and ignores each result.
    if(DeviceWrapper.discoveredPeripherals.size() > 0){
      for(DeviceWrapper dw : DeviceWrapper.discoveredPeripherals.values()){
        deviceManager.disconnect((string, bool) -> {
        }, dw);
      }
    }

    //need to prompt the user for these permissions.
    String[] permissionsThatAreNeeded = new String[]{
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH,
      Manifest.permission.ACCESS_FINE_LOCATION
    };
    Activity localActivity = getCurrentActivity();
    // Request code 0 is passed and the answer is not awaited, so startBluetooth below runs while
    // the permission prompt may still be showing.
    ActivityCompat.requestPermissions(localActivity, permissionsThatAreNeeded, 0);
    // Each start replaces the shared instances built by any earlier start, so later calls work
    // against the newest ones.
    OTAEnvelope.shared = new OTAEnvelope(options);
    BluetoothService.shared = new BluetoothService(con);
    // start answers JS from here once: the error string, or the success result.
    BluetoothService.shared.startBluetooth((string, bool) -> {
      if (string != null)
        callback.invoke(string, null);
      else
        callback.invoke(null, objectWithSuccess("started", bool));
    });

    // The five listeners handle, in order, characteristic value updates, peripheral discovery,
    // disconnects, scan stops and connections, and each forwards to a JS event.
    MessageHandler.shared = new MessageHandler((BluetoothDevice device, BluetoothGattCharacteristic characteristic) -> {
      WritableArray results = Arguments.createArray();

      // Java bytes are signed, so & 0xFF maps each one into 0..255: a byte 0xF0 (-16) is sent as
      // 240.
      for (byte eachVal : characteristic.getValue())
        results.pushInt(eachVal & 0xFF);

      WritableMap message = Arguments.createMap();
      // The characteristic goes through UUIDHelper, while the peripheral is identified by its
      // Bluetooth address string.
      message.putString("characteristic", UUIDHelper.uuidToString(characteristic.getUuid()));
      message.putString("peripheral", device.getAddress());
      message.putArray("value", results);

      this.sendEvent("UpdateValueForCharacteristic", message);
    }, peripheral -> {
      this.sendEvent("DiscoverPeripheralListener", peripheral);
    }, peripheralID -> {
      WritableMap message = Arguments.createMap();
      message.putString("peripheral", peripheralID);

      this.sendEvent("DisconnectPeripheralListener", message);
    }, state -> {
      WritableMap message = Arguments.createMap();
      message.putBoolean("scanning", state);

      this.sendEvent("StopScanListener", message);
    }, connectedPeripheral -> {
      this.sendEvent("DidConnectListener", connectedPeripheral);
    });
  }

  @ReactMethod
  @Override
  public void scan(ReadableArray serviceUUIDs, int seconds, Callback callback) {
    // Without start, JS gets no error, only {"scanning": false}.
    if (BluetoothService.shared == null) {
      callback.invoke(null, objectWithSuccess("scanning", false));
      return;
    }

    ArrayList<String> services = new ArrayList<>();

    // Service UUIDs are upper-cased before the scan, so "180a" is passed on as "180A".
    for (Object service : serviceUUIDs.toArrayList()) {
      services.add(service.toString().toUpperCase());
    }

    BluetoothService.shared.scan(services, seconds, (string, bool) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }

      callback.invoke(null, objectWithSuccess("scanning", bool));
    });
  }

  @ReactMethod
  @Override
  public void connect(String peripheralUUID, Callback callback) {
    // Without start, JS gets {"connected": false} rather than an error.
    if (BluetoothService.shared == null) {
      callback.invoke(null, objectWithSuccess("connected", false));
      return;
    }
    BluetoothService.shared.connectPeripheral(peripheralUUID, (string, bool) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }

      callback.invoke(null, objectWithSuccess("connected", bool));
    });

  }

  @ReactMethod
  @Override
  public void disconnect(String peripheralUUID, Callback callback) {
    // Without start, disconnect is reported as successful with {"disconnected": true}.
    if (BluetoothService.shared == null) {
      callback.invoke(null, objectWithSuccess("disconnected", true));
      return;
    }
    BluetoothService.shared.disconnectPeripheral(peripheralUUID, (string, bool) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }

      callback.invoke(null, objectWithSuccess("disconnected", bool));
    });
  }

  @ReactMethod
  @Override
  public void disconnectAll(Callback callback) {
    if (BluetoothService.shared == null) {
      callback.invoke(null, objectWithSuccess("successful", true));
      return;
    }
    BluetoothService.shared.disconnectAllPeripherals((string, bool) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }
      callback.invoke(null, objectWithSuccess("successful", bool));
    });
  }

  @ReactMethod
  @Override
  public void beginOTAUpdate(String peripheralUUID, String path, Callback callback){
    // Without start, JS gets {"successful": false} and no error string.
    if(BluetoothService.shared == null){
      //fail.
      Log.d("BLE-OTA-TURBO-MODULE", "Singleton not initialized.");
      callback.invoke(null, objectWithSuccess("successful", false));
      return;
    }
    if (isOTAUpdating) {
      BluetoothService.shared.bluetoothLog("Already is updating");
    }else{
      isOTAUpdating = true;
    }
    //trigger the ota update:
    BluetoothService.shared.bluetoothLog("Beginning OTA Update (BOTMM)");

    // The completion callback clears isOTAUpdating on both error and success before it answers JS.
    BluetoothService.shared.beginOTA(peripheralUUID, path, (String errorMessage, Boolean result) -> {
      BluetoothService.shared.bluetoothLog("OTA success callback called.");
      isOTAUpdating = false;

      if(errorMessage != null){
        BluetoothService.shared.bluetoothLog("Error: Found in OTA callback. %s", errorMessage);
        callback.invoke(errorMessage, null);
      }else {
        BluetoothService.shared.bluetoothLog("OTA Callback return successful.");
        callback.invoke(null, objectWithSuccess("successful", result));
      }

    });
  }

  @ReactMethod
  @Override
  public void connectedPeripherals(ReadableArray services, Callback callback) {

    // Without start, JS gets an empty "peripherals" list and no error.
    if (BluetoothService.shared == null) {
      WritableArray array = Arguments.createArray();
      WritableMap dic = Arguments.createMap();
      dic.putArray("peripherals", array);

      callback.invoke(null, dic);

      return;
    }

    WritableArray wrappers = Arguments.createArray();

    // Picks BLUETOOTH_CONNECT on API 31 and above and fine location below it; if that permission
    // is missing, JS gets an error and no device query is made.
    if (ActivityCompat.checkSelfPermission(con.getBaseContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? pBleConnect : pBleLocation) != pBleGranted) {
      callback.invoke("Error checking permissions.", null);
      return;
    }

    // Lists devices connected over the GATT profile; only their addresses are sent back, under
    // "peripherals".
    List<BluetoothDevice> peripherals = BluetoothService.shared.manager.getConnectedDevices(BluetoothProfile.GATT);
    if(peripherals == null){
      callback.invoke("No peripherals found", null);
      return;
    }

    for (BluetoothDevice peripheral : peripherals) {
      wrappers.pushString(peripheral.getAddress());
    }

    WritableMap dic = Arguments.createMap();
    dic.putArray("peripherals", wrappers);

    callback.invoke(null, dic);
  }

  @ReactMethod
  @Override
  public void discoverServices(String peripheralUUID, Callback callback) {
    if (BluetoothService.shared == null) {
      WritableArray array = Arguments.createArray();
      WritableMap dic = Arguments.createMap();
      dic.putArray("services", array);

      callback.invoke(null, dic);

      return;
    }
    // Service UUIDs come back through UUID.toString, which gives lower-case text, unlike the
    // upper-cased UUIDs scan passes on.
    BluetoothService.shared.discoverServices(peripheralUUID, (string, services) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }

      WritableMap dic = Arguments.createMap();
      WritableArray array = Arguments.createArray();

      for (BluetoothGattService service : services) {
        array.pushString(service.getUuid().toString());
      }

      dic.putArray("services", array);

      callback.invoke(null, dic);
    });
  }

  @ReactMethod
  @Override
  public void discoverCharacteristics(String peripheralUUID, String serviceUUID, Callback callback) {
    if (BluetoothService.shared == null) {
      WritableArray array = Arguments.createArray();
      WritableMap dic = Arguments.createMap();
      dic.putArray("characteristics", array);

      callback.invoke(null, dic);

      return;
    }
    // Same shape as discoverServices: a list of lower-case UUID strings, here under
    // "characteristics".
    BluetoothService.shared.discoverCharacteristics(peripheralUUID, serviceUUID, (string, characteristics) -> {
      if (string != null) {
        callback.invoke(string, null);
        return;
      }

      WritableMap dic = Arguments.createMap();
      WritableArray array = Arguments.createArray();

      for (BluetoothGattCharacteristic characteristic : characteristics) {
        array.pushString(characteristic.getUuid().toString());
      }

      dic.putArray("characteristics", array);

      callback.invoke(null, dic);
    });
  }

  @ReactMethod
  @Override
  public void startNotification(String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback){

    if(BluetoothService.shared == null){
      callback.invoke(null, objectWithSuccess("successful", true));
      return;
    }

    // Bundles the peripheral, service and characteristic ids into one model, which the service's
    // startNotification takes in place of three strings.
    CharacteristicUUIDModel uuidModel = new CharacteristicUUIDModel(peripheralUUID, serviceUUID, characteristicUUID);
    BluetoothService.shared.startNotification(uuidModel, (string, bool) -> {
      if(string != null){
        callback.invoke(string, null);
        return;
      }

      callback.invoke(null, objectWithSuccess("successful", bool));
    });
  }

  @ReactMethod
  @Override
  public void readCharacteristic(String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback){
    if(BluetoothService.shared == null) {
      Log.d("BLE-OTA-TURBO-MODULE", "Shared not created!!");
      callback.invoke(null, objectWithSuccess("successful", true));
      return;
    }
    // JS receives only a boolean under "successful" here, not the bytes read.
    BluetoothService.shared.read(peripheralUUID, serviceUUID, characteristicUUID, (string, bool) -> {
      if(string != null){
        callback.invoke(string, null);
        return;
      }
      callback.invoke(null, objectWithSuccess("successful", bool));
    });
  }

  @ReactMethod
  @Override
  public void writeToCharacteristic(ReadableArray messageData, String peripheralUUID, String serviceUUID, String characteristicUUID, Callback callback) {


    if(BluetoothService.shared == null){
      Log.d("BLE-OTA-TURBO-MODULE", "Shared not initialized.");
      callback.invoke(null, objectWithSuccess("successful", true));
      return;
    }

    // Converts the JS number list to bytes before the service is called.
    byte[] result = generateResultsFromMessage(messageData);
    // Errors are only logged: this callback always passes null as the error and the bare boolean
    // as the result, not a map.
    BluetoothService.shared.write(result ,peripheralUUID, serviceUUID, characteristicUUID, (String str, Boolean bool) -> {
      if(str != null){
        Log.d("BLE-OTA-TURBO-MODULE", String.format("Error Received: %s", str));
      }
      callback.invoke(null, bool);
    });

  }

  /**
   * Keeps the low 8 bits of each entry, so 255 and -1 both become 0xFF and 256 becomes 0; an empty
   * array gives an empty byte array.
   */
  private byte[] generateResultsFromMessage(ReadableArray data){
    byte[] result = new byte[data.size()];
    for(int x = 0; x < data.size(); x++){
      result[x] = (byte)(data.getInt(x) & 0xFF);
    }
    return result;
  }

  /**
   * Each call stops any earlier HubManager and builds a new one to replace it. Results arrive as
   * HubUpdateListener events listing the addresses of all hubs found, not through a callback.
   */
  @ReactMethod
  public void checkForHub(ReadableArray options,ReadableArray services){
    stopHubOperations();
    ArrayList<String> servicesList = new ArrayList<>();
    // Upper-cases the UUIDs the same way scan does, so "180a" is passed on as "180A".
    for (Object eachValue : services.toArrayList()) {
      servicesList.add(eachValue.toString().toUpperCase());
    }

    // The listener does not read error; each update lists the address of every hub it is handed.
    hubManager = new HubManager(servicesList, (error, hubsFound) -> {
      WritableArray array = Arguments.createArray();
      for (Hub eachHub : hubsFound) {
        array.pushString(eachHub.deviceWrapper.device.getAddress());
      }
      WritableMap message = Arguments.createMap();
      message.putArray("peripherals", array);

      this.sendEvent("HubUpdateListener", message);
    }, con);
    hubManager.checkForHub();
    hubManager.scanForPeripherals();
  }

  @ReactMethod
  public void stopHubOperations(){
    // Does nothing before the first checkForHub, while hubManager is still null; the stopped
    // instance is kept until the next check replaces it.
    if (hubManager != null) {
      hubManager.stopHub();
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required by the JS event emitter; nothing to set up here.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required by the JS event emitter; nothing to tear down here.
  }
  @ReactMethod
  public void readDescriptor(String peripheralUUID, String serviceUUID, String characteristicUUID, String descriptorUUID, Callback s, Callback f) {
    // Uses separate callbacks: f gets the error string, and s gets the descriptor bytes as an
    // array of ints from 0 to 255.
    BluetoothService.shared.readDescriptor(peripheralUUID, serviceUUID, characteristicUUID, descriptorUUID, (string, value) -> {
      if (string != null) {
        f.invoke(string);
        return;
      }
      WritableArray results = Arguments.createArray();
      for (byte eachVal : value)
        results.pushInt(eachVal & 0xFF);
      s.invoke(results);
    });
  }

  /**
   * Returns NAME, the name JS uses to find this module; it has to match the name JalbeRenPackage
   * registers.
   */
  @NonNull
  @Override
  public String getName() {
    return NAME;
  }
}

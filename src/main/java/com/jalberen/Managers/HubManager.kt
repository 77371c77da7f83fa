/*
 * Periodically collects the connected hubs, ranks them by signal strength, and separately keeps a
 * hub scan repeating. checkForHub schedules a task that clears hubs and connectedUUIDs, fetches
 * the connected devices from BluetoothService, requests each device's RSSI in turn through
 * DeviceManager, sorts the results strongest first and passes them to hubsCallback.
 * scanForPeripherals schedules repeated scanForHub calls with 5 as an argument and ignores their
 * result. Both timers use 10_000 as the delay and the period. stopHub ends both timers and
 * replaces them with fresh ones, so either starter can be called again.
 */
package com.jalberen.Managers

import com.jalberen.Models.Callbacks.Callback
import com.jalberen.Models.DeviceWrapper
import com.jalberen.Models.Hub
import com.jalberen.Models.TimerModel
import com.jalberen.Services.BluetoothService
import com.facebook.react.bridge.ReactApplicationContext

import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

class HubManager(private val advertisingServiceUUIDs: ArrayList<String>,
                 internal val hubsCallback: Callback<List<Hub>>,
                 private val context: ReactApplicationContext) {
    private var hubCheckTimer = TimerModel()
    private var scanTimer = TimerModel()

    internal var hubs = ArrayList<Hub>()
    internal var connectedUUIDs = ArrayList<String>()
    private var deviceManager: DeviceManager? = DeviceManager(context)

    fun checkForHub() {
        val task = object: TimerTask() {
            override fun run() {
                // runBlocking holds the timer thread until every RSSI request has answered, so the
                // callback receives a complete round.
                runBlocking {
                    hubs.clear()
                    connectedUUIDs.clear()

                    val connectedPeripherals = grabConnectedPeripherals()
                    val rssiValues = retrieveRSSIValues(connectedPeripherals)
                    val sortedHub = sortHubs(rssiValues)

                    hubsCallback.callback(null, sortedHub)
                }
            }
        }
        hubCheckTimer.addTask(task, 10_000,10_000)
    }

    internal fun grabConnectedPeripherals(): ArrayList<DeviceWrapper> {
        return BluetoothService.shared.grabConnectedDevices()
    }

    internal suspend fun retrieveRSSIValues(devices: ArrayList<DeviceWrapper>): ArrayList<Hub> {
        val targets = ArrayList<Hub>()
        try {
            devices.forEach { device ->
                val rssi = suspendCoroutine<Int> { continuation ->
                    deviceManager?.requestRSSI(object: Callback<Int> {
                        override fun callback(error: String?, data: Int?) {
                            // If data is null, data!! throws in the thread that calls back and the
                            // coroutine is not resumed.
                            continuation.resume(data!!)
                        }
                    }, device)
                }
                targets.add(Hub(device, rssi))
            }
        } catch (err: java.lang.Exception) {
            // Any exception ends the loop early, and the hubs gathered before it are still
            // returned.
            BluetoothService.shared.bluetoothLog("ERROR IN RETRIEVE: %s", err)
        }

        BluetoothService.shared.bluetoothLog("TARGETS: %s", targets.toString())
        return targets
    }

    internal fun sortHubs(hubs: ArrayList<Hub>): List<Hub> {
        // Strongest comes first, so -40 sorts before -70 because values nearer zero are larger.
        return hubs.sortedByDescending { it.rssi }
    }

    fun scanForPeripherals() {
        BluetoothService.shared.bluetoothLog("Scanning for peripherals")
        val task = object: TimerTask() {
            override fun run() {
                BluetoothService.shared.bluetoothLog("Scanning for peripherals TRIGGERED %s", advertisingServiceUUIDs.toString())
                BluetoothService.shared.scanForHub(advertisingServiceUUIDs,
                    5,
                    object: Callback<Boolean> {
                        override fun callback(error: String?, data: Boolean?) {
                        }
                    })
            }
        }
        scanTimer.scheduleAtFixedRate(task, 10_000L,10_000L)
    }

    fun stopHub() {
        scanTimer.cancel()
        scanTimer = TimerModel()
        hubCheckTimer.stopOperations()
        hubCheckTimer = TimerModel()
    }
}

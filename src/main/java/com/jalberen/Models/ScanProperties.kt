package com.jalberen.Models

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import com.jalberen.Models.Callbacks.Callback
import java.util.ArrayList

/**
 * Groups one scan's filter UUIDs, timeout, both completion callbacks and its ScanCallback.
 */
data class ScanProperties(
  val advertisingUUIDs: ArrayList<String>,
  val timeout: Int,
  val onCompletion: Callback<Boolean>,
  val onScanCompletion: Callback<BluetoothLeScanner>,
  val scanCallback: ScanCallback
)

/*
 * Groups the inputs for one scan: advertising UUID filters, a timeout, two typed completion
 * callbacks and an Android ScanCallback. All fields are val, fixed at construction.
 */
package com.jalberen.Models

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import com.jalberen.Models.Callbacks.Callback
import java.util.ArrayList

data class ScanProperties(
  @JvmField val advertisingUUIDs: ArrayList<String>,
  @JvmField val timeout: Int,
  @JvmField val onCompletion: Callback<Boolean>,
  @JvmField val onScanCompletion: Callback<BluetoothLeScanner>,
  @JvmField val scanCallback: ScanCallback
)

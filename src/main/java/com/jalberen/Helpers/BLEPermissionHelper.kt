/*
 * Reports whether the app holds the single Bluetooth-related runtime permission that the running
 * Android version requires. Three checkPermission overloads share the same test and differ only in
 * how they report a denial. One uses an optional callback with a fixed message, one uses a
 * required callback with the caller's own text, and one reports through its return value alone.
 */
package com.jalberen.Helpers

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat

import com.jalberen.Models.Callbacks.Callback
import com.facebook.react.bridge.ReactApplicationContext

class BLEPermissionHelper(private var context: ReactApplicationContext) {
    private var pBleGranted: Int = PackageManager.PERMISSION_GRANTED
    private val pBleConnect: String = android.Manifest.permission.BLUETOOTH_CONNECT
    private val pBleLocation: String = android.Manifest.permission.ACCESS_FINE_LOCATION

    // Android 12 and later need Bluetooth connect; earlier versions need fine location.
    fun checkPermission(callback: Callback<Boolean>?): Boolean {
        if (ActivityCompat.checkSelfPermission(context.baseContext,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pBleConnect else pBleLocation) != pBleGranted) {
            // A null callback skips the report, but the false return still tells the caller about
            // the denial.
            callback?.callback("Bluetooth permission denied.",false)
            return false
        }
        return true
    }

    fun checkPermission(callback: Callback<Boolean>, customReturnVal: String): Boolean {
        if (ActivityCompat.checkSelfPermission(context.baseContext,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pBleConnect else pBleLocation) != pBleGranted) {
            // The caller picks the error text, so one denial can be reported differently at each
            // call site.
            callback.callback(customReturnVal,false)
            return false
        }
        return true
    }

    fun checkPermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(context.baseContext,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pBleConnect else pBleLocation) != pBleGranted) {
            return false
        }
        return true
    }

}

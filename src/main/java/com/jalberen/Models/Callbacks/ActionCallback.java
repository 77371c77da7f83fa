/*
 * Receives the DeviceWrapper found for an address, so a lambda can act on it.
 */
package com.jalberen.Models.Callbacks;

import com.jalberen.Models.DeviceWrapper;

// Request callback
public interface ActionCallback {
    void callback(DeviceWrapper deviceWrapper);
}

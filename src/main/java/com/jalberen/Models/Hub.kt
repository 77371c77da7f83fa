/*
 * Pairs a DeviceWrapper with an rssi integer; only deviceWrapper is a Java field.
 */
package com.jalberen.Models

data class Hub(
  @JvmField var deviceWrapper: DeviceWrapper,
  var rssi: Int
)

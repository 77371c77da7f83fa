package com.jalberen.Models

/**
 * Pairs a DeviceWrapper with the RSSI reading it was seen at.
 */
data class Hub(
  var deviceWrapper: DeviceWrapper,
  var rssi: Int
)

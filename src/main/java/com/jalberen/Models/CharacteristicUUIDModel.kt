package com.jalberen.Models

/**
 * Identifies one characteristic by peripheral, service and characteristic UUID together.
 */
data class CharacteristicUUIDModel (
  var peripheralUUID: String,
  var serviceUUID: String,
  var characteristicUUID: String
)

/*
 * Holds three string identifiers for a peripheral, a service and a characteristic.
 */
package com.jalberen.Models

data class CharacteristicUUIDModel (
  @JvmField var peripheralUUID: String,
  @JvmField var serviceUUID: String,
  @JvmField var characteristicUUID: String
)

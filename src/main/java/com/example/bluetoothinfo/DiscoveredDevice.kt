/*
 * Holds what one scan reported about a Bluetooth device; most fields are nullable, and a device
 * defaults to not remembered but available.
 */
package com.example.bluetoothinfo

data class DiscoveredDevice(
    val address: String,
    val name: String?,
    val rssi: Int?,
    val isBle: Boolean,
    val txPower: Int?,
    val serviceUuids: List<String>?,
    val manufacturerData: String?,
    val isConnectable: Boolean?,
    val deviceType: Int?,
    val bondState: Int?,
    val majorClass: Int?,
    val deviceClass: Int?,
    val isRemembered: Boolean = false,
    val isAvailable: Boolean = true,
)

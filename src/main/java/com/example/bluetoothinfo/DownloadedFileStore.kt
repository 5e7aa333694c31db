/*
 * Maps each device to its own folder under the app's external files directory and reads those
 * folders back as groups of downloaded files. deviceDirectory encodes the device name and
 * colon-free address into a folder name, and deviceInfoForDirectory turns such a name back into a
 * display name and colon-separated address. groupedDownloads puts loose root files first as one
 * unknown-device group, then adds one group per non-empty subfolder, with each group's files
 * newest first. No state is kept between calls; groupedDownloads reads the file system each time.
 */
package com.example.bluetoothinfo

import android.content.Context
import java.io.File

object DownloadedFileStore {
    private const val UNKNOWN_DEVICE = "Unknown device"

    data class DeviceDownloadGroup(
        val deviceName: String,
        val deviceIdentifier: String?,
        val files: List<File>,
    )

    private data class DeviceDirectoryInfo(
        val name: String,
        val identifier: String?,
    )

    fun deviceDirectory(context: Context, device: DiscoveredDevice?): File {
        /**
         * Falls back to internal storage when external storage is unavailable.
         */
        val rootDirectory = context.getExternalFilesDir(null) ?: context.filesDir
        val deviceName = device?.name?.takeIf { it.isNotBlank() } ?: UNKNOWN_DEVICE
        val deviceAddress = device?.address?.takeIf { it.isNotBlank() } ?: "unknown"
        /**
         * Example: name "My Buds" with address "AA:BB:CC:DD:EE:FF" gives "My_Buds_AABBCCDDEEFF"; a
         * null device gives "Unknown_device_unknown".
         */
        val directoryName = sanitizeDirectoryName("${deviceName}_${deviceAddress.replace(":", "")}")
        return File(rootDirectory, directoryName)
    }

    fun groupedDownloads(context: Context): List<DeviceDownloadGroup> {
        // Only the external directory is scanned; when it is unavailable the result is empty.
        val rootDirectory = context.getExternalFilesDir(null) ?: return emptyList()
        val groups = mutableListOf<DeviceDownloadGroup>()

        // Files lying directly in the root belong to no known device
        rootDirectory.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { files ->
                groups.add(
                    DeviceDownloadGroup(
                        deviceName = UNKNOWN_DEVICE,
                        deviceIdentifier = null,
                        files = files,
                    )
                )
            }

        groups.addAll(
            rootDirectory.listFiles()
                ?.filter { it.isDirectory }
                ?.mapNotNull { deviceDirectory ->
                    val files = deviceDirectory.listFiles()
                        ?.filter { it.isFile }
                        ?.sortedByDescending { it.lastModified() }
                        .orEmpty()
                    // Subfolders with no files produce no group.
                    if (files.isEmpty()) {
                        null
                    } else {
                        val directoryInfo = deviceInfoForDirectory(deviceDirectory)
                        DeviceDownloadGroup(
                            deviceName = directoryInfo.name,
                            deviceIdentifier = directoryInfo.identifier,
                            files = files,
                        )
                    }
                }
                ?.sortedBy { it.deviceName.lowercase() }
                .orEmpty()
        )

        return groups
    }

    private fun sanitizeDirectoryName(value: String): String {
        return value.replace("[^A-Za-z0-9._-]".toRegex(), "_")
    }

    // Directory names have the form "<name>_<address without colons>"; a 12-character suffix is taken as the address
    private fun deviceInfoForDirectory(directory: File): DeviceDirectoryInfo {
        val directoryName = directory.name
        // With no underscore the segment is empty, so it never counts as an address.
        val possibleAddressSegment = directoryName.substringAfterLast("_", missingDelimiterValue = "")
        val isAddressSuffix = possibleAddressSegment.length == 12 &&
            possibleAddressSegment.all { it.isLetterOrDigit() }

        val deviceName = if (isAddressSuffix) {
            directoryName.substringBeforeLast("_")
        } else {
            directoryName
        }.replace("_", " ").ifBlank { UNKNOWN_DEVICE }

        val deviceIdentifier = if (isAddressSuffix) {
            // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
            possibleAddressSegment.chunked(2).joinToString(":")
        } else {
            null
        }

        return DeviceDirectoryInfo(
            name = deviceName,
            identifier = deviceIdentifier,
        )
    }
}

/*
 * Holds a file's name, size and download state, which defaults to not downloaded.
 */
package com.example.bluetoothinfo

data class DeviceFile(
    val name: String,
    val size: Long,
    val downloadState: DownloadState = DownloadState.NOT_DOWNLOADED
)

/*
 * Names the four states a download can be in.
 */
package com.example.bluetoothinfo

enum class DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    INCOMPLETE,
}

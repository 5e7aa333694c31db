/*
 * Robolectric tests of the file list reached from the connected-device screen's download button.
 * The logger's stored files are listed with their sizes, and tapping a row downloads that file.
 * Row contents are read by laying out the RecyclerView at a fixed size, so each row exists as a
 * child, and then collecting each row's visible texts. The tests check a full download saved under
 * the device's folder, a short transfer marked incomplete and not saved, and an ERR reply.
 */
package com.example.bluetoothinfo

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DeviceFilesActivityTest : LoggerHarness() {

    /**
     * A seeded generator gives the same 2,500 bytes on every run; 2500 / 1024 ≈ 2.44, shown as 2.4
     * KB.
     */
    private val log = Random(7).nextBytes(2_500)

    private fun openFiles(): DeviceFilesActivity {
        val device = openDeviceScreen()
        device.get().findViewById<TextView>(R.id.btnDownloadData).performClick()
        return openNext<DeviceFilesActivity>(device).get()
    }

    private fun rows(files: DeviceFilesActivity): List<List<String>> {
        val recycler = files.findViewById<RecyclerView>(R.id.recyclerFiles)
        // The RecyclerView creates no row views until it is measured and laid out; 1000 × 2000
        // pixels leaves room for the few rows used here.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return (0 until recycler.childCount).map { visibleTexts(recycler.getChildAt(it)) }
    }

    private fun download(files: DeviceFilesActivity, position: Int) {
        files.findViewById<RecyclerView>(R.id.recyclerFiles).findViewHolderForAdapterPosition(position)!!
            .itemView.performClick()
        // Advances the clock 200 ms so the work queued by the transfer runs before the result is
        // read.
        idle(200)
    }

    @Test
    fun listFilesShowsEachFileWithItsSize() {
        logger.files["LOG1.CSV"] = FakeLogger.StoredFile(ByteArray(50))
        logger.files["LOG2.CSV"] = FakeLogger.StoredFile(log)
        assertEquals(listOf(listOf("LOG1.CSV (50 B)"), listOf("LOG2.CSV (2.4 KB)")), rows(openFiles()))
    }

    @Test
    fun downloadSavesTheFileInTheDevicesFolder() {
        logger.files["LOG2.CSV"] = FakeLogger.StoredFile(log)
        val files = openFiles()
        download(files, 0)
        assertEquals("Downloaded successfully:\nLOG2.CSV", loadingMessage())
        assertEquals(listOf(listOf("LOG2.CSV (2.4 KB)", "Downloaded")), rows(files))
        val saved = DownloadedFileStore.deviceDirectory(app, deviceInfo()).resolve("LOG2.CSV")
        assertArrayEquals(log, saved.readBytes())
    }

    @Test
    fun aShortDownloadIsMarkedIncompleteAndNotSaved() {
        // The file is listed as 2,048 bytes (2.0 KB) but only 1,500 are sent, so the download is
        // reported incomplete and nothing is written.
        logger.files["LOG3.CSV"] = FakeLogger.StoredFile(log.copyOf(1_500), listedSize = 2_048)
        val files = openFiles()
        download(files, 0)
        assertEquals("Download incomplete:\nReceived 1500 of 2048 bytes.", loadingMessage())
        assertEquals(listOf(listOf("LOG3.CSV (2.0 KB)", "Incomplete")), rows(files))
        assertFalse(DownloadedFileStore.deviceDirectory(app, deviceInfo()).resolve("LOG3.CSV").exists())
    }

    @Test
    fun anErrReplyFailsTheDownload() {
        logger.files["GONE.CSV"] = FakeLogger.StoredFile(log)
        val files = openFiles()
        // The files are cleared after the list was read, so the request gets ERR:FILE_NOT_FOUND
        // and the row is marked Incomplete.
        logger.files.clear()
        download(files, 0)
        assertEquals("Download failed:\nERR:FILE_NOT_FOUND", loadingMessage())
        assertEquals(listOf(listOf("GONE.CSV (2.4 KB)", "Incomplete")), rows(files))
    }
}

/*
 * Shows the files a connected Bluetooth device reports, lets the user download one, and saves the
 * received bytes in a per-device directory. On creation it registers itself with
 * BleConnectionManager as both listeners and asks for the list. The callbacks update latestFiles,
 * activeDownloadFileName and incompleteDownloadFileNames, most of them on the UI thread. Each
 * change ends in refreshDownloadedState, which rebuilds every row's DownloadState from those
 * fields and the files on disk and passes the list to the adapter. On destroy the listeners are
 * cleared only if they still point at this activity.
 */
package com.example.bluetoothinfo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DeviceFilesActivity : AppCompatActivity(), BleConnectionManager.FileListListener,
    BleConnectionManager.FileDownloadListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DeviceFilesAdapter
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Name of the file being fetched: set on click and on the start callback, cleared on
     * completion or failure, and makes that row show DOWNLOADING.
     */
    private var activeDownloadFileName: String? = null
    private var latestFiles: List<DeviceFile> = emptyList()
    /**
     * Names whose last download failed or arrived with the wrong size; they show INCOMPLETE until
     * a new download of that name starts or a save succeeds.
     */
    private val incompleteDownloadFileNames = mutableSetOf<String>()
    /**
     * Resolved on first use, from whatever device info the manager holds at that moment.
     */
    private val downloadDirectory by lazy {
        DownloadedFileStore.deviceDirectory(this, BleConnectionManager.getCurrentDeviceInfo())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_files)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "Device Files"
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        recyclerView = findViewById(R.id.recyclerFiles)
        // Clicking marks the row as downloading and drops any earlier incomplete mark before the
        // request goes out, so the row updates at once.
        adapter = DeviceFilesAdapter { file ->
            activeDownloadFileName = file.name
            incompleteDownloadFileNames.remove(file.name)
            refreshDownloadedState()
            loadingDialog.show("Downloading ${file.name}...")
            BleConnectionManager.requestFileDownload(file.name)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Created after the click lambda that uses it, which works because the lambda only runs on
        // a later click.
        loadingDialog = LoadingDialog(this)
        loadingDialog.show("Loading files...")

        // Listeners are attached before the request, so the reply is delivered to this activity.
        BleConnectionManager.setFileListListener(this)
        BleConnectionManager.setFileDownloadListener(this)
        BleConnectionManager.requestFileList()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.hide()
        // The identity check keeps a listener registered by another instance from being cleared.
        if (BleConnectionManager.getFileListListener() === this) {
            BleConnectionManager.setFileListListener(null)
        }
        if (BleConnectionManager.getFileDownloadListener() === this) {
            BleConnectionManager.setFileDownloadListener(null)
        }
    }

    override fun onFileListReceived(files: List<DeviceFile>) {
        runOnUiThread {
            loadingDialog.hide()
            // Stored without states; refreshDownloadedState adds the states on top of this base
            // list.
            latestFiles = files
            refreshDownloadedState()
        }
    }

    override fun onFileListFailed(reason: String) {
        runOnUiThread {
            loadingDialog.showResult("Loading files failed:\n$reason")
        }
    }

    override fun onFileDownloadStarted(fileName: String) {
        // Repeats the click handler's bookkeeping for a start reported by the manager.
        activeDownloadFileName = fileName
        incompleteDownloadFileNames.remove(fileName)
        runOnUiThread {
            refreshDownloadedState()
        }
    }

    override fun onFileDownloadProgress(bytesReceived: Int) {
        runOnUiThread {
            refreshDownloadedState()
            loadingDialog.showLoading("Downloading...\n$bytesReceived bytes received")
        }
    }

    override fun onFileDownloadComplete(fileName: String, data: ByteArray) {
        runOnUiThread {
            try {
                activeDownloadFileName = null
                // Compare against the size reported in the file list to detect truncated transfers
                val expectedSize = latestFiles.firstOrNull { it.name == fileName }?.size
                // An unlisted file or a negative size skips the check. For example, if the list
                // says 2048 and 1500 bytes arrived, the file is marked incomplete and nothing is
                // written.
                if (expectedSize != null && expectedSize >= 0 && data.size.toLong() != expectedSize) {
                    incompleteDownloadFileNames.add(fileName)
                    refreshDownloadedState()
                    loadingDialog.showResult(
                        "Download incomplete:\nReceived ${data.size} of $expectedSize bytes."
                    )
                    return@runOnUiThread
                }

                downloadDirectory.mkdirs()
                // Null means the name would land outside the directory, for example "../x". It
                // becomes an IOException and is shown as a save failure.
                val file = resolveInDownloadDirectory(fileName)
                    ?: throw IOException("Invalid file name: $fileName")
                FileOutputStream(file).use { it.write(data) }
                // Clears any stale incomplete mark so the row can reach DOWNLOADED.
                incompleteDownloadFileNames.remove(fileName)
                refreshDownloadedState()
                loadingDialog.showResult("Downloaded successfully:\n${file.name}")
            } catch (e: Exception) {
                activeDownloadFileName = null
                loadingDialog.showResult("Save failed:\n${e.message}")
            }
        }
    }

    override fun onFileDownloadFailed(reason: String) {
        runOnUiThread {
            // The name is recorded as incomplete before activeDownloadFileName is cleared; the
            // reverse order would lose it.
            activeDownloadFileName?.let { incompleteDownloadFileNames.add(it) }
            activeDownloadFileName = null
            refreshDownloadedState()
            // A reason containing "too large", in any case, gets a longer explanation; any other
            // reason is shown as given.
            val message = if (reason.contains("too large", ignoreCase = true)) {
                "The device rejected this download because it says the file is too large. " +
                    "The app is ready to receive larger files, but the device firmware must " +
                    "stream the file instead of refusing it."
            } else {
                "Download failed:\n$reason"
            }
            loadingDialog.showResult(message)
        }
    }

    /**
     * Returns the canonical target only when it lies strictly inside the canonical download
     * directory. Names such as "../a" or ones resolving to the directory itself give null, and so
     * does an IOException during canonicalization.
     */
    private fun resolveInDownloadDirectory(fileName: String): File? {
        return try {
            val base = downloadDirectory.canonicalFile
            val target = File(base, fileName).canonicalFile
            // Appending the separator stops a sibling such as "files2" from matching a base of
            // "files".
            if (target.path.startsWith(base.path + File.separator)) target else null
        } catch (e: IOException) {
            null
        }
    }

    private fun refreshDownloadedState() {
        val updatedFiles = latestFiles.map { file ->
            file.copy(downloadState = getDownloadState(file))
        }
        adapter.setFiles(updatedFiles)
    }

    /**
     * States are checked in order: active download, then incomplete mark, then disk. DOWNLOADED
     * requires a regular file of exactly the listed size, so a file listed at 4096 bytes with 4000
     * bytes on disk shows NOT_DOWNLOADED.
     */
    private fun getDownloadState(file: DeviceFile): DownloadState {
        if (activeDownloadFileName == file.name) return DownloadState.DOWNLOADING
        if (incompleteDownloadFileNames.contains(file.name)) return DownloadState.INCOMPLETE

        val local = resolveInDownloadDirectory(file.name) ?: return DownloadState.NOT_DOWNLOADED
        return if (local.isFile && local.length() == file.size) {
            DownloadState.DOWNLOADED
        } else {
            DownloadState.NOT_DOWNLOADED
        }
    }
}

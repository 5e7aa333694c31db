/*
 * Keeps one BLE GATT link to a measuring device and runs a text command protocol over it, with all
 * state held in a single object. A connect call opens the link, arms a seven-second timeout and
 * picks the command and notify characteristics after service discovery; the link counts as
 * connected only once notifications are switched on by a descriptor write. Outgoing commands are
 * plain UTF-8 writes, or JSON split into chunks that are paced by write callbacks and closed with
 * "<END>". Incoming notifications are routed by which awaiting flag is set (file download, file
 * list, config) and otherwise by prefix, ending with live-data JSON. Request methods must set
 * their awaiting flag before sending, because the flags alone decide where each reply goes.
 */
package com.example.bluetoothinfo

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton, so every screen shares the same link, listeners and response state;
 * setting a listener replaces the previous one.
 */
object BleConnectionManager {
    /**
     * Receives live calibration readings parsed from "CAL_PROG:<co2>:<spread>" notifications; both
     * values must parse as integers or the callback is skipped.
     */
    interface CalProgressListener {
        fun onCalProgress(co2Ppm: Int, spreadPpm: Int)
    }
    /**
     * Reports link lifecycle: onConnected after the notify descriptor write succeeds,
     * onConnectionFailed with a GATT status on setup failure or timeout, onDisconnected when the
     * current link drops.
     */
    interface Listener {
        fun onConnected()
        fun onConnectionFailed(status: Int)
        fun onDisconnected()
    }

    /**
     * Receives device replies starting with "OK:" or "ERR:", and also local write errors, which
     * are sent with the same "ERR:" prefix.
     */
    interface DeviceMessageListener {
        fun onDeviceMessage(message: String)
    }

    /**
     * Progress reports the total bytes buffered so far, not the size of the latest chunk.
     */
    interface FileDownloadListener {
        fun onFileDownloadStarted(fileName: String)
        fun onFileDownloadProgress(bytesReceived: Int)
        fun onFileDownloadComplete(fileName: String, data: ByteArray)
        fun onFileDownloadFailed(reason: String)
    }

    interface FileListListener {
        fun onFileListReceived(files: List<DeviceFile>)
        fun onFileListFailed(reason: String)
    }

    interface ConfigListener {
        fun onConfigReceived(json: String)
        fun onConfigFailed(reason: String)
    }

    /**
     * All values arrive already formatted as strings; pressure and battery voltage are "--" when
     * the device omits them.
     */
    interface LiveDataListener {
        fun onLiveDataReceived(
            co2: String,
            temp: String,
            rh: String,
            pressure: String,
            batVolt: String
        )
    }
    /**
     * Current link; set in connect and cleared only when the callback or failure path sees the
     * same object, so a newer link is not wiped by an older one.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Chosen in onServicesDiscovered; isReady and every write depend on it being non-null.
     */
    private var commandCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Guarded by writeLock together with chunkedWriteQueue; true from queueing the first chunk
     * until the queue drains or a write fails.
     */
    private var chunkedWriteInProgress = false
    /**
     * At most one of the three awaiting flags is meant to be set at a time; the request methods
     * clear the other two before setting theirs, and the download flag is checked first in the
     * notify router.
     */
    private var awaitingConfigResponse = false
    private var awaitingFileListResponse = false
    private var awaitingFileDownloadResponse = false
    /**
     * Filled from the parsed config in storeConfig and reset to null at every connect, so stale
     * values from a previous device never carry over.
     */
    private var currentDevice: BluetoothDevice? = null
    private var currentDeviceInfo: DiscoveredDevice? = null
    private var latestConfigJson: String? = null
    private var deviceMode: String? = null
    private var deviceFirmwareVersion: Int? = null
    private var deviceLastCalibration: String? = null
    private var deviceEffectiveLabel: String? = null

    /**
     * Accumulates config notification text until a notification that trims to "<END>" arrives.
     */
    private val configBuffer = StringBuilder()
    private val fileListBuffer = StringBuilder()

    /**
     * Pending outgoing chunks, in order, ending with the "<END>" marker; one is written per
     * successful write callback.
     */
    private val chunkedWriteQueue: ArrayDeque<ByteArray> = ArrayDeque()

    private var listener: Listener? = null

    private var deviceMessageListener: DeviceMessageListener? = null

    private var fileListListener: FileListListener? = null

    private var configListener: ConfigListener? = null
    private var liveDataListener: LiveDataListener? = null
    private var calProgressListener: CalProgressListener? = null
    /**
     * Main-looper handler for the connection timeout and the delayed download flush, so both run
     * on the UI thread rather than the GATT callback thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var fileDownloadListener: FileDownloadListener? = null

    private val liveDataBuffer = StringBuilder()

    /**
     * Name reported back in onFileDownloadComplete; set by requestFileDownload and cleared by the
     * reset paths.
     */
    private var downloadingFileName = ""

    /**
     * Holds the downloaded bytes; chunks reach it only through flushPendingFileDownloadChunks.
     */
    private val fileDownloadBuffer = ByteArrayOutputStream()

    /**
     * Received download chunks waiting to be appended in one batch; guarded by the object's
     * monitor.
     */
    private val pendingFileDownloadChunks = mutableListOf<ByteArray>()

    /**
     * Posted 100 ms after the latest chunk so that a slow tail of a download still reaches the
     * buffer and triggers a progress report.
     */
    private val fileDownloadFlushRunnable = Runnable {
        flushPendingFileDownloadChunks()
    }

    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * or indications on and watched for in onDescriptorWrite.
     */
    private val clientCharacteristicConfigUuid =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Monitor for chunkedWriteQueue and chunkedWriteInProgress, which are touched both by callers
     * and by the write callback thread.
     */
    private val writeLock = Any()

    /**
     * Time from connectGatt until the notify descriptor write must succeed; cleared on success, on
     * failure and on disconnect.
     */
    private const val CONNECTION_TIMEOUT_MS = 7_000L

    /**
     * Fires on the main looper if setup has not finished in time; it does nothing when no gatt is
     * set, and otherwise tears the link down and reports GATT_FAILURE.
     */
    private val connectionTimeoutRunnable = Runnable {
        gatt?.let { g ->
            Log.w("BluetoothInfo", "BLE connection timed out")

            try {
                g.disconnect()
            } catch (_: Exception) {
            }

            try {
                g.close()
            } catch (_: Exception) {
            }

            // Identity check so that a link created after this one is not cleared.
            if (gatt === g) {
                gatt = null
            }

            commandCharacteristic = null
            notifyCharacteristic = null

            listener?.onConnectionFailed(BluetoothGatt.GATT_FAILURE)
        }
    }

    fun getDeviceMessageListener(): DeviceMessageListener? = deviceMessageListener

    fun setDeviceMessageListener(deviceMessageListener: DeviceMessageListener?) {
        this.deviceMessageListener = deviceMessageListener
    }

    fun getLiveDataListener(): LiveDataListener? {
        return liveDataListener
    }

    fun setLiveDataListener(liveDataListener: LiveDataListener?) {
        this.liveDataListener = liveDataListener
    }

    /**
     * Exposed so callers can read or reset the cached config; storeConfig is the normal writer.
     */
    fun getLatestConfigJson(): String? = latestConfigJson
    fun setLatestConfigJson(latestConfigJson: String?) {
        this.latestConfigJson = latestConfigJson
    }

    /**
     * Setting this directly routes the next notifications into the config buffer without clearing
     * it, unlike requestConfig.
     */
    fun getAwaitingConfigResponse(): Boolean = awaitingConfigResponse
    fun setAwaitingConfigResponse(awaitingConfigResponse: Boolean) {
        this.awaitingConfigResponse = awaitingConfigResponse
    }

    fun getDeviceMode(): String? = deviceMode
    fun getDeviceFirmwareVersion(): Int? = deviceFirmwareVersion
    fun getDeviceLastCalibration(): String? = deviceLastCalibration
    fun getDeviceEffectiveLabel(): String? = deviceEffectiveLabel

    fun getCalProgressListener(): CalProgressListener? = calProgressListener
    fun setCalProgressListener(calProgressListener: CalProgressListener?) {
        this.calProgressListener = calProgressListener
    }

    /**
     * Null-safe comparison: with no config received yet, deviceMode is null and this returns
     * false.
     */
    fun isRqLogger(): Boolean = deviceMode.equals("RQLOGGER", ignoreCase = true)

    /**
     * Caches the raw JSON and pulls the device fields out of it, for example
     * {"device_label":"","device_id":"A1"} yields the label "A1" through the blank fallbacks, and
     * a missing "mode" yields "CFLUXMINI".
     */
    private fun storeConfig(configJson: String) {
        latestConfigJson = configJson
        try {
            val obj = org.json.JSONObject(configJson)
            deviceMode              = obj.optString("mode", "CFLUXMINI")
            // The has check keeps a missing key as null; optInt returns 0 for a value that is
            // present but not numeric.
            deviceFirmwareVersion   = if (obj.has("fw_version")) obj.optInt("fw_version") else null
            deviceLastCalibration   = obj.optString("last_cal", "").ifBlank { null }
            // A blank label falls back to device_id, and if that is blank too the result becomes
            // null.
            deviceEffectiveLabel    = obj.optString("device_label", "").ifBlank {
                obj.optString("device_id", "")
            }.ifBlank { null }
        } catch (_: org.json.JSONException) {
            // Only mode and firmware version are reset here; last calibration and label keep
            // whatever they held before.
            deviceMode = "CFLUXMINI"
            deviceFirmwareVersion = null
        }
    }
    fun getConfigListener(): ConfigListener? = configListener

    fun setConfigListener(configListener: ConfigListener?) {
        this.configListener = configListener
    }

    fun getGatt(): BluetoothGatt? = gatt

    fun getCurrentDevice(): BluetoothDevice? = currentDevice

    fun getCurrentDeviceInfo(): DiscoveredDevice? = currentDeviceInfo

    fun setCurrentDeviceInfo(currentDeviceInfo: DiscoveredDevice?) {
        this.currentDeviceInfo = currentDeviceInfo
    }

    fun getListener(): Listener? = listener

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getAwaitingFileListResponse(): Boolean = awaitingFileListResponse

    fun setAwaitingFileListResponse(awaitingFileListResponse: Boolean) {
        this.awaitingFileListResponse = awaitingFileListResponse
    }

    fun getFileListListener(): FileListListener? = fileListListener

    fun setFileListListener(fileListListener: FileListListener?) {
        this.fileListListener = fileListListener
    }

    fun getAwaitingFileDownloadResponse(): Boolean = awaitingFileDownloadResponse

    fun setAwaitingFileDownloadResponse(awaitingFileDownloadResponse: Boolean) {
        this.awaitingFileDownloadResponse = awaitingFileDownloadResponse
    }

    fun getFileDownloadListener(): FileDownloadListener? = fileDownloadListener

    fun setFileDownloadListener(fileDownloadListener: FileDownloadListener?) {
        this.fileDownloadListener = fileDownloadListener
    }

    /**
     * Replaces any current link with a new one to the given device and reports the outcome through
     * Listener; the result arrives asynchronously through the GATT callback below.
     */
    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice, deviceInfo: DiscoveredDevice) {
        // Tears down the old link and its timeout first, so two links never run under the same
        // state.
        disconnect()
        clearConnectionTimeout()

        if (!hasBluetoothConnectPermission(context)) {
            listener?.onConnectionFailed(BluetoothGatt.GATT_FAILURE)
            return
        }

        // Device info and the config-derived fields are reset before connecting, so getters return
        // null until a new config is read.
        currentDevice = device
        currentDeviceInfo = deviceInfo
        deviceMode            = null
        deviceFirmwareVersion = null
        deviceLastCalibration = null
        deviceEffectiveLabel  = null
        latestConfigJson      = null

        try {
            // autoConnect is false, so this is a direct connection attempt that the timeout below
            // bounds.
            gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {

                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    // Any non-success status is treated as a setup failure, including on a
                    // disconnect event, so the listener then gets onConnectionFailed rather than
                    // onDisconnected.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        closeFailedConnection(g, status)
                        return
                    }

                    // Connecting only starts service discovery; the connection is reported as
                    // established later, from onDescriptorWrite.
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            val started = try {
                                g.discoverServices()
                            } catch (_: Exception) {
                                false
                            }

                            if (!started) {
                                closeFailedConnection(g, BluetoothGatt.GATT_FAILURE)
                            }
                        }

                        // Reached after disconnect() or a drop by the peer; the gatt is closed
                        // here, so disconnect() itself does not close it on the normal path.
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            clearConnectionTimeout()

                            try {
                                g.close()
                            } catch (_: Exception) {
                            }

                            // When connect() has already replaced the link, this is an older gatt
                            // and no onDisconnected is sent for it.
                            if (gatt == g) {
                                gatt = null
                                listener?.onDisconnected()
                            }
                        }
                    }
                }

                // Picks the characteristic pair for the command protocol and then switches on
                // notifications; the chosen pair decides every later write and notification.
                @Suppress("DEPRECATION")
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        closeFailedConnection(g, status)
                        return
                    }

                    // Preference order: the first custom characteristic that can both write and
                    // notify is used for both roles; otherwise the first writable and first
                    // notifiable ones are used, which may belong to different services.
                    var customWriteChar: BluetoothGattCharacteristic? = null
                    var fallbackWriteChar: BluetoothGattCharacteristic? = null
                    var fallbackNotifyChar: BluetoothGattCharacteristic? = null

                    commandCharacteristic = null
                    notifyCharacteristic = null

                    for (service in g.services) {
                        val serviceUuid = service.uuid.toString().lowercase()
                        // Services in the 0x18xx range on the Bluetooth base UUID are SIG-assigned
                        // standard services, so their characteristics are logged but never chosen.
                        val isOfficialBleService = serviceUuid.startsWith("000018")

                        Log.d("BluetoothInfo", "SERVICE: $serviceUuid")

                        for (characteristic in service.characteristics) {
                            val props = characteristic.properties

                            val canWrite =
                                (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                        (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

                            val canNotify =
                                (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                        (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

                            Log.d(
                                "BluetoothInfo",
                                "CHAR: ${characteristic.uuid} props=$props canWrite=$canWrite canNotify=$canNotify"
                            )

                            // Skipped after logging so that standard characteristics still appear
                            // in the debug output.
                            if (isOfficialBleService) continue

                            // Each candidate keeps its first match; later characteristics never
                            // replace an earlier one.
                            if (canWrite && canNotify && customWriteChar == null) {
                                customWriteChar = characteristic
                            }

                            if (canWrite && fallbackWriteChar == null) {
                                fallbackWriteChar = characteristic
                            }

                            if (canNotify && fallbackNotifyChar == null) {
                                fallbackNotifyChar = characteristic
                            }
                        }
                    }

                    // Example: a service with A (write only) and B (notify only) and no combined
                    // characteristic gives command A and notify B.
                    if (customWriteChar != null) {
                        commandCharacteristic = customWriteChar
                        notifyCharacteristic = customWriteChar
                    } else {
                        commandCharacteristic = fallbackWriteChar
                        notifyCharacteristic = fallbackNotifyChar
                    }

                    Log.d(
                        "BluetoothInfo",
                        "FINAL COMMAND CHAR: service=${commandCharacteristic?.service?.uuid} char=${commandCharacteristic?.uuid}"
                    )

                    Log.d(
                        "BluetoothInfo",
                        "FINAL NOTIFY CHAR: service=${notifyCharacteristic?.service?.uuid} char=${notifyCharacteristic?.uuid}"
                    )

                    // Without both roles the protocol cannot work, so the link is closed and
                    // reported as failed.
                    if (commandCharacteristic == null || notifyCharacteristic == null) {
                        closeFailedConnection(g, BluetoothGatt.GATT_FAILURE)
                        return
                    }

                    // A true result only means the descriptor write was started; its outcome
                    // arrives in onDescriptorWrite.
                    val notifyEnabled = enableNotifications()
                    if (!notifyEnabled) {
                        closeFailedConnection(g, BluetoothGatt.GATT_FAILURE)
                    }
                }

                override fun onCharacteristicChanged(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray
                ) {
                    // The raw text is kept for buffering, since chunks may split words or JSON,
                    // while the trimmed text is used for markers and prefixes.
                    val text = value.toString(Charsets.UTF_8)
                    val trimmedText = text.trim()
                    Log.d("BluetoothInfo", "NOTIFY char=${characteristic.uuid} text=[$trimmedText]")

                    // Branch order matters: an awaited response takes every notification, even
                    // ones that start with "OK:" or "ERR:" or contain JSON, until its "<END>"
                    // arrives.
                    when {
                        // The download branch treats the notification as bytes, not text, so
                        // binary file content passes through unchanged except through the "<END>"
                        // and "ERR:" checks.
                        awaitingFileDownloadResponse -> {
                            val fileText = value.toString(Charsets.UTF_8).trim()

                            when {
                                // Cancels the delayed flush and flushes right away so the last
                                // chunks are in the buffer before it is copied out and reset.
                                fileText == "<END>" -> {
                                    awaitingFileDownloadResponse = false
                                    mainHandler.removeCallbacks(fileDownloadFlushRunnable)
                                    flushPendingFileDownloadChunks()
                                    val fileBytes = fileDownloadBuffer.toByteArray()
                                    fileDownloadBuffer.reset()
                                    fileDownloadListener?.onFileDownloadComplete(downloadingFileName, fileBytes)
                                }

                                // The ERR branch discards both pending and buffered bytes under
                                // the same monitor that queueFileDownloadChunk and the flush use.
                                fileText.startsWith("ERR:") -> {
                                    awaitingFileDownloadResponse = false
                                    mainHandler.removeCallbacks(fileDownloadFlushRunnable)
                                    synchronized(this@BleConnectionManager) { pendingFileDownloadChunks.clear() }
                                    fileDownloadBuffer.reset()
                                    fileDownloadListener?.onFileDownloadFailed(fileText)
                                }

                                else -> {
                                    queueFileDownloadChunk(value)
                                }
                            }
                        }
                        // Each notification is appended as is; the joined text is read as
                        // newline-separated "name|size" lines once "<END>" arrives.
                        awaitingFileListResponse -> {
                            if (trimmedText == "<END>") {
                                awaitingFileListResponse = false

                                val rawList = fileListBuffer.toString().trim()
                                fileListBuffer.clear()

                                Log.d("BluetoothInfo", "FILE LIST RAW=[$rawList]")

                                // A blank buffer is a failure, while the literal reply "EMPTY" is
                                // a valid list with no files.
                                if (rawList.isBlank()) {
                                    fileListListener?.onFileListFailed("Empty file list")
                                } else if (rawList == "EMPTY") {
                                    fileListListener?.onFileListReceived(emptyList())
                                } else if (rawList.startsWith("ERR:")) {
                                    fileListListener?.onFileListFailed(rawList)
                                } else {
                                    // Example: "LOG1.CSV|2048\nbad\nf|x" gives LOG1.CSV with 2048
                                    // and f with size 0; "bad" has no separator and is dropped.
                                    val files = rawList
                                        .split("\n")
                                        .mapNotNull { line ->
                                            val parts = line.trim().split("|")
                                            if (parts.size == 2) {
                                                DeviceFile(
                                                    parts[0].trim(),
                                                    parts[1].trim().toLongOrNull() ?: 0L
                                                )
                                            } else {
                                                null
                                            }
                                        }

                                    fileListListener?.onFileListReceived(files)
                                }
                            } else {
                                fileListBuffer.append(text)
                                Log.d("BluetoothInfo", "FILE LIST BUFFER=[$fileListBuffer]")
                            }
                        }
                        awaitingConfigResponse -> {
                            if (trimmedText == "<END>") {
                                awaitingConfigResponse = false

                                val rawConfig = configBuffer.toString().trim()
                                configBuffer.clear()

                                // The device reply may carry text around the JSON; only the outer
                                // braces and what lies between them are kept, and only if that
                                // parses.
                                val configJson = extractJsonObject(rawConfig)

                                if (configJson == null) {
                                    configListener?.onConfigFailed("Invalid config response")
                                } else {
                                    storeConfig(configJson)
                                    Log.d("BluetoothInfo", "CONFIG STORED=[$configJson] mode=$deviceMode")
                                    configListener?.onConfigReceived(configJson)
                                }
                            } else {
                                configBuffer.append(text)
                                Log.d("BluetoothInfo", "CONFIG BUFFER NOW=[$configBuffer]")
                            }
                        }
                        // Example: "CAL_PROG:412:15" gives co2 412 and spread 15; "CAL_PROG:412"
                        // is ignored because the spread is missing.
                        trimmedText.startsWith("CAL_PROG:") -> {
                            val parts = trimmedText.removePrefix("CAL_PROG:").split(":")
                            val co2Ppm    = parts.getOrNull(0)?.toIntOrNull()
                            val spreadPpm = parts.getOrNull(1)?.toIntOrNull()
                            if (co2Ppm != null && spreadPpm != null) {
                                calProgressListener?.onCalProgress(co2Ppm, spreadPpm)
                            }
                        }
                        // Checked after the awaited-response branches, so command acknowledgements
                        // reach the device message listener only when no response is pending.
                        trimmedText.startsWith("OK:") || trimmedText.startsWith("ERR:") -> {
                            deviceMessageListener?.onDeviceMessage(trimmedText)
                        }
                        // Returns true both for a complete live-data JSON and while a partial one
                        // is still being buffered, so fragments are not logged as unhandled.
                        handleLiveDataChunk(text) -> {
                            // buffered / parsed live JSON
                        }
                        else -> {
                            Log.d("BluetoothInfo", "UNHANDLED NOTIFY=[$trimmedText]")
                        }
                    }
                }

                // Android 12 and older call only this form, with the value on the characteristic.
                @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
                override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                    onCharacteristicChanged(g, characteristic, characteristic.value)
                }


                // Only a write to the configuration descriptor completes setup: success cancels
                // the timeout and reports connected, any other status closes the link.
                override fun onDescriptorWrite(
                    g: BluetoothGatt,
                    descriptor: BluetoothGattDescriptor,
                    status: Int
                ) {
                    if (descriptor.uuid == clientCharacteristicConfigUuid) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            clearConnectionTimeout()
                            listener?.onConnected()
                        } else {
                            closeFailedConnection(g, status)
                        }
                    }
                }

                override fun onCharacteristicRead(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                    status: Int
                ) {
                }

                override fun onDescriptorRead(
                    g: BluetoothGatt,
                    descriptor: BluetoothGattDescriptor,
                    status: Int,
                    value: ByteArray
                ) {
                }

                // Drives the chunked sender: each successful write callback sends the next queued
                // chunk, and the callback after the last chunk finds the queue empty and ends the
                // transfer.
                override fun onCharacteristicWrite(
                    g: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    // A failed write drops the rest of the chunk queue and frees the writer, so a
                    // later command can start.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        synchronized(writeLock) {
                            chunkedWriteQueue.clear()
                            chunkedWriteInProgress = false
                        }
                        deviceMessageListener?.onDeviceMessage("ERR: Write failed ($status)")
                        return
                    }

                    // For a single sendCommand write chunkedWriteInProgress is false, and nothing
                    // more is sent here.
                    synchronized(writeLock) {
                        if (chunkedWriteInProgress) {
                            writeNextChunkLocked()
                        }
                    }
                }
            })
        } catch (_: SecurityException) {
            listener?.onConnectionFailed(BluetoothGatt.GATT_FAILURE)
            gatt = null
            return
        }

        // The timeout is armed only when connectGatt returned a gatt.
        if (gatt != null) {
            startConnectionTimeout()
        }
    }

    /**
     * Asks the stack to drop the link; normal cleanup happens in the disconnected callback. Only
     * when the call throws is the gatt closed and reported here.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        clearConnectionTimeout()
        try {
            gatt?.disconnect()
        } catch (_: SecurityException) {
            try {
                gatt?.close()
            } catch (_: Exception) {
            }
            gatt = null
            listener?.onDisconnected()
        } catch (_: Exception) {
            try {
                gatt?.close()
            } catch (_: Exception) {
            }
            gatt = null
            listener?.onDisconnected()
        }
    }

    /**
     * Clears the listener only when it is the same instance, so a screen leaving does not remove a
     * listener that another screen has since set.
     */
    fun clearListener(listenerToClear: Listener) {
        if (listener === listenerToClear) {
            listener = null
        }
    }

    /**
     * Removing first means only one timeout is ever pending.
     */
    private fun startConnectionTimeout() {
        mainHandler.removeCallbacks(connectionTimeoutRunnable)
        mainHandler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS)
    }

    private fun clearConnectionTimeout() {
        mainHandler.removeCallbacks(connectionTimeoutRunnable)
    }

    /**
     * A link whose setup failed is closed before the failure is reported, so no half-open gatt
     * stays set and isReady turns false.
     */
    @SuppressLint("MissingPermission")
    private fun closeFailedConnection(g: BluetoothGatt, status: Int) {
        // Cancels the timeout first so it cannot fire a second failure for the same link.
        clearConnectionTimeout()
        try {
            g.close()
        } catch (_: Exception) {
        }
        if (gatt === g) gatt = null
        listener?.onConnectionFailed(status)
    }

    /**
     * Before Android 12 (API 31) there is no runtime BLUETOOTH_CONNECT permission, so the check
     * passes.
     */
    private fun hasBluetoothConnectPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * True while any response is awaited or a chunked write is running; the write flag is read
     * under writeLock.
     */
    fun isBusy(): Boolean {
        return awaitingConfigResponse ||
                awaitingFileListResponse ||
                awaitingFileDownloadResponse ||
                synchronized(writeLock) { chunkedWriteInProgress }
    }

    /**
     * Ready means a link exists and a command characteristic was chosen; notifications may still
     * be switching on.
     */
    fun isReady(): Boolean {
        return gatt != null && commandCharacteristic != null
    }

    /**
     * Drops all awaited-response state, buffers and the pending download flush, so that later
     * notifications fall through to the prefix and live-data branches.
     */
    fun clearTransientResponseState() {
        awaitingConfigResponse = false
        configBuffer.clear()

        awaitingFileListResponse = false
        fileListBuffer.clear()

        awaitingFileDownloadResponse = false
        downloadingFileName = ""
        fileDownloadBuffer.reset()
        pendingFileDownloadChunks.clear()
        mainHandler.removeCallbacks(fileDownloadFlushRunnable)

        liveDataBuffer.clear()
    }

    /**
     * Switches on delivery in two steps: setCharacteristicNotification enables it in the local
     * stack, and the descriptor write asks the peripheral to send. Returns true only if both calls
     * were accepted.
     */
    @SuppressLint("MissingPermission")
    private fun enableNotifications(): Boolean {
        val g = gatt ?: return false
        val char = notifyCharacteristic ?: return false

        val localSet = try {
            g.setCharacteristicNotification(char, true)
        } catch (_: SecurityException) {
            false
        }

        Log.d("BluetoothInfo", "setCharacteristicNotification(${char.uuid}) = $localSet")

        // Without the configuration descriptor the peripheral cannot be told to notify, so setup
        // fails.
        val descriptor = char.getDescriptor(clientCharacteristicConfigUuid)
        if (descriptor == null) {
            Log.d("BluetoothInfo", "No descriptor found for ${char.uuid}")
            return false
        }

        // Notify is preferred when both are offered; indicate is used only when notify is absent.
        val value = when {
            (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ->
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ->
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE

            else -> return false
        }

        // The deprecated descriptor value and write calls are used on every API level.
        @Suppress("DEPRECATION")
        descriptor.value = value

        val writeOk = try {
            @Suppress("DEPRECATION")
            g.writeDescriptor(descriptor)
        } catch (_: SecurityException) {
            false
        }

        Log.d("BluetoothInfo", "writeDescriptor(${descriptor.uuid}) = $writeOk")

        // A failed local enable still lets the descriptor write run, but the result is false and
        // the caller closes the link.
        return localSet && writeOk
    }

    /**
     * Sends one command as a single write; it returns without a message when there is no link or
     * characteristic, and reports an error while a chunked write is running or if the write cannot
     * start.
     */
    @SuppressLint("MissingPermission")
    fun sendCommand(command: String) {
        val g = gatt ?: return
        val char = commandCharacteristic ?: return
        val value = command.toByteArray(Charsets.UTF_8)

        // Only the flag check holds the lock; the write itself runs outside it.
        synchronized(writeLock) {
            if (chunkedWriteInProgress) {
                deviceMessageListener?.onDeviceMessage("ERR: Write in progress")
                return
            }
        }

        // A true result means the write was queued by the stack, not that the device received it.
        val ok = writeCharacteristicPayload(g, char, value)
        if (!ok) {
            deviceMessageListener?.onDeviceMessage("ERR: Write failed to start")
            return
        }

        Log.d(
            "BluetoothInfo",
            "Sent command [$command] to service=${char.service?.uuid} char=${char.uuid}"
        )
    }

    /**
     * Writes one payload and returns whether the stack accepted it.
     */
    @SuppressLint("MissingPermission")
    private fun writeCharacteristicPayload(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        payload: ByteArray
    ): Boolean {
        // Acknowledged writes are used when the characteristic supports them; otherwise writes go
        // without response.
        val writeType =
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the call returns a status code. Older releases take the value and
                // write type from the characteristic object itself.
                g.writeCharacteristic(characteristic, payload, writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = writeType
                @Suppress("DEPRECATION")
                characteristic.value = payload
                @Suppress("DEPRECATION")
                g.writeCharacteristic(characteristic)
            }
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Returns "unknown" until a command characteristic has been chosen.
     */
    fun getCommandServiceUuid(): String {
        return commandCharacteristic?.service?.uuid?.toString() ?: "unknown"
    }

    fun getCommandCharacteristicUuid(): String {
        return commandCharacteristic?.uuid?.toString() ?: "unknown"
    }

    /**
     * Clears the cached config and the buffer and sets the awaiting flag before sending, so the
     * first reply chunk is captured; the command text, "<END>" marker included, goes out in one
     * write.
     */
    fun requestConfig(command: String = "GET_CONFIG<END>") {
        awaitingConfigResponse = true
        latestConfigJson       = null
        configBuffer.clear()
        sendCommand(command)
    }

    /**
     * Example: "OK {"a":1} x" gives {"a":1}; text with no '{' or with '}' before '{' gives null,
     * as does a span that fails to parse.
     */
    private fun extractJsonObject(raw: String): String? {
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')

        // end <= start also rejects a lone '{' with no '}' after it.
        if (start < 0 || end <= start) return null

        val json = raw.substring(start, end + 1).trim()

        return try {
            JSONObject(json)
            json
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Routes a notification through the same download, file-list and config states as the live
     * callback, but compares the untrimmed text with "<END>" and has no calibration,
     * device-message or live-data branches.
     */
    private fun handleNotify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val text = value.toString(Charsets.UTF_8)
        Log.d("BluetoothInfo", "NOTIFY char=${characteristic.uuid} text=[$text]")

        when {
            awaitingFileDownloadResponse -> {
                val fileText = value.toString(Charsets.UTF_8)

                when {
                    fileText == "<END>" -> {
                        awaitingFileDownloadResponse = false
                        mainHandler.removeCallbacks(fileDownloadFlushRunnable)
                        flushPendingFileDownloadChunks()
                        val fileBytes = fileDownloadBuffer.toByteArray()
                        fileDownloadBuffer.reset()
                        fileDownloadListener?.onFileDownloadComplete(downloadingFileName, fileBytes)
                    }

                    fileText.startsWith("ERR:") -> {
                        awaitingFileDownloadResponse = false
                        mainHandler.removeCallbacks(fileDownloadFlushRunnable)
                        pendingFileDownloadChunks.clear()
                        fileDownloadBuffer.reset()
                        fileDownloadListener?.onFileDownloadFailed(fileText)
                    }

                    else -> {
                        queueFileDownloadChunk(value)
                    }
                }
            }
            awaitingFileListResponse -> {
                if (text == "<END>") {
                    val rawList = fileListBuffer.toString().trim()
                    awaitingFileListResponse = false
                    fileListBuffer.clear()

                    Log.d("BluetoothInfo", "FILE LIST RAW=[$rawList]")

                    if (rawList.isBlank()) {
                        fileListListener?.onFileListFailed("Empty file list")
                    } else if (rawList == "EMPTY") {
                        fileListListener?.onFileListReceived(emptyList())
                    } else if (rawList.startsWith("ERR:")) {
                        fileListListener?.onFileListFailed(rawList)
                    } else {
                        val files = rawList
                            .split("\n")
                            .mapNotNull { line ->
                                val parts = line.trim().split("|")
                                if (parts.size == 2) {
                                    DeviceFile(
                                        parts[0].trim(),
                                        parts[1].trim().toLongOrNull() ?: 0L
                                    )
                                } else {
                                    null
                                }
                            }

                        Log.d("BluetoothInfo", "FILE LIST PARSED=$files")
                        fileListListener?.onFileListReceived(files)
                    }
                } else {
                    fileListBuffer.append(text)
                    Log.d("BluetoothInfo", "FILE LIST BUFFER=[$fileListBuffer]")
                }
            }
            awaitingConfigResponse -> {
                if (text == "<END>") {
                    val rawConfig = configBuffer.toString().trim()
                    awaitingConfigResponse = false
                    configBuffer.clear()

                    val configJson = extractJsonObject(rawConfig)

                    if (configJson == null) {
                        configListener?.onConfigFailed("Invalid config response")
                    } else {
                        storeConfig(configJson)
                        Log.d("BluetoothInfo", "CONFIG STORED=[$configJson] mode=$deviceMode")
                        configListener?.onConfigReceived(configJson)
                    }
                } else {
                    configBuffer.append(text)
                    Log.d("BluetoothInfo", "CONFIG BUFFER NOW=[$configBuffer]")
                }
            }
        }
    }

    /**
     * Reassembles live-data JSON that may be split across notifications. Text without '{' and with
     * nothing buffered is tried directly; otherwise it is buffered until the first '{' and last
     * '}' frame an object.
     */
    private fun handleLiveDataChunk(message: String): Boolean {
        // Such text holds no object, so the direct try returns false and the caller logs it as
        // unhandled.
        if (liveDataBuffer.isEmpty() && !message.contains("{")) {
            return dispatchLiveDataIfPresent(message)
        }

        liveDataBuffer.append(message)

        val bufferedText = liveDataBuffer.toString()
        val start = bufferedText.indexOf('{')
        val end = bufferedText.lastIndexOf('}')

        // Example: "{"CO2":41" is buffered and returns true; the next "5,"TEMP":22,"RH":40}"
        // completes the object, which is dispatched and the buffer cleared.
        if (start >= 0 && end > start) {
            val candidate = bufferedText.substring(start, end + 1)
            liveDataBuffer.clear()
            return dispatchLiveDataIfPresent(candidate)
        }

        // Above 1024 buffered characters without a complete object the buffer is dropped and false
        // returned, so it cannot keep growing.
        if (liveDataBuffer.length > 1024) {
            liveDataBuffer.clear()
            return false
        }

        // Still waiting for the closing brace, so the chunk counts as handled.
        return true
    }

    /**
     * Returns true for any object with CO2, TEMP and RH keys, even when no live-data listener is
     * set; parse errors give false.
     */
    private fun dispatchLiveDataIfPresent(message: String): Boolean {
        return try {
            val start = message.indexOf('{')
            val end = message.lastIndexOf('}')
            if (start == -1 || end <= start) return false

            val json = JSONObject(message.substring(start, end + 1))
            // Other JSON, such as a config object outside an awaited request, is rejected here and
            // so is logged as unhandled.
            if (!json.has("CO2") || !json.has("TEMP") || !json.has("RH")) return false

            // Example: {"CO2":415,"TEMP":22.5,"RH":40} gives "415", "22.50", "40", "--", "--".
            liveDataListener?.onLiveDataReceived(
                co2 = json.optInt("CO2", 0).toString(),
                temp = formatFloatValue(json.optDouble("TEMP", 0.0)),
                rh = formatFloatValue(json.optDouble("RH", 0.0)),
                pressure = formatOptionalFloatValue(json, "bmp_pressure"),
                batVolt = formatOptionalFloatValue(json, "BATVOLT")
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Whole values lose the decimals and others get two: 23.0 gives "23", 23.456 gives "23.46".
     * Locale.US keeps '.' as the separator.
     */
    private fun formatFloatValue(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", value)
        }
    }

    /**
     * "--" marks a missing or JSON-null key; a value that is present but not numeric becomes "0"
     * through the optDouble default.
     */
    private fun formatOptionalFloatValue(json: JSONObject, key: String): String {
        return if (json.has(key) && !json.isNull(key)) {
            formatFloatValue(json.optDouble(key, 0.0))
        } else {
            "--"
        }
    }

    /**
     * Splits the UTF-8 bytes into chunkSize pieces and adds an "<END>" chunk; only the first write
     * starts here and onCharacteristicWrite sends the rest. Example: 45 bytes at 20 give chunks of
     * 20, 20 and 5, then "<END>", four writes in all.
     */
    fun sendChunkedCommandJson(json: String, chunkSize: Int = 20) {
        val bytes = json.toByteArray(Charsets.UTF_8)

        synchronized(writeLock) {
            if (chunkedWriteInProgress) {
                deviceMessageListener?.onDeviceMessage("ERR: Write in progress")
                return
            }

            // Clears leftovers from an earlier transfer that ended without draining.
            chunkedWriteQueue.clear()

            var index = 0
            while (index < bytes.size) {
                val end = minOf(index + chunkSize, bytes.size)
                chunkedWriteQueue.add(bytes.copyOfRange(index, end))
                index = end
            }

            // An empty json still sends the "<END>" chunk on its own.
            chunkedWriteQueue.add("<END>".toByteArray(Charsets.UTF_8))
            chunkedWriteInProgress = true

            // Called with writeLock held, as writeNextChunkLocked requires.
            if (!writeNextChunkLocked()) {
                deviceMessageListener?.onDeviceMessage("ERR: Write failed to start")
            }
        }
    }

    /**
     * Must be called with writeLock held. Sends the head of the queue and returns false, clearing
     * the transfer, when the link, the characteristic or the write start is missing.
     */
    @SuppressLint("MissingPermission")
    private fun writeNextChunkLocked(): Boolean {
        val g = gatt ?: run {
            chunkedWriteQueue.clear()
            chunkedWriteInProgress = false
            return false
        }

        val char = commandCharacteristic ?: run {
            chunkedWriteQueue.clear()
            chunkedWriteInProgress = false
            return false
        }

        // An empty queue means the callback for the last chunk has arrived, so the transfer ends
        // here with success.
        val nextChunk = chunkedWriteQueue.poll()
        if (nextChunk == null) {
            chunkedWriteInProgress = false
            Log.d("BluetoothInfo", "Finished sending chunked command")
            return true
        }

        val ok = writeCharacteristicPayload(g, char, nextChunk)
        if (!ok) {
            chunkedWriteQueue.clear()
            chunkedWriteInProgress = false
            return false
        }

        Log.d("BluetoothInfo", "Sent chunk=[${nextChunk.toString(Charsets.UTF_8)}]")
        return true
    }

    /**
     * Cancels any download in progress and any config wait before asking for the list, so the
     * reply is read only as a file list.
     */
    fun requestFileList() {
        awaitingFileDownloadResponse = false
        downloadingFileName = ""
        fileDownloadBuffer.reset()
        pendingFileDownloadChunks.clear()
        mainHandler.removeCallbacks(fileDownloadFlushRunnable)

        awaitingConfigResponse = false
        configBuffer.clear()

        awaitingFileListResponse = true
        fileListBuffer.clear()
        sendCommand("LIST_FILES")
    }

    /**
     * Clears the file-list and config waits and readies an empty download buffer before sending,
     * so the first data chunk is captured.
     */
    fun requestFileDownload(fileName: String) {
        awaitingFileListResponse = false
        fileListBuffer.clear()

        awaitingConfigResponse = false
        configBuffer.clear()

        awaitingFileDownloadResponse = true
        downloadingFileName = fileName
        fileDownloadBuffer.reset()
        pendingFileDownloadChunks.clear()
        mainHandler.removeCallbacks(fileDownloadFlushRunnable)

        sendCommand("DOWNLOAD_FILE:$fileName")
        // The started callback fires after sendCommand returns, whether or not the write was
        // accepted.
        fileDownloadListener?.onFileDownloadStarted(fileName)
    }

    /**
     * Chunks come from the notify callback's thread and the timed flush runs on the main looper,
     * so queueing and flushing hold the manager's lock.
     */
    @Synchronized
    private fun queueFileDownloadChunk(value: ByteArray) {
        // Stores a copy, so the buffered bytes do not depend on the caller's array.
        pendingFileDownloadChunks.add(value.copyOf())

        // Flushes at once every 32 chunks; otherwise it waits for a 100 ms gap. Example: 40 quick
        // chunks flush at 32, and the other 8 flush 100 ms after the last one.
        if (pendingFileDownloadChunks.size >= 32) {
            mainHandler.removeCallbacks(fileDownloadFlushRunnable)
            flushPendingFileDownloadChunks()
            return
        }

        mainHandler.removeCallbacks(fileDownloadFlushRunnable)
        mainHandler.postDelayed(fileDownloadFlushRunnable, 100L)
    }

    /**
     * Moves all pending chunks into the download buffer in arrival order and reports the running
     * total; with nothing pending it reports nothing.
     */
    @Synchronized
    private fun flushPendingFileDownloadChunks() {
        if (pendingFileDownloadChunks.isEmpty()) return

        pendingFileDownloadChunks.forEach { chunk ->
            fileDownloadBuffer.write(chunk)
        }
        pendingFileDownloadChunks.clear()
        // Runs on whichever thread flushed: the main looper for the timed flush, the notify thread
        // for the batch and "<END>" flushes.
        fileDownloadListener?.onFileDownloadProgress(fileDownloadBuffer.size())
    }
}

// Stand-in for the CO2-flux logger (a device, not rebuilt): a simulated BLE peripheral wired into
// Robolectric's Bluetooth shadows. It is found by an LE scan under its name, answers connectGatt with
// one service holding one WRITE|NOTIFY characteristic and its 0x2902 descriptor, reads each command the
// app writes and answers by notification, from its own state, in the device's plain-text protocol.
package com.example.bluetoothinfo

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Plays the logger's side of a BLE link inside Robolectric. install registers an advertisement and
 * a connection interceptor. accept puts Link in place of the app's GATT callback, so each
 * successful write reaches receive. receive answers from this object's own fields and config JSON.
 * Its replies are notifications posted on the main looper, so a test sees them only after idling
 * that looper.
 */
class FakeLogger(
    val address: String = "24:6F:28:1A:2B:3C",
    val name: String = "HSI-Logger",
    mode: String = "CFLUXMINI",
    fwVersion: Int = 6,
    /** False gives a logger whose characteristic can be written but never notifies. */
    notifies: Boolean = true,
) {
    class StoredFile(val data: ByteArray, val listedSize: Int = data.size)

    val config = JSONObject()
        .put("device_id", "HSI-0042")
        .put("device_label", "Field logger")
        .put("mode", mode)
        .put("fw_version", fwVersion)
        .put("last_cal", "2026-10-01")
        .put("sample_frequency", 30)
        .put("wifi_ap", "FieldNet")
        .put("wifi_pw", "secret")
        .put("wifi_enabled", true)
        .put("fan_during_sampling", false)
        .put("sleep_enabled", true)
        .put("closed_state_sample_count", 12)
        .put("open_state_sample_count", 6)
        .put("fan_prerun", 10)
        .put("sleep_duration", 20)
    val files = linkedMapOf<String, StoredFile>()
    var co2 = 415
    var temp = 21.5
    var rh = 40.25
    var pressure = 1013.2
    var batVolt = 3.9
    var lidOpen = false
    var fanOn = false
    /** The firmware DO_UPDATE installs; null when there is none. */
    var availableFirmware: Int? = null
    /** When true the link is refused with GATT error 133. */
    var refuseConnections = false
    /** When true it notifies as Android 12 and older deliver it: the value set on the characteristic. */
    var olderAndroidNotifications = false
    val commands = mutableListOf<String>()

    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY
    )
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or (if (notifies) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0),
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var configUpload: ByteArrayOutputStream? = null
    private val selfCalSteps = mutableListOf<Runnable>()
    lateinit var device: BluetoothDevice
        private set

    init {
        characteristic.addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        )
        service.addCharacteristic(characteristic)
    }

    /** Turns the phone's Bluetooth on and puts the logger in range of its LE scans. */
    fun install(app: Application): FakeLogger {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        val nameBytes = name.toByteArray()
        val advert = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, 0x1, 1, 0, ScanResult.SID_NOT_PRESENT, -59, -62, 0,
                ScanRecord.parseFromBytes(advert), SystemClock.elapsedRealtimeNanos())
        )
        shadowOf(device).setGattConnectionInterceptor { g -> main.post { accept(g) } }
        return this
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        if (refuseConnections) {
            shadow.gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        gatt = g
        appCallback = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(Link(shadow.gattCallback))
        shadow.notifyConnection(address)
    }

    /** Sits between the shadow and the app's callback to read each write the app makes. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        /**
         * Link passes on only these four callbacks. Any other event the shadow delivers to this
         * object, such as onMtuChanged or onCharacteristicRead, falls to BluetoothGattCallback's
         * empty defaults and never reaches the app's callback. On a phone, the app's own callback
         * receives every event.
         */
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) receive(c.value)
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun notify(bytes: ByteArray, delayMs: Long = 0) {
        val g = gatt ?: return
        main.postDelayed({
            if (olderAndroidNotifications) {
                @Suppress("DEPRECATION")
                characteristic.value = bytes
                @Suppress("DEPRECATION")
                appCallback?.onCharacteristicChanged(g, characteristic)
            } else {
                appCallback?.onCharacteristicChanged(g, characteristic, bytes)
            }
        }, delayMs)
    }

    private fun reply(text: String) = notify(text.toByteArray())

    /** Long replies go out as 20-byte notifications, the payload of a default-MTU link. */
    private fun stream(bytes: ByteArray, end: Boolean) {
        bytes.toList().chunked(20).forEach { notify(it.toByteArray()) }
        if (end) reply("<END>")
    }

    private fun receive(bytes: ByteArray) {
        val text = bytes.toString(Charsets.UTF_8)
        val upload = configUpload
        if (upload != null || text.startsWith("{")) {
            if (text != "<END>") {
                (upload ?: ByteArrayOutputStream().also { configUpload = it }).write(bytes)
                return
            }
            configUpload = null
            storeConfig(upload!!.toString(Charsets.UTF_8.name()))
            return
        }
        val command = text.removeSuffix("<END>").trim()
        commands += command
        val argument = command.substringAfter(":", "")
        when (command.substringBefore(":")) {
            "GET_CONFIG" -> stream(config.toString().toByteArray(), end = true)
            "GET_DATA" -> stream(
                JSONObject().put("CO2", co2).put("TEMP", temp).put("RH", rh)
                    .put("bmp_pressure", pressure).put("BATVOLT", batVolt).toString().toByteArray(),
                end = false,
            )
            "OPEN_LID", "CLOSE_LID" -> if (isRqLogger()) reply("ERR:WRONG_MODE") else {
                lidOpen = command == "OPEN_LID"
                reply(if (lidOpen) "OK:LID_OPEN" else "OK:LID_CLOSED")
            }
            "FAN_ON", "FAN_OFF" -> if (!isRqLogger()) reply("ERR:WRONG_MODE") else {
                fanOn = command == "FAN_ON"
                reply(if (fanOn) "OK:FAN_ON" else "OK:FAN_OFF")
            }
            "TEST_WIFI" -> reply(if (hasWifi()) "OK:WIFI_CONNECTED" else "ERR:NO_WIFI")
            "CALIBRATE" -> calibrate(argument, minFirmware = 5) {
                calibrated(it)
                reply("OK:CAL:$it")
            }
            "SELF_CAL" -> calibrate(argument, minFirmware = 6) { ppm -> selfCalibrate(ppm) }
            "SELF_CAL_STOP" -> if (selfCalSteps.isEmpty()) reply("ERR:NO_SELFCAL") else {
                selfCalSteps.forEach { main.removeCallbacks(it) }
                selfCalSteps.clear()
                reply("OK:SELFCAL_STOPPED")
            }
            "DO_UPDATE" -> {
                val target = availableFirmware
                when {
                    !hasWifi() -> reply("ERR:NO_WIFI")
                    batVolt < 3.5 -> reply("ERR:LOW_BATTERY")
                    target == null || target <= config.getInt("fw_version") -> reply("ERR:NO_UPDATE")
                    else -> {
                        config.put("fw_version", target)
                        reply("OK:UPDATE_STARTED")
                    }
                }
            }
            "LIST_FILES" -> stream(
                (if (files.isEmpty()) "EMPTY" else files.entries.joinToString("\n") { "${it.key}|${it.value.listedSize}" })
                    .toByteArray(),
                end = true,
            )
            "DOWNLOAD_FILE" -> files[argument]?.let { stream(it.data, end = true) } ?: reply("ERR:FILE_NOT_FOUND")
            else -> reply("ERR:UNKNOWN_CMD")
        }
    }

    private fun isRqLogger() = config.getString("mode") == "RQLOGGER"

    private fun hasWifi() = config.optBoolean("wifi_enabled") && config.optString("wifi_ap").isNotBlank()

    private fun calibrate(argument: String, minFirmware: Int, start: (Int) -> Unit) {
        val ppm = argument.toIntOrNull()
        when {
            config.getInt("fw_version") < minFirmware -> reply("ERR:UNKNOWN_CMD")
            ppm == null || ppm !in 380..2000 -> reply("ERR:CAL_BAD_PPM")
            else -> start(ppm)
        }
    }

    private fun calibrated(ppm: Int) {
        co2 = ppm
        config.put("last_cal", java.time.LocalDate.now().toString())
    }

    /** The chamber fills (spread -1), then the readings settle on the reference in one-second steps. */
    private fun selfCalibrate(ppm: Int) {
        reply("OK:SELFCAL_STARTED")
        val readings = listOf(co2 to -1, (ppm + 30) to 25, (ppm + 4) to 6, ppm to 2)
        readings.forEach { (level, spread) -> selfCalSteps += Runnable { reply("CAL_PROG:$level:$spread") } }
        selfCalSteps += Runnable {
            selfCalSteps.clear()
            calibrated(ppm)
            reply("OK:SELFCAL:$ppm")
        }
        selfCalSteps.forEachIndexed { i, step -> main.postDelayed(step, 1_000L * (i + 1)) }
    }

    /** A written config replaces the settings; mode, firmware and identity stay the device's own. */
    private fun storeConfig(json: String) {
        val written = try {
            JSONObject(json)
        } catch (_: Exception) {
            reply("ERR:BAD_CONFIG")
            return
        }
        written.keys().forEach { key ->
            if (key !in setOf("mode", "fw_version", "device_id", "last_cal")) config.put(key, written.get(key))
        }
        reply("OK:CONFIG_SAVED")
    }
}

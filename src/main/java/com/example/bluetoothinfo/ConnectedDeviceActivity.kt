/*
 * Shows a connected BLE device and lets the user control it from one screen. The activity
 * registers itself as the connection, config, message, live-data and calibration-progress listener
 * of BleConnectionManager. It renders the device info, polls live sensor data on a main-thread
 * Handler, and sends user commands whose replies arrive later through onDeviceMessage. The code
 * matches each reply to its request only through the flags waitingForUserResponse,
 * waitingForLiveDataResponse, fetchingDeviceMode and pendingCommand, so each callback reads them
 * to decide whether a message is a poll reply, a config for mode detection, a self-calibration
 * step or a command result. A background thread compares the device firmware with a version read
 * over HTTP and can offer an update.
 */
package com.example.bluetoothinfo

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.net.HttpURLConnection
import java.net.URL

class ConnectedDeviceActivity : AppCompatActivity(),
    BleConnectionManager.Listener,
    BleConnectionManager.ConfigListener,
    BleConnectionManager.DeviceMessageListener,
    BleConnectionManager.LiveDataListener,
    BleConnectionManager.CalProgressListener {

    /**
     * Records which button-started command is awaiting its reply, so the result formatters can
     * word the device's generic OK: or ERR: text for that command. onDeviceMessage consumes it
     * once per result.
     */
    private enum class PendingCommand {
        OPEN_LID,
        CLOSE_LID,
        FAN_ON,
        FAN_OFF,
        TEST_WIFI,
        DO_UPDATE,
        CALIBRATE,
        SELF_CAL
    }

    companion object {
        /**
         * Poll period. With the 4.5 s timeout set in requestLiveDataIfIdle, a missed reply frees
         * the flag just before the next tick: send at 0 s, timeout at 4.5 s, next send at 5 s.
         */
        private const val LIVE_DATA_INTERVAL_MS = 5_000L
        /**
         * Sent on each poll. Its reply either arrives as onLiveDataReceived or is a device message
         * that onDeviceMessage drops.
         */
        private const val LIVE_DATA_COMMAND = "GET_DATA"
        private const val SERVER_VERSION_URL = "http://updates.example/firmware/version.txt"
    }

    private lateinit var infoText: TextView
    private lateinit var liveCo2Text: TextView
    private lateinit var liveTempText: TextView
    private lateinit var liveRhText: TextView
    private lateinit var livePressureText: TextView
    private lateinit var liveBatVoltText: TextView
    private lateinit var editConfigButton: Button
    private lateinit var openLidButton: Button
    private lateinit var closeLidButton: Button
    private lateinit var fanOnButton: Button
    private lateinit var fanOffButton: Button
    private lateinit var testWifiButton: Button
    private lateinit var calibrateButton: Button
    private lateinit var downloadDataButton: Button
    private lateinit var disconnectButton: Button
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Set once by disconnectAndFinish, so repeated exits through the toolbar, back or the button
     * run only once, and so disconnect callbacks take their finish branch.
     */
    private var exitingToDeviceList = false
    /**
     * True while a GET_CONFIG is out for mode detection or refresh rather than for editing;
     * onConfigReceived and onConfigFailed branch on it.
     */
    private var fetchingDeviceMode = false
    /**
     * Limits the update prompt to one per activity instance, though the HTTP check itself can run
     * again on later config refreshes.
     */
    private var updatePromptShown = false
    /**
     * Result line of the last firmware check, printed by renderDeviceInfo; null until a check
     * completes.
     */
    private var updateCheckNote: String? = null
    /**
     * True while a user action awaits a device reply; it blocks live-data polling and makes
     * onDeviceMessage treat the next message as that action's result.
     */
    private var waitingForUserResponse = false
    /**
     * True from sending GET_DATA until its reply, the next unclaimed device message, or the 4.5 s
     * timeout.
     */
    private var waitingForLiveDataResponse = false
    private var pendingCommand: PendingCommand? = null
    /**
     * Non-null only while a self-calibration runs in the calibration dialog; Cancel/Stop compares
     * against it to choose between stopping on the device and a plain dismiss.
     */
    private var selfCalDialog: AlertDialog? = null
    private var selfCalStatusView: TextView? = null

    private val liveDataHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick: it tries a request and always posts itself again, so the chain runs
     * until liveDataPoll is removed from the handler.
     */
    private val liveDataPoll = object : Runnable {
        override fun run() {
            requestLiveDataIfIdle()
            liveDataHandler.postDelayed(this, LIVE_DATA_INTERVAL_MS)
        }
    }
    /**
     * Releases the live-data flag when no reply comes, so one lost reply does not block polling
     * for good.
     */
    private val liveDataTimeout = Runnable {
        waitingForLiveDataResponse = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected_device)
        BleConnectionManager.setDeviceMessageListener(this)
        BleConnectionManager.setLiveDataListener(this)
        BleConnectionManager.setCalProgressListener(this)

        val topBar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(topBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Toolbar up, system back and the Disconnect button each lead to disconnectAndFinish, so
        // leaving by any of them drops the connection.
        topBar.setNavigationOnClickListener { disconnectAndFinish() }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    disconnectAndFinish()
                }
            }
        )

        loadingDialog = LoadingDialog(this)
        infoText = findViewById(R.id.tvConnectedInfo)
        liveCo2Text = findViewById(R.id.tvLiveCo2)
        liveTempText = findViewById(R.id.tvLiveTemp)
        liveRhText = findViewById(R.id.tvLiveRh)
        livePressureText = findViewById(R.id.tvLivePressure)
        liveBatVoltText = findViewById(R.id.tvLiveBatVolt)
        editConfigButton = findViewById(R.id.btnEditConfig)
        openLidButton = findViewById(R.id.btnOpenLid)
        closeLidButton = findViewById(R.id.btnCloseLid)
        fanOnButton = findViewById(R.id.btnFanOn)
        fanOffButton = findViewById(R.id.btnFanOff)
        testWifiButton = findViewById(R.id.btnTestWifi)
        calibrateButton = findViewById(R.id.btnCalibrate)
        downloadDataButton = findViewById(R.id.btnDownloadData)
        disconnectButton = findViewById(R.id.btnDisconnect)

        BleConnectionManager.setListener(this)
        BleConnectionManager.setConfigListener(this)
        // Reset response state left over from an earlier screen or connection.
        BleConnectionManager.clearTransientResponseState()

        // Without a current device there is nothing to show, so the activity closes before polling
        // or any button is set up.
        val device = BleConnectionManager.getCurrentDeviceInfo()
        if (device == null) {
            finish()
            return
        }

        renderDeviceInfo(device)
        // If the mode is still null, this first call hides the lid and fan buttons until a config
        // reply or failure applies the mode again.
        applyDeviceMode()

        // Fetch deviceMode if not yet known
        if (BleConnectionManager.getDeviceMode() == null) {
            // The reply takes the fetchingDeviceMode branch of onConfigReceived, which re-applies
            // the mode, redraws the info and starts the firmware check.
            fetchingDeviceMode = true
            BleConnectionManager.requestConfig("GET_CONFIG")
        }

        startLiveDataPolling()

        editConfigButton.setOnClickListener {
            // Polling is stopped so the config reply is not swallowed as a live-data reply.
            // onResume restarts it when returning from the config screen, onConfigFailed when the
            // request fails.
            waitingForUserResponse = true
            waitingForLiveDataResponse = false
            liveDataHandler.removeCallbacks(liveDataPoll)
            liveDataHandler.removeCallbacks(liveDataTimeout)
            loadingDialog.show("Loading config...")
            BleConnectionManager.requestConfig("GET_CONFIG")
        }

        // Each command button follows one pattern: mark a user reply as pending so polling pauses,
        // remember the command for formatting, show the loading dialog, then send. The result
        // arrives in onDeviceMessage.
        openLidButton.setOnClickListener {
            waitingForUserResponse = true
            pendingCommand = PendingCommand.OPEN_LID
            loadingDialog.show("Opening lid...")
            BleConnectionManager.sendCommand("OPEN_LID")
        }

        closeLidButton.setOnClickListener {
            waitingForUserResponse = true
            pendingCommand = PendingCommand.CLOSE_LID
            loadingDialog.show("Closing lid...")
            BleConnectionManager.sendCommand("CLOSE_LID")
        }

        fanOnButton.setOnClickListener {
            waitingForUserResponse = true
            pendingCommand = PendingCommand.FAN_ON
            loadingDialog.show("Turning fan on...")
            BleConnectionManager.sendCommand("FAN_ON")
        }

        fanOffButton.setOnClickListener {
            waitingForUserResponse = true
            pendingCommand = PendingCommand.FAN_OFF
            loadingDialog.show("Turning fan off...")
            BleConnectionManager.sendCommand("FAN_OFF")
        }

        testWifiButton.setOnClickListener {
            waitingForUserResponse = true
            pendingCommand = PendingCommand.TEST_WIFI
            loadingDialog.show("Testing WiFi...\nThis may take several seconds.")
            BleConnectionManager.sendCommand("TEST_WIFI")
        }

        calibrateButton.setOnClickListener {
            showCalibrateDialog()
        }

        downloadDataButton.setOnClickListener {
            // Hides any lingering loading or result dialog before opening the file list; polling
            // stops in onPause.
            loadingDialog.hide()
            startActivity(Intent(this, DeviceFilesActivity::class.java))
        }

        disconnectButton.setOnClickListener { disconnectAndFinish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.hide()
        BleConnectionManager.clearListener(this)
        // Only clear listeners that still belong to this activity.
        if (BleConnectionManager.getConfigListener() === this) {
            BleConnectionManager.setConfigListener(null)
        }
        if (BleConnectionManager.getDeviceMessageListener() === this) {
            BleConnectionManager.setDeviceMessageListener(null)
        }
        if (BleConnectionManager.getLiveDataListener() === this) {
            BleConnectionManager.setLiveDataListener(null)
        }
        if (BleConnectionManager.getCalProgressListener() === this) {
            BleConnectionManager.setCalProgressListener(null)
        }
        // Drop the self-calibration dialog without stopping the calibration.
        selfCalDialog?.dismiss()
        selfCalDialog = null
        // Removing both runnables ends the poll chain, so the handler no longer runs code of this
        // destroyed activity.
        liveDataHandler.removeCallbacks(liveDataPoll)
        liveDataHandler.removeCallbacks(liveDataTimeout)
    }

    override fun onResume() {
        super.onResume()
        // Refresh the config when the device mode is already known
        if (BleConnectionManager.getDeviceMode() != null && !fetchingDeviceMode && BleConnectionManager.isReady()) {
            fetchingDeviceMode = true
            BleConnectionManager.requestConfig("GET_CONFIG")
        }
        // startLiveDataPolling clears any old chain first, so calling it here right after onCreate
        // does not start a second one.
        startLiveDataPolling()
    }

    override fun onPause() {
        super.onPause()
        // The result dialog stays when another screen only covers this one, and is hidden when
        // this activity is finishing.
        if (isFinishing) loadingDialog.hide()
        // Polling stops while the screen is not in the foreground, and the live-data wait is reset
        // so a reply lost during the pause cannot block polling later.
        liveDataHandler.removeCallbacks(liveDataPoll)
        liveDataHandler.removeCallbacks(liveDataTimeout)
        waitingForLiveDataResponse = false
    }

    private fun renderDeviceInfo(device: DiscoveredDevice) {
        // The manager's effective label wins over the advertised name. When both are null, the
        // title falls back to a fixed string and the Name line shows (unknown).
        val name = BleConnectionManager.getDeviceEffectiveLabel() ?: device.name
        title = name ?: "Connected Device"
        val sb = StringBuilder()
        sb.append("Name: ").append(name ?: "(unknown)").append("\n")
        sb.append("MAC: ").append(device.address).append("\n")
        device.bondState?.let {
            sb.append("Bond State: ").append(bondStateToString(it)).append("\n")
        }
        // RQLogger is checked first, so a device reporting both prints only that mode; with no
        // mode and no RQLogger flag, the Mode line is left out.
        if (BleConnectionManager.isRqLogger()) {
            sb.append("Mode: RQLogger\n")
        } else if (BleConnectionManager.getDeviceMode() != null) {
            sb.append("Mode: CFluxMini\n")
        }
        BleConnectionManager.getDeviceFirmwareVersion()?.let {
            sb.append("Firmware: v").append(it).append("\n")
        }
        updateCheckNote?.let { sb.append(it).append("\n") }
        BleConnectionManager.getDeviceLastCalibration()?.let {
            sb.append("Last calibrated: ").append(it).append("\n")
        }
        infoText.text = sb.toString()
    }

    private fun bondStateToString(state: Int): String {
        return when (state) {
            // Maps the platform bond constants to labels; any other value shows as Unknown.
            BluetoothDevice.BOND_NONE -> "Not Paired"
            BluetoothDevice.BOND_BONDING -> "Pairing"
            BluetoothDevice.BOND_BONDED -> "Paired"
            else -> "Unknown"
        }
    }

    private fun disconnectAndFinish() {
        if (exitingToDeviceList) return
        exitingToDeviceList = true
        // Polling and all pending reply state are dropped before disconnect, so the onDisconnected
        // callback that follows finishes instead of reporting a lost connection.
        liveDataHandler.removeCallbacks(liveDataPoll)
        liveDataHandler.removeCallbacks(liveDataTimeout)
        waitingForLiveDataResponse = false
        waitingForUserResponse = false
        pendingCommand = null
        // The check avoids touching the button property if it was never assigned.
        if (::disconnectButton.isInitialized) {
            disconnectButton.isEnabled = false
            disconnectButton.text = getString(R.string.disconnecting)
        }
        loadingDialog.hide()
        BleConnectionManager.disconnect()
        finish()
    }

    override fun onConnected() {
        // Every manager callback moves to the UI thread, because the flags and views here are only
        // touched there.
        runOnUiThread { startLiveDataPolling() }
    }

    override fun onDisconnected() {
        runOnUiThread {
            // A command in flight gets a connection-lost message in its loading dialog and the
            // screen stays open; otherwise, including during disconnectAndFinish, the activity
            // closes.
            if (!exitingToDeviceList && waitingForUserResponse) {
                waitingForUserResponse = false
                loadingDialog.showResult(getString(R.string.device_message_connection_lost))
                return@runOnUiThread
            }
            finish()
        }
    }

    override fun onConnectionFailed(status: Int) {
        runOnUiThread {
            // Handled the same way as onDisconnected; the status code is not shown.
            if (!exitingToDeviceList && waitingForUserResponse) {
                waitingForUserResponse = false
                loadingDialog.showResult(getString(R.string.device_message_connection_lost))
                return@runOnUiThread
            }
            finish()
        }
    }

    override fun onConfigReceived(json: String) {
        runOnUiThread {
            // This is the mode-detection reply: it updates the buttons and the info, then checks
            // for firmware updates now that the version may be known.
            if (fetchingDeviceMode) {
                fetchingDeviceMode = false
                applyDeviceMode()
                BleConnectionManager.getCurrentDeviceInfo()?.let { renderDeviceInfo(it) }
                checkForFirmwareUpdate()
                return@runOnUiThread
            }
            // Otherwise the reply answers the Edit Config button, and the editor screen is opened.
            waitingForUserResponse = false
            loadingDialog.hide()
            startActivity(Intent(this, EditConfigActivity::class.java))
        }
    }

    override fun onConfigFailed(reason: String) {
        runOnUiThread {
            if (fetchingDeviceMode) {
                fetchingDeviceMode = false
                // If mode detection fails, the lid or fan buttons are still shown by assuming
                // CFluxMini.
                applyDeviceMode(assumeCfluxMini = true)
                return@runOnUiThread
            }
            waitingForUserResponse = false
            loadingDialog.showResult(getString(R.string.config_load_failed))
            startLiveDataPolling()
        }
    }

    /**
     * Checks the update server for a newer firmware version and prompts the
     * user to update. Runs off the main thread.
     */
    private fun checkForFirmwareUpdate() {
        // Without a device firmware version there is nothing to compare, and no check starts once
        // a prompt was shown.
        val currentVersion = BleConnectionManager.getDeviceFirmwareVersion() ?: return
        if (updatePromptShown) return
        Thread {
            val serverVersion = try {
                val conn = URL(SERVER_VERSION_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                try {
                    // Any network, read or parse failure yields -1. For example, a body of 7 with
                    // surrounding spaces gives 7, and a text body gives -1.
                    conn.inputStream.bufferedReader().readText().trim().toIntOrNull() ?: -1
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                -1
            }
            runOnUiThread {
                // The thread can end after the user has left, so its result is dropped when the
                // activity is finishing.
                if (isFinishing) return@runOnUiThread
                // With device v5: a server value of -1 or 0 gives the skipped note, 4 or 5 gives
                // up to date, and 6 gives the available note plus the prompt.
                updateCheckNote = when {
                    serverVersion <= 0 -> getString(R.string.fw_check_skipped)
                    serverVersion <= currentVersion -> getString(R.string.fw_check_up_to_date)
                    else -> getString(R.string.fw_check_available, serverVersion)
                }
                BleConnectionManager.getCurrentDeviceInfo()?.let { renderDeviceInfo(it) }
                // Checked again here because two checks can be in flight at once, and only the
                // main thread sets the flag.
                if (serverVersion > currentVersion && !updatePromptShown) {
                    updatePromptShown = true
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.fw_update_title))
                        .setMessage(getString(R.string.fw_update_message, currentVersion, serverVersion))
                        .setPositiveButton(R.string.fw_update_yes) { _, _ -> startFirmwareUpdate() }
                        .setNegativeButton(R.string.fw_update_no, null)
                        .show()
                }
            }
        }.start()
    }

    private fun startFirmwareUpdate() {
        // Uses the same pending-reply pattern as the command buttons; formatErrorMessage maps the
        // device's update error codes to specific text.
        waitingForUserResponse = true
        pendingCommand = PendingCommand.DO_UPDATE
        loadingDialog.show(getString(R.string.fw_update_starting))
        BleConnectionManager.sendCommand("DO_UPDATE")
    }

    private fun showCalibrateDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_calibrate, null)
        val ppmInput = dialogView.findViewById<TextInputEditText>(R.id.etCalibratePpm)
        val ppmError = dialogView.findViewById<TextView>(R.id.tvCalibratePpmError)
        val statusText = dialogView.findViewById<TextView>(R.id.tvCalibrateStatus)
        val startButton = dialogView.findViewById<MaterialButton>(R.id.btnCalibrateStart)
        val cancelStopButton = dialogView.findViewById<MaterialButton>(R.id.btnCalibrateCancel)
        val backgroundButton = dialogView.findViewById<MaterialButton>(R.id.btnCalibrateBackground)

        // Firmware v6 and later calibrates on the device itself; older
        // firmware uses the CALIBRATE command.
        val supportsSelfCal = (BleConnectionManager.getDeviceFirmwareVersion() ?: 0) >= 6

        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        cancelStopButton.setOnClickListener {
            // Once a self-calibration has started, this button only asks the device to stop. The
            // dialog closes later, when handleSelfCalMessage sees the stop confirmation or
            // ERR:NO_SELFCAL.
            if (selfCalDialog === dialog) {
                // A self-calibration is running - stop it on the device.
                BleConnectionManager.sendCommand("SELF_CAL_STOP")
            } else {
                dialog.dismiss()
            }
        }
        backgroundButton.setOnClickListener {
            // Sending the calibration to the background clears the dialog references and the user
            // wait, so polling resumes. Later SELFCAL messages still pass the poll filter in
            // onDeviceMessage and the final result is reported, while progress updates are ignored
            // because the status view is gone.
            endSelfCalDialog()
            waitingForUserResponse = false
            Toast.makeText(
                this,
                getString(R.string.selfcal_background_toast),
                Toast.LENGTH_LONG
            ).show()
        }
        startButton.setOnClickListener {
            val ppm = ppmInput.text?.toString()?.trim()?.toIntOrNull()
            // The accepted range is 380 to 2000 ppm inclusive. Empty or non-numeric input parses
            // to null and is rejected too: 379 or abc show the error, and 400 proceeds.
            if (ppm == null || ppm < 380 || ppm > 2000) {
                ppmError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            ppmError.visibility = View.GONE
            if (supportsSelfCal) {
                // Self-calibration: keep this dialog open with live progress
                // and make it non-cancelable.
                waitingForUserResponse = true
                pendingCommand = PendingCommand.SELF_CAL
                selfCalDialog = dialog
                selfCalStatusView = statusText
                startButton.isEnabled = false
                ppmInput.isEnabled = false
                cancelStopButton.text = getString(R.string.selfcal_stop)
                backgroundButton.visibility = View.VISIBLE
                statusText.text = getString(R.string.selfcal_waiting)
                statusText.visibility = View.VISIBLE
                // Non-cancelable so that back or an outside tap cannot hide the dialog while the
                // device calibrates; it closes through endSelfCalDialog or onDestroy.
                dialog.setCancelable(false)
                // For example, an input of 420 sends SELF_CAL:420.
                BleConnectionManager.sendCommand("SELF_CAL:$ppm")
            } else {
                // The older path closes the input dialog and waits in the loading dialog;
                // formatSuccessMessage words a reply such as OK:CAL:415.
                dialog.dismiss()
                waitingForUserResponse = true
                pendingCommand = PendingCommand.CALIBRATE
                loadingDialog.show(getString(R.string.calibrating))
                BleConnectionManager.sendCommand("CALIBRATE:$ppm")
            }
        }
        dialog.show()
    }

    private fun endSelfCalDialog() {
        // Clearing both references stops onCalProgress from writing to the closed dialog.
        selfCalDialog?.dismiss()
        selfCalDialog = null
        selfCalStatusView = null
    }

    override fun onCalProgress(co2Ppm: Int, spreadPpm: Int) {
        runOnUiThread {
            // Progress is dropped when no self-calibration dialog is open, for example after it
            // was sent to the background.
            val status = selfCalStatusView ?: return@runOnUiThread
            // A negative spread selects the filling message with the CO2 value alone; otherwise
            // both values are shown, such as 415 ppm with a 12 ppm spread.
            status.text = if (spreadPpm < 0) {
                getString(R.string.selfcal_progress_filling, co2Ppm)
            } else {
                getString(R.string.selfcal_progress, co2Ppm, spreadPpm)
            }
        }
    }

    /**
     * Handles the self-calibration response messages. Returns true if [clean]
     * was fully handled here (so the generic handler should not run).
     */
    private fun handleSelfCalMessage(clean: String): Boolean {
        when {
            clean == "OK:SELFCAL_STARTED" -> {
                // The start acknowledgment only resets the status text; the wait flags stay set
                // because the calibration is still running.
                selfCalStatusView?.text = getString(R.string.selfcal_waiting)
            }
            clean.startsWith("OK:SELFCAL:") -> {
                waitingForUserResponse = false
                pendingCommand = null
                endSelfCalDialog()
                // For example, OK:SELFCAL:418 yields 418 for the success message.
                val ppm = clean.removePrefix("OK:SELFCAL:")
                // The calibration dialog has no result line, so the loading dialog is brought up
                // to carry it.
                loadingDialog.show()
                loadingDialog.showResult(getString(R.string.selfcal_success, ppm))
                // The config is re-read through the mode-detection path, so renderDeviceInfo can
                // show the new last-calibration value.
                fetchingDeviceMode = true
                BleConnectionManager.requestConfig("GET_CONFIG")
            }
            // A stop confirmation, or a device with no calibration running, just closes the dialog
            // without showing a result.
            clean == "OK:SELFCAL_STOPPED" || clean == "ERR:NO_SELFCAL" -> {
                waitingForUserResponse = false
                pendingCommand = null
                endSelfCalDialog()
            }
            clean == "ERR:SELFCAL_TIMEOUT" -> {
                waitingForUserResponse = false
                pendingCommand = null
                endSelfCalDialog()
                loadingDialog.show()
                loadingDialog.showResult(getString(R.string.selfcal_timeout))
            }
            // Any other error while the dialog is open closes it and opens the loading dialog,
            // then returns false so onDeviceMessage writes the formatted error there;
            // pendingCommand is left for that handler to consume.
            clean.startsWith("ERR:") && selfCalDialog != null -> {
                waitingForUserResponse = false
                endSelfCalDialog()
                loadingDialog.show()
                return false
            }
            else -> return false
        }
        return true
    }

    private fun applyDeviceMode(assumeCfluxMini: Boolean = false) {
        // A non-null mode counts as CFluxMini, and assumeCfluxMini lets a failed detection show
        // the buttons anyway.
        val knownCfluxMini = BleConnectionManager.getDeviceMode() != null
        val showCflux = knownCfluxMini || assumeCfluxMini
        val showRqLoggerOnly = BleConnectionManager.isRqLogger()
        // Lid buttons are for non-RQLogger devices and fan buttons for RQLogger devices. For
        // example, a known mode with RQLogger shows fan only, while no mode and no assumption
        // hides all four.
        openLidButton.visibility = if (showCflux && !showRqLoggerOnly) View.VISIBLE else View.GONE
        closeLidButton.visibility = if (showCflux && !showRqLoggerOnly) View.VISIBLE else View.GONE
        fanOnButton.visibility = if (showCflux && showRqLoggerOnly) View.VISIBLE else View.GONE
        fanOffButton.visibility = if (showCflux && showRqLoggerOnly) View.VISIBLE else View.GONE
        // CALIBRATE requires v5 or later; hide on older devices.
        val fw = BleConnectionManager.getDeviceFirmwareVersion()
        // Unknown firmware keeps the button visible: v4 hides it, and v5 or null shows it.
        calibrateButton.visibility =
            if (fw != null && fw < 5) View.GONE else View.VISIBLE
    }

    override fun onDeviceMessage(message: String) {
        runOnUiThread {
            // While a live-data request is outstanding and no user command is waiting, the next
            // device message is taken as the reply to GET_DATA and dropped, unless it is a
            // self-calibration message, such as the result of one sent to the background. This
            // check must stay ahead of the self-calibration and result handling, or a poll reply
            // would be shown as a command result.
            if (waitingForLiveDataResponse && !waitingForUserResponse && !message.contains("SELFCAL")) {
                waitingForLiveDataResponse = false
                liveDataHandler.removeCallbacks(liveDataTimeout)
                return@runOnUiThread
            }
            // The text is trimmed so that surrounding whitespace or newlines do not stop exact
            // matches against the self-calibration codes.
            val clean = message.trim()
            if (handleSelfCalMessage(clean)) {
                return@runOnUiThread
            }
            // Generic result: both waits end, and pendingCommand is read once and cleared, so a
            // later unsolicited message is formatted without command context.
            waitingForUserResponse = false
            waitingForLiveDataResponse = false
            val command = pendingCommand
            pendingCommand = null
            liveDataHandler.removeCallbacks(liveDataTimeout)
            loadingDialog.showResult(formatDeviceMessage(message, command))
        }
    }

    override fun onLiveDataReceived(co2: String, temp: String, rh: String, pressure: String, batVolt: String) {
        runOnUiThread {
            // Parsed sensor values end the live-data wait so the next tick can send again; the
            // strings are shown as delivered.
            waitingForLiveDataResponse = false
            liveDataHandler.removeCallbacks(liveDataTimeout)
            liveCo2Text.text = co2
            liveTempText.text = temp
            liveRhText.text = rh
            livePressureText.text = pressure
            liveBatVoltText.text = batVolt
        }
    }

    private fun requestLiveDataIfIdle() {
        // A poll is skipped when the link is not ready, any reply is outstanding or the manager
        // reports busy; a skipped tick just waits for the next one.
        if (!BleConnectionManager.isReady()) return
        if (waitingForUserResponse || waitingForLiveDataResponse) return
        if (BleConnectionManager.isBusy()) return
        // The flag routes the next unclaimed message to the drop branch in onDeviceMessage; the
        // re-armed timeout frees it after 4.5 s if nothing comes.
        waitingForLiveDataResponse = true
        BleConnectionManager.sendCommand(LIVE_DATA_COMMAND)
        liveDataHandler.removeCallbacks(liveDataTimeout)
        liveDataHandler.postDelayed(liveDataTimeout, 4_500L)
    }

    private fun startLiveDataPolling() {
        waitingForLiveDataResponse = false
        // Removing both runnables first keeps a single poll chain, and the first request runs on
        // the next main-loop turn rather than after a full interval.
        liveDataHandler.removeCallbacks(liveDataPoll)
        liveDataHandler.removeCallbacks(liveDataTimeout)
        liveDataHandler.post(liveDataPoll)
    }

    private fun formatDeviceMessage(message: String, command: PendingCommand?): String {
        val clean = message.trim()
        // Detail is the text after the first colon, or empty when there is none:
        // ERR:CAL_TOO_SOON:3 gives CAL_TOO_SOON:3, and OK gives an empty string.
        val detail = clean.substringAfter(":", "").trim()

        // Transport problems are matched first, case-insensitively anywhere in the text, so they
        // win over an OK: or ERR: prefix.
        if (clean.contains("Write in progress", ignoreCase = true)) {
            return getString(R.string.device_message_busy)
        }
        if (clean.contains("Write failed", ignoreCase = true)) {
            return getString(R.string.device_message_send_failed)
        }
        if (clean.startsWith("OK:") || clean == "OK") {
            return formatSuccessMessage(command, detail)
        }
        if (clean.startsWith("ERR:")) {
            return formatErrorMessage(command, detail)
        }
        // Any other text is shown as it is; blank text becomes the no-response message.
        return clean.ifBlank { getString(R.string.device_message_no_response) }
    }

    private fun formatSuccessMessage(command: PendingCommand?, detail: String): String {
        // Known commands get fixed wording and ignore the detail, except CALIBRATE, which shows
        // the reported value: detail CAL:415 shows 415, and a bare CAL: shows ?. A null or
        // SELF_CAL command shows the detail or a generic success.
        val safeDetail = detail.ifBlank { getString(R.string.device_message_success) }
        return when (command) {
            PendingCommand.OPEN_LID -> getString(R.string.device_message_open_lid_success)
            PendingCommand.CLOSE_LID -> getString(R.string.device_message_close_lid_success)
            PendingCommand.FAN_ON -> getString(R.string.device_message_fan_on_success)
            PendingCommand.FAN_OFF -> getString(R.string.device_message_fan_off_success)
            PendingCommand.DO_UPDATE -> getString(R.string.device_message_update_started)
            PendingCommand.TEST_WIFI -> getString(R.string.device_message_test_wifi_success)
            PendingCommand.CALIBRATE -> {
                val ppm = detail.removePrefix("CAL:").trim()
                getString(R.string.device_message_calibrate_success, ppm.ifBlank { "?" })
            }
            else -> safeDetail
        }
    }

    private fun formatErrorMessage(command: PendingCommand?, detail: String): String {
        val safeDetail = detail.ifBlank { getString(R.string.device_message_unknown_error) }
        return when (command) {
            PendingCommand.OPEN_LID -> getString(R.string.device_message_open_lid_failed, safeDetail)
            PendingCommand.CLOSE_LID -> getString(R.string.device_message_close_lid_failed, safeDetail)
            PendingCommand.FAN_ON, PendingCommand.FAN_OFF ->
                getString(R.string.device_message_fan_failed, safeDetail)
            // Update errors are matched exactly against known codes; any other detail is put into
            // the generic update failure text.
            PendingCommand.DO_UPDATE -> when (detail) {
                "NO_WIFI" -> getString(R.string.fw_update_no_wifi)
                "NO_UPDATE" -> getString(R.string.fw_update_no_update)
                "LOW_BATTERY" -> getString(R.string.fw_update_low_battery)
                else -> getString(R.string.fw_update_failed, safeDetail)
            }
            PendingCommand.TEST_WIFI ->
                getString(R.string.device_message_test_wifi_failed)
            PendingCommand.CALIBRATE -> when {
                detail == "CAL_BAD_PPM" -> getString(R.string.device_message_calibrate_bad_ppm)
                detail == "CAL_FAILED" -> getString(R.string.device_message_calibrate_failed)
                detail == "TX_BUSY" -> getString(R.string.device_message_busy)
                // CAL_TOO_SOON:3 gives 3 days; CAL_TOO_SOON alone, or with an empty value, gives
                // "a few".
                detail.startsWith("CAL_TOO_SOON") -> {
                    val days = detail.substringAfter("CAL_TOO_SOON:", "").trim()
                    getString(R.string.device_message_calibrate_too_soon, days.ifBlank { "a few" })
                }
                else -> getString(R.string.device_message_generic_error, safeDetail)
            }
            else -> getString(R.string.device_message_generic_error, safeDetail)
        }
    }
}

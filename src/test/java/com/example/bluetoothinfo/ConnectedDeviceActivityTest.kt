/*
 * Robolectric tests of the connected-device screen. Each test opens it with openDeviceScreen
 * against the harness's logger, whose config and state (lid, fan, commands, CO2) the test sets
 * before opening or checks afterwards. Small extensions read a view's text or visibility, and
 * click a view then call idle() so work queued by the click runs before the asserts. The tests
 * cover the info text, the buttons a given mode and firmware show, polling of live readings,
 * command replies shown in the loading dialog, both calibration flows, a firmware update offered
 * by a local UpdateServer, and leaving the screen.
 */
package com.example.bluetoothinfo

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConnectedDeviceActivityTest : LoggerHarness() {

    private fun ConnectedDeviceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ConnectedDeviceActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ConnectedDeviceActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Opens the calibration dialog, enters the ppm value and presses start, then returns the
     * dialog so a test can check whether it stayed open or read its status line.
     */
    private fun calibrateDialog(screen: ConnectedDeviceActivity, ppm: String): AlertDialog {
        screen.click(R.id.btnCalibrate)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputEditText>(R.id.etCalibratePpm)!!.setText(ppm)
        dialog.findViewById<View>(R.id.btnCalibrateStart)!!.performClick()
        idle()
        return dialog
    }

    @Test
    fun cfluxMiniShowsItsInfoAndLidButtons() {
        // The server reports version 6, which matches the logger's firmware, so the info text ends
        // with the up-to-date line; the server is stopped before the asserts.
        val updates = UpdateServer(version = 6).start()
        val screen = openDeviceScreen().get()
        // The update check completes asynchronously, so waitFor polls until its result appears in
        // the info text.
        waitFor("the update check") { screen.text(R.id.tvConnectedInfo).contains("up to date") }
        updates.stop()
        assertEquals(
            "Name: Field logger\nMAC: 24:6F:28:1A:2B:3C\nMode: CFluxMini\nFirmware: v6\nFirmware is up to date\n" +
                "Last calibrated: 2026-10-01\n",
            screen.text(R.id.tvConnectedInfo)
        )
        assertEquals("Field logger", screen.title)
        assertTrue(screen.shown(R.id.btnOpenLid) && screen.shown(R.id.btnCloseLid) && screen.shown(R.id.btnCalibrate))
        // In CFluxMini mode the fan buttons are hidden while the lid and calibrate buttons show.
        assertFalse(screen.shown(R.id.btnFanOn) || screen.shown(R.id.btnFanOff))
    }

    @Test
    fun rqLoggerOnOldFirmwareShowsFanButtonsAndNoCalibrate() {
        // Mode and firmware are set before the screen opens; the mode RQLOGGER shows as RQLogger
        // in the info text.
        logger.config.put("mode", "RQLOGGER").put("fw_version", 4)
        val screen = openDeviceScreen().get()
        assertTrue(screen.text(R.id.tvConnectedInfo).contains("Mode: RQLogger\nFirmware: v4\n"))
        assertTrue(screen.shown(R.id.btnFanOn) && screen.shown(R.id.btnFanOff))
        assertFalse(screen.shown(R.id.btnOpenLid) || screen.shown(R.id.btnCalibrate))

        screen.click(R.id.btnFanOn)
        assertEquals("Fan switched on.", loadingMessage())
        assertTrue(logger.fanOn)
    }

    @Test
    fun liveReadingsArePolledEveryFiveSeconds() {
        val screen = openDeviceScreen().get()
        // Advancing the clock five seconds brings in one round of readings; changing co2 and
        // advancing five seconds more shows the new value, so polling repeats.
        idle(5_000)
        assertEquals(listOf("415", "21.50", "40.25", "1013.20", "3.90"),
            listOf(R.id.tvLiveCo2, R.id.tvLiveTemp, R.id.tvLiveRh, R.id.tvLivePressure, R.id.tvLiveBatVolt).map { screen.text(it) })
        logger.co2 = 530
        idle(5_000)
        assertEquals("530", screen.text(R.id.tvLiveCo2))
    }

    @Test
    fun lidAndWifiCommandsShowTheLoggersReply() {
        val screen = openDeviceScreen().get()
        screen.click(R.id.btnOpenLid)
        assertEquals("Lid opened.", loadingMessage())
        assertTrue(logger.lidOpen)
        // The latest dialog is the loading dialog holding the result, and its OK button must
        // dismiss it.
        val result = ShadowDialog.getLatestDialog()
        result.findViewById<View>(R.id.btnLoadingOk).performClick()
        assertTrue("OK closes the dialog's window", shadowOf(result).hasBeenDismissed())
        screen.click(R.id.btnCloseLid)
        assertEquals("Lid closed.", loadingMessage())
        assertFalse(logger.lidOpen)
        screen.click(R.id.btnTestWifi)
        // A successful Wi-Fi test is shown with the app's own string, not the raw reply.
        assertEquals(app.getString(R.string.device_message_test_wifi_success), loadingMessage())
    }

    @Test
    fun aReplyThroughTheOlderNotifyCallbackReachesTheScreen() {
        // The logger delivers its replies through the older notification callback, and the screen
        // must handle that path too.
        logger.olderAndroidNotifications = true
        val screen = openDeviceScreen().get()
        screen.click(R.id.btnOpenLid)
        assertEquals("Lid opened.", loadingMessage())
    }

    @Test
    fun anErrReplyIsShownAsTheCommandsFailure() {
        // With Wi-Fi disabled in the config, the Wi-Fi test is expected to report failure.
        logger.config.put("wifi_enabled", false)
        val screen = openDeviceScreen().get()
        screen.click(R.id.btnTestWifi)
        assertEquals(app.getString(R.string.device_message_test_wifi_failed), loadingMessage())
        // Changing the mode after the screen opened makes the lid command fail, and the code after
        // ERR:, here WRONG_MODE, is appended to the message.
        logger.config.put("mode", "RQLOGGER")
        screen.click(R.id.btnOpenLid)
        assertEquals("Could not open the lid: WRONG_MODE", loadingMessage())
    }

    @Test
    fun calibrateOnFirmware5ChecksThePpmThenSendsCalibrate() {
        // On firmware 5 the ppm is checked before sending: 379 shows the error, keeps the dialog
        // open and sends nothing, while 420 closes it and sends CALIBRATE:420.
        logger.config.put("fw_version", 5)
        val screen = openDeviceScreen().get()
        val dialog = calibrateDialog(screen, "379")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvCalibratePpmError)!!.visibility)
        assertTrue(dialog.isShowing)
        assertFalse(logger.commands.any { it.startsWith("CALIBRATE") })

        dialog.findViewById<TextInputEditText>(R.id.etCalibratePpm)!!.setText("420")
        dialog.findViewById<View>(R.id.btnCalibrateStart)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(logger.commands.contains("CALIBRATE:420"))
        assertEquals("Calibrated to 420 ppm.", loadingMessage())
    }

    @Test
    fun selfCalibrationShowsProgressThenTheResult() {
        // With the default firmware the same dialog runs a self-calibration. Its status line
        // advances as the clock moves: settling, filling at 415 ppm, then a reading with its
        // spread. After five seconds in all, the result replaces the dialog.
        val screen = openDeviceScreen().get()
        val dialog = calibrateDialog(screen, "450")
        val status = dialog.findViewById<TextView>(R.id.tvCalibrateStatus)!!
        assertEquals("Waiting for the CO2 level to settle…", status.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnCalibrateBackground)!!.visibility)
        idle(1_000)
        assertEquals("Filling the chamber: CO2 415 ppm", status.text.toString())
        idle(1_000)
        assertEquals("CO2 480 ppm, spread 25 ppm", status.text.toString())
        idle(3_000)
        assertFalse(dialog.isShowing)
        assertEquals("Self-calibration done at 450 ppm.", loadingMessage())
        // The info text then shows the current date as the last calibration.
        assertTrue(screen.text(R.id.tvConnectedInfo).contains("Last calibrated: ${java.time.LocalDate.now()}"))
    }

    @Test
    fun stopEndsASelfCalibration() {
        val screen = openDeviceScreen().get()
        val dialog = calibrateDialog(screen, "450")
        idle(1_000)
        // During self-calibration the cancel button reads Stop and sends SELF_CAL_STOP; the
        // logger's last_cal keeps its earlier value.
        dialog.findViewById<Button>(R.id.btnCalibrateCancel)!!.also { assertEquals("Stop", it.text.toString()) }.performClick()
        idle(5_000)
        assertFalse(dialog.isShowing)
        assertTrue(logger.commands.contains("SELF_CAL_STOP"))
        assertEquals("2026-10-01", logger.config.getString("last_cal"))
    }

    @Test
    fun aNewerFirmwareOnTheServerIsOfferedAndInstalled() {
        // The logger is set to install version 7 and the server offers 7 against the installed 6,
        // so a prompt appears and the info text names v7.
        logger.availableFirmware = 7
        val updates = UpdateServer(version = 7).start()
        try {
            val screen = openDeviceScreen().get()
            waitFor("the update prompt") { ShadowDialog.getLatestDialog() is AlertDialog }
            assertTrue(screen.text(R.id.tvConnectedInfo).contains("Firmware: v6\nFirmware v7 is available\n"))
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            // Accepting the prompt starts the update, after which the logger reports firmware 7.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(app.getString(R.string.device_message_update_started), loadingMessage())
            assertEquals(7, logger.config.getInt("fw_version"))
        } finally {
            updates.stop()
        }
    }

    @Test
    fun disconnectOrBackClosesTheLinkAndReturnsToTheList() {
        val first = openDeviceScreen().get()
        // Back finishes the screen and leaves no GATT connection. The Disconnect button also
        // finishes the screen and leaves the manager not ready.
        first.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(first.isFinishing)
        assertNull(BleConnectionManager.getGatt())

        val second = openDeviceScreen().get()
        second.click(R.id.btnDisconnect)
        assertTrue(second.isFinishing)
        assertFalse(BleConnectionManager.isReady())
    }
}

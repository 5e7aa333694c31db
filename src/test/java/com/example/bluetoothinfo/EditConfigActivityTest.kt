/*
 * Robolectric tests of the config editor, opened from the connected-device screen's edit button. A
 * local EsnServer answers ConfigApi's requests and is stopped after each test. The tests check
 * that the editor shows the logger's config, that a save reaches the logger and the device screen,
 * that with a key the save is pushed to the service, and that a load fills the fields. They also
 * cover a missing or wrong key and the phone Wi-Fi button.
 */
package com.example.bluetoothinfo

import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditConfigActivityTest : LoggerHarness() {

    /**
     * Lazy, so the server starts on first use; a bare esn line in a test is that first use and
     * starts it before a request needs it.
     */
    private val esn by lazy { EsnServer(apiKey = "test-key").start(app) }
    private lateinit var device: ActivityController<ConnectedDeviceActivity>

    @After
    fun stopService() = esn.stop()

    private fun openEditor(): EditConfigActivity {
        device = openDeviceScreen()
        device.get().findViewById<TextView>(R.id.btnEditConfig).performClick()
        idle()
        return openNext<EditConfigActivity>(device).get()
    }

    /**
     * Searches the view tree depth-first for the first EditText, which reaches the key prompt's
     * input without knowing its id.
     */
    private fun View.firstEditText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstEditText() } }

    private fun EditConfigActivity.field(id: Int) = findViewById<EditText>(id).text.toString()

    private fun EditConfigActivity.menu(id: Int) {
        // performIdentifierAction runs the item's action as a tap would, without opening the
        // overflow menu.
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    /**
     * Changes the label, the sample frequency and one checkbox, then saves; all other fields keep
     * the values read from the device.
     */
    private fun EditConfigActivity.save(label: String) {
        findViewById<EditText>(R.id.etDeviceLabel).setText(label)
        findViewById<EditText>(R.id.etSampleFrequency).setText("15")
        findViewById<CheckBox>(R.id.cbFanDuringSampling).isChecked = true
        findViewById<TextView>(R.id.btnSaveConfig).performClick()
        idle()
    }

    @Test
    fun theEditorShowsTheDevicesConfig() {
        val editor = openEditor()
        assertEquals(
            listOf("Field logger", "30", "FieldNet", "secret", "12", "6", "10", "20"),
            listOf(R.id.etDeviceLabel, R.id.etSampleFrequency, R.id.etWifiAp, R.id.etWifiPw,
                R.id.etClosedStateSampleCount, R.id.etOpenStateSampleCount, R.id.etFanPrerun, R.id.etSleepDuration)
                .map { editor.field(it) }
        )
        assertEquals(listOf(true, false, true),
            listOf(R.id.cbWifiEnabled, R.id.cbFanDuringSampling, R.id.cbSleepEnabled)
                .map { editor.findViewById<CheckBox>(it).isChecked })
    }

    @Test
    fun aSaveReachesTheLoggerWhichThenReportsTheNewValues() {
        val editor = openEditor()
        editor.save("Plot 7")
        assertEquals("OK:CONFIG_SAVED", loadingMessage())
        assertEquals("Plot 7", logger.config.getString("device_label"))
        // The text "15" reaches the logger as the integer 15, and mode, which the editor does not
        // show, keeps its value.
        assertEquals(15, logger.config.get("sample_frequency"))
        assertEquals(true, logger.config.get("fan_during_sampling"))
        assertEquals("CFLUXMINI", logger.config.getString("mode"))

        // After the editor finishes, resuming the device screen shows the new label, so the saved
        // config is read back there.
        editor.finish()
        idle()
        device.resume()
        idle()
        assertTrue(device.get().findViewById<TextView>(R.id.tvConnectedInfo).text.startsWith("Name: Plot 7\n"))
    }

    @Test
    fun withAKeyASaveIsPushedToTheService() {
        ConfigApi.setApiKey(app, "test-key")
        esn
        openEditor().save("Plot 8")
        // The OK reply is followed by a push, so the test waits until the syncing message is
        // replaced.
        waitFor("the push") { loadingMessage() != app.getString(R.string.esn_syncing) }
        assertEquals(app.getString(R.string.esn_pushed), loadingMessage())
        // The service stores the config under HSI-0042, and revFor reports 1 for that id
        // afterwards.
        assertEquals("Plot 8", esn.configOf("HSI-0042")!!.getString("device_label"))
        assertEquals(1, ConfigApi.revFor(app, "HSI-0042"))
    }

    @Test
    fun loadFillsTheEditorFromTheService() {
        esn.put("HSI-0042", "From ESN", JSONObject(logger.config.toString()).put("device_label", "From ESN").put("sample_frequency", 60))
        val editor = openEditor()
        editor.menu(R.id.action_esn_key)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // The key entered with spaces is stored trimmed.
        prompt.window!!.decorView.firstEditText()!!.setText(" test-key ")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("test-key", ConfigApi.apiKey(app))
        editor.menu(R.id.action_esn_load)
        waitFor("the load") { editor.field(R.id.etDeviceLabel) == "From ESN" }
        assertEquals("60", editor.field(R.id.etSampleFrequency))
        assertEquals(app.getString(R.string.esn_loaded), loadingMessage())
        // Loading only fills the fields, so the logger's label is unchanged.
        assertEquals("Field logger", logger.config.getString("device_label"))
    }

    @Test
    fun loadNeedsAKeyAndAWrongKeyFails() {
        val editor = openEditor()
        editor.menu(R.id.action_esn_load)
        // Without a key, loading only shows a toast.
        assertEquals(app.getString(R.string.esn_no_key), ShadowToast.getTextOfLatestToast())

        ConfigApi.setApiKey(app, "wrong-key")
        esn
        editor.menu(R.id.action_esn_load)
        waitFor("the answer") { loadingMessage() != app.getString(R.string.esn_syncing) }
        assertEquals(app.getString(R.string.esn_sync_failed), loadingMessage())
        assertEquals("Field logger", editor.field(R.id.etDeviceLabel))
        // A wrong key fails the load, leaves the fields as read from the device and stores nothing
        // on the service.
        assertFalse(esn.configOf("HSI-0042") != null)
    }

    @Test
    fun usePhoneWifiPutsThePhonesNetworkName() {
        val editor = openEditor()
        // The phone's connection info is set through Robolectric shadows, so the button copies
        // Barn into the access point field.
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Barn") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        editor.findViewById<TextView>(R.id.btnUsePhoneWifi).performClick()
        assertEquals("Barn", editor.field(R.id.etWifiAp))
    }
}

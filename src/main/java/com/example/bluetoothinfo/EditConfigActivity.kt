/*
 * Edits the connected device's configuration. It parses the latest config JSON held by
 * BleConnectionManager and shows it in text inputs and checkboxes. On save it writes the fields
 * back into that same JSONObject and sends it as one chunked command. While open it takes over the
 * device message listener, so the device's reply arrives in onDeviceMessage, where the saving flag
 * decides whether a message belongs to a save. An OK: reply is followed, when ConfigApi holds a
 * key, by a reconcile that pushes the config to the service. The toolbar menu can also set that
 * key or pull a config from the service into the fields.
 */
package com.example.bluetoothinfo

import android.Manifest
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar

import org.json.JSONObject

class EditConfigActivity : AppCompatActivity(), BleConnectionManager.DeviceMessageListener {

    private lateinit var deviceLabelInput: EditText
    private lateinit var sampleFrequencyInput: EditText
    private lateinit var wifiApInput: EditText
    private lateinit var wifiPwInput: EditText
    private lateinit var wifiEnabledBox: CheckBox
    private lateinit var fanDuringSamplingBox: CheckBox
    private lateinit var sleepEnabledBox: CheckBox
    private lateinit var closedStateSampleCountInput: EditText
    private lateinit var openStateSampleCountInput: EditText
    private lateinit var fanPrerunInput: EditText
    private lateinit var sleepDurationInput: EditText
    private lateinit var loadingDialog: LoadingDialog

    /**
     * The device's config as read; saving writes the fields back into it, so keys the editor does
     * not show are sent unchanged.
     */
    private lateinit var config: JSONObject
    /**
     * Held so onDestroy can hand the listener back; it is null if no listener was set when the
     * editor opened.
     */
    private var previousMessageListener: BleConnectionManager.DeviceMessageListener? = null
    /**
     * True from sending a config until the next device message; messages that arrive while it is
     * false are ignored, so only the first reply after a save counts as that save's result.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_config)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.edit_config)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.menu_edit_config)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Lets the user enter the key that onDeviceMessage and loadFromEsn check with
                // ConfigApi.hasKey.
                R.id.action_esn_key -> ConfigApi.promptApiKey(this)
                R.id.action_esn_load -> loadFromEsn()
            }
            // Every menu item is reported as handled, including ids not matched above.
            true
        }

        loadingDialog = LoadingDialog(this)
        deviceLabelInput = findViewById(R.id.etDeviceLabel)
        sampleFrequencyInput = findViewById(R.id.etSampleFrequency)
        wifiApInput = findViewById(R.id.etWifiAp)
        wifiPwInput = findViewById(R.id.etWifiPw)
        wifiEnabledBox = findViewById(R.id.cbWifiEnabled)
        fanDuringSamplingBox = findViewById(R.id.cbFanDuringSampling)
        sleepEnabledBox = findViewById(R.id.cbSleepEnabled)
        closedStateSampleCountInput = findViewById(R.id.etClosedStateSampleCount)
        openStateSampleCountInput = findViewById(R.id.etOpenStateSampleCount)
        fanPrerunInput = findViewById(R.id.etFanPrerun)
        sleepDurationInput = findViewById(R.id.etSleepDuration)

        // The current listener is saved before this activity replaces it, because the save reply
        // must reach onDeviceMessage here instead of the device screen.
        previousMessageListener = BleConnectionManager.getDeviceMessageListener()
        BleConnectionManager.setDeviceMessageListener(this)

        // With no config read yet, an empty object is used, so every field starts blank or
        // unchecked and a save sends only the editor's own keys.
        config = JSONObject(BleConnectionManager.getLatestConfigJson() ?: "{}")
        fillFields(config)

        val togglePasswordButton = findViewById<Button>(R.id.btnToggleWifiPw)
        togglePasswordButton.setOnClickListener {
            val hidden = wifiPwInput.transformationMethod is PasswordTransformationMethod
            wifiPwInput.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
            togglePasswordButton.setText(if (hidden) R.string.hide_password else R.string.show_password)
        }
        findViewById<Button>(R.id.btnUsePhoneWifi).setOnClickListener { usePhoneWifi() }
        findViewById<Button>(R.id.btnSaveConfig).setOnClickListener { saveConfig() }
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.hide()
        // The device screen gets its message listener back.
        if (BleConnectionManager.getDeviceMessageListener() === this) {
            BleConnectionManager.setDeviceMessageListener(previousMessageListener)
        }
    }

    /**
     * Numbers are shown in string form through optString, so a sample_frequency of 30 shows as
     * "30"; a missing key gives an empty field or an unchecked box. A config loaded from the
     * service also passes through here without replacing the config object.
     */
    private fun fillFields(source: JSONObject) {
        deviceLabelInput.setText(source.optString("device_label"))
        sampleFrequencyInput.setText(source.optString("sample_frequency"))
        wifiApInput.setText(source.optString("wifi_ap"))
        wifiPwInput.setText(source.optString("wifi_pw"))
        wifiEnabledBox.isChecked = source.optBoolean("wifi_enabled")
        fanDuringSamplingBox.isChecked = source.optBoolean("fan_during_sampling")
        sleepEnabledBox.isChecked = source.optBoolean("sleep_enabled")
        closedStateSampleCountInput.setText(source.optString("closed_state_sample_count"))
        openStateSampleCountInput.setText(source.optString("open_state_sample_count"))
        fanPrerunInput.setText(source.optString("fan_prerun"))
        sleepDurationInput.setText(source.optString("sleep_duration"))
    }

    /**
     * The trimmed text is stored as an Int when it parses and as the raw string otherwise: " 15 "
     * becomes 15, while "1.5", an empty field or a value beyond Int range stays a string.
     */
    private fun putNumber(key: String, input: EditText) {
        val text = input.text.toString().trim()
        config.put(key, text.toIntOrNull() ?: text)
    }

    private fun saveConfig() {
        config.put("device_label", deviceLabelInput.text.toString().trim())
        putNumber("sample_frequency", sampleFrequencyInput)
        // Unlike the label and the numbers, the Wi-Fi name and password are stored untrimmed, so
        // leading or trailing spaces in them are kept.
        config.put("wifi_ap", wifiApInput.text.toString())
        config.put("wifi_pw", wifiPwInput.text.toString())
        config.put("wifi_enabled", wifiEnabledBox.isChecked)
        config.put("fan_during_sampling", fanDuringSamplingBox.isChecked)
        config.put("sleep_enabled", sleepEnabledBox.isChecked)
        putNumber("closed_state_sample_count", closedStateSampleCountInput)
        putNumber("open_state_sample_count", openStateSampleCountInput)
        putNumber("fan_prerun", fanPrerunInput)
        putNumber("sleep_duration", sleepDurationInput)

        // The flag is set before sending, so the first reply that follows is matched to this save.
        saving = true
        loadingDialog.show(getString(R.string.saving_config))
        BleConnectionManager.sendChunkedCommandJson(config.toString())
    }

    override fun onDeviceMessage(message: String) {
        // Handling runs on the main thread, the same thread saveConfig sets the flag on, so saving
        // is read and cleared there only.
        runOnUiThread {
            if (!saving) return@runOnUiThread
            // Cleared at once so that exactly one reply ends a save, whether it succeeds or fails.
            saving = false
            val reply = message.trim()
            // Any reply that does not start with OK: is shown after the failure text.
            if (!reply.startsWith("OK:")) {
                loadingDialog.showResult(getString(R.string.config_save_failed) + "\n" + reply)
                return@runOnUiThread
            }
            // Without a stored key the device's own reply, such as OK:CONFIG_SAVED, is the final
            // result and nothing is pushed.
            if (!ConfigApi.hasKey(this)) {
                loadingDialog.showResult(reply)
                return@runOnUiThread
            }
            loadingDialog.showLoading(getString(R.string.esn_syncing))
            // reconcile gets dirty = true after a save and false for a plain load; a null result
            // is shown as a sync failure.
            reconcile(dirty = true) { result ->
                loadingDialog.showResult(
                    getString(if (result != null) R.string.esn_pushed else R.string.esn_sync_failed)
                )
            }
        }
    }

    /**
     * Only the fields are filled from the service's config; config and the device stay unchanged
     * until the user saves.
     */
    private fun loadFromEsn() {
        if (!ConfigApi.hasKey(this)) {
            Toast.makeText(this, getString(R.string.esn_no_key), Toast.LENGTH_SHORT).show()
            return
        }
        loadingDialog.show(getString(R.string.esn_syncing))
        reconcile(dirty = false) { result ->
            if (result == null) {
                loadingDialog.showResult(getString(R.string.esn_sync_failed))
            } else {
                fillFields(result.config)
                loadingDialog.showResult(getString(R.string.esn_loaded))
            }
        }
    }

    /**
     * The device is known to the service by its device_id, else by its Bluetooth address.
     */
    private fun reconcile(dirty: Boolean, onResult: (ConfigApi.Result?) -> Unit) {
        // ifBlank takes the Bluetooth address when device_id is absent or only whitespace.
        val deviceKey = config.optString("device_id").ifBlank {
            BleConnectionManager.getCurrentDeviceInfo()?.address.orEmpty()
        }
        // The label and config passed are the ones last saved or first read, not unsaved edits
        // still in the fields.
        ConfigApi.reconcile(this, deviceKey, dirty, config.optString("device_label"), config) {
            // The callback is dropped once the activity is finishing, so a late answer does not
            // touch its views or dialog.
            if (!isFinishing) onResult(it)
        }
    }

    @Suppress("DEPRECATION")
    private fun usePhoneWifi() {
        // Reading the connected network's name needs fine location. Without it, this tap only
        // requests the permission, and the name is read on a later tap.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.wifi_ssid_permission_needed), Toast.LENGTH_LONG).show()
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        val wifiManager = applicationContext.getSystemService(WifiManager::class.java)
        // connectionInfo is the deprecated call behind the suppression above; it commonly reports
        // the SSID wrapped in double quotes, which are stripped here.
        val ssid = wifiManager?.connectionInfo?.ssid?.removeSurrounding("\"")
        // A missing, blank or UNKNOWN_SSID value leaves the access point field as it was and only
        // shows a notice.
        if (ssid.isNullOrBlank() || ssid == WifiManager.UNKNOWN_SSID) {
            Toast.makeText(this, getString(R.string.wifi_ssid_unavailable), Toast.LENGTH_LONG).show()
        } else {
            wifiApInput.setText(ssid)
        }
    }
}

/*
 * Scans for Bluetooth LE devices, lists them, and connects to the one the user picks. findDevices
 * checks the adapter and permissions, seeds the list with bonded devices marked remembered but
 * unavailable, then runs a scan that stops after SCAN_DURATION_MS. Each scan result replaces its
 * address's row while keeping the row's remembered flag. The bond-state receiver and pair() update
 * rows in place, and every change sends the whole list, in first-seen order, to DeviceAdapter.
 * connect() registers this activity as the BleConnectionManager listener and opens
 * ConnectedDeviceActivity once connected; the lower list of downloaded files, grouped by device,
 * is rebuilt on each resume.
 */
package com.example.bluetoothinfo

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity(), BleConnectionManager.Listener {

    companion object {
        /**
         * Scans stop on their own after 10,000 ms, that is 10 seconds.
         */
        private const val SCAN_DURATION_MS = 10_000L
    }

    private lateinit var findDevicesButton: Button
    private lateinit var adapter: DeviceAdapter
    private lateinit var downloadedFilesList: LinearLayout
    private lateinit var downloadedFilesEmpty: TextView
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Looked up on every access rather than cached; it is null when the phone has no Bluetooth
     * service or adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Rows keyed by address, in the order they were first seen.
     */
    private val devices = linkedMapOf<String, DiscoveredDevice>()
    /**
     * Main-looper handler for the scan timeout; stopScan removes its pending runnable.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * True only between startScan and stopScan, so stopScan calls the scanner at most once per
     * scan.
     */
    private var scanning = false

    /**
     * From Android 12 (API 31) the Bluetooth scan and connect permissions are needed; earlier
     * versions need fine location for LE scanning.
     */
    private val requiredPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Created as a field because activity result launchers must be registered before the activity
     * starts. Only the missing permissions are in the result, so granting all of them restarts the
     * search, and denying any shows the Bluetooth notice.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) findDevices() else showBluetoothRequired()
        }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The map and adapter are changed only on the UI thread, whatever thread the scan
            // result arrives on.
            runOnUiThread { addScanResult(result) }
        }
    }

    private val stopScanRunnable = Runnable { stopScan() }

    private val bondStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            // A missing bond state reads as BOND_NONE.
            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
            updateBondState(device.address, bondState)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        loadingDialog = LoadingDialog(this)
        findDevicesButton = findViewById(R.id.btnFindDevices)
        downloadedFilesList = findViewById(R.id.downloadedFilesList)
        downloadedFilesEmpty = findViewById(R.id.tvDownloadedFilesEmpty)

        adapter = DeviceAdapter(onConnectClicked = { connect(it) }, onPairClicked = { pair(it) })
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        findDevicesButton.setOnClickListener { findDevices() }
        findViewById<Button>(R.id.btnRefreshDownloadedFiles).setOnClickListener { showDownloadedFiles() }

        // Paired with unregisterReceiver in onDestroy, so bond changes reach the list only while
        // this activity exists.
        registerReceiver(bondStateReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so files saved while another screen was open show when the user
        // returns.
        showDownloadedFiles()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScan()
        unregisterReceiver(bondStateReceiver)
        loadingDialog.hide()
        BleConnectionManager.clearListener(this)
    }

    private fun showBluetoothRequired() {
        Toast.makeText(this, getString(R.string.bluetooth_required), Toast.LENGTH_LONG).show()
    }

    @SuppressLint("MissingPermission")
    private fun findDevices() {
        // Read once into a local, so the null check and the later calls use the same adapter.
        val btAdapter = bluetoothAdapter
        if (btAdapter == null || !btAdapter.isEnabled) {
            showBluetoothRequired()
            return
        }
        // Only permissions not yet granted are requested. The result callback calls findDevices
        // again, so all checks above run once more.
        val missing = requiredPermissions.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            permissionRequest.launch(missing.toTypedArray())
            return
        }
        // bluetoothLeScanner can be null, for example while Bluetooth is switching off; that case
        // also shows the Bluetooth notice.
        val scanner = btAdapter.bluetoothLeScanner ?: return showBluetoothRequired()

        // Any running scan and its pending timeout are stopped first, so repeated taps never leave
        // two scans or two timers running.
        stopScan()
        // Bonded devices are listed as remembered and not available until the scan sees them.
        devices.clear()
        // Bonded devices fill the list first, in the order bondedDevices returns them; LE and
        // dual-mode types count as BLE.
        btAdapter.bondedDevices.orEmpty().forEach { device ->
            devices[device.address] = DiscoveredDevice(
                address = device.address,
                name = device.name,
                rssi = null,
                isBle = device.type == BluetoothDevice.DEVICE_TYPE_LE ||
                        device.type == BluetoothDevice.DEVICE_TYPE_DUAL,
                txPower = null,
                serviceUuids = null,
                manufacturerData = null,
                isConnectable = null,
                deviceType = device.type,
                bondState = device.bondState,
                majorClass = device.bluetoothClass?.majorDeviceClass,
                deviceClass = device.bluetoothClass?.deviceClass,
                isRemembered = true,
                isAvailable = false,
            )
        }
        adapter.setDevices(devices.values.toList())

        scanning = true
        scanner.startScan(scanCallback)
        // stopScanRunnable ends the scan unless stopScan removes it earlier.
        scanHandler.postDelayed(stopScanRunnable, SCAN_DURATION_MS)
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // The timeout is removed even when no scan is running, so a stale runnable cannot fire
        // later.
        scanHandler.removeCallbacks(stopScanRunnable)
        if (!scanning) return
        scanning = false
        // Any exception while stopping is swallowed; scanning is already false, so the scan counts
        // as over either way.
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }
        // findDevices does not reset this label, so it stays from the first stop on.
        findDevicesButton.text = getString(R.string.scan_again)
    }

    @SuppressLint("MissingPermission")
    private fun addScanResult(result: ScanResult) {
        val device = result.device
        val record = result.scanRecord
        // The earlier row is read only to keep isRemembered, so a bonded device that the scan sees
        // stays marked as remembered.
        val previous = devices[device.address]
        // Writing to an existing key keeps its place in the linked map, so rows do not move as
        // repeated results update RSSI.
        devices[device.address] = DiscoveredDevice(
            address = device.address,
            name = device.name ?: record?.deviceName,
            rssi = result.rssi,
            isBle = true,
            txPower = result.txPower.takeIf { it != ScanResult.TX_POWER_NOT_PRESENT },
            serviceUuids = record?.serviceUuids?.map { it.toString() },
            manufacturerData = record?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.let { data ->
                data.valueAt(0).joinToString("") { "%02X".format(it) }
            },
            isConnectable = result.isConnectable,
            deviceType = device.type,
            bondState = device.bondState,
            majorClass = device.bluetoothClass?.majorDeviceClass,
            deviceClass = device.bluetoothClass?.deviceClass,
            isRemembered = previous?.isRemembered ?: false,
        )
        adapter.setDevices(devices.values.toList())
    }

    private fun updateBondState(address: String, bondState: Int) {
        // Bond changes for addresses that are not in the list are ignored.
        val device = devices[address] ?: return
        devices[address] = device.copy(bondState = bondState)
        adapter.setDevices(devices.values.toList())
    }

    @SuppressLint("MissingPermission")
    private fun pair(info: DiscoveredDevice) {
        val device = bluetoothAdapter?.getRemoteDevice(info.address) ?: return
        // createBond returns false when bonding cannot start. On success the row shows the
        // device's state at once, and the broadcast receiver reports later changes.
        if (device.createBond()) {
            updateBondState(info.address, device.bondState)
        }
    }

    private fun connect(info: DiscoveredDevice) {
        // getRemoteDevice builds the device from the stored address, so the row's address is
        // enough to connect.
        val device = bluetoothAdapter?.getRemoteDevice(info.address) ?: return showBluetoothRequired()
        stopScan()
        loadingDialog.show("Connecting to ${info.name ?: info.address}...")
        // ConnectedDeviceActivity takes the listener over and clears it, so it is set before each
        // connect.
        BleConnectionManager.setListener(this)
        BleConnectionManager.connect(this, device, info)
    }

    override fun onConnected() {
        // Dialog and navigation changes run on the UI thread, whatever thread the connection
        // callback comes on.
        runOnUiThread {
            loadingDialog.hide()
            startActivity(Intent(this, ConnectedDeviceActivity::class.java))
        }
    }

    override fun onConnectionFailed(status: Int) {
        runOnUiThread {
            loadingDialog.showResult("Connection failed (status $status).")
        }
    }

    override fun onDisconnected() {
        runOnUiThread { loadingDialog.showResult("Disconnected.") }
    }

    private fun showDownloadedFiles() {
        val groups = DownloadedFileStore.groupedDownloads(this)
        downloadedFilesList.removeAllViews()
        // The empty note shows only when there are no groups, and the list is rebuilt from scratch
        // on each call.
        downloadedFilesEmpty.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        groups.forEach { group ->
            val header = StringBuilder(group.deviceName)
            group.deviceIdentifier?.let {
                header.append("\n").append(getString(R.string.downloaded_device_id_label, it))
            }
            // getQuantityString picks the plural form from the file count and also formats that
            // count into the text.
            header.append("\n").append(
                resources.getQuantityString(R.plurals.downloaded_file_count, group.files.size, group.files.size)
            )
            downloadedFilesList.addView(TextView(this).apply {
                text = header
                setTextColor(getColor(R.color.black))
                // Padding values are raw pixels, not dp.
                setPadding(0, 24, 0, 8)
            })
            group.files.forEach { file ->
                downloadedFilesList.addView(TextView(this).apply {
                    // file.length() gives the size in bytes of the saved file.
                    text = "${file.name} (${getString(R.string.file_size_bytes, file.length())})"
                    setPadding(24, 4, 0, 4)
                })
            }
        }
    }
}

/*
 * Robolectric tests that drive the app from the splash screen into MainActivity's device list and
 * cover scanning, pairing, connecting, refused or failed links, and the downloaded-files list.
 * Each test inherits LoggerHarness, so permissions are granted and the logger is in range before
 * it runs, and the shared BleConnectionManager is reset afterwards. Most tests start with scan()
 * and read list rows through row(). Assertions check visible texts, toasts, the loading dialog's
 * message and the activity that was started next.
 */
package com.example.bluetoothinfo

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : LoggerHarness() {

    /**
     * Collects the text of every shown TextView with non-blank text, depth-first, so assertions on
     * it depend on layout order.
     */
    private fun texts(activity: MainActivity) = visibleTexts(activity.window.decorView)

    private fun row(activity: MainActivity, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Forces a layout pass: measure(0, 0) passes UNSPECIFIED specs and the 1000x2000 box gives
        // the holders room. Without it the adapter position may have no holder, and the `!!` would
        // throw.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Enters through the splash as a launcher would. The click starts the scan, and idle() runs
     * the posted work that delivers the scan results.
     */
    private fun scan(): MainActivity {
        val main = launchFromSplash() as MainActivity
        main.findViewById<Button>(R.id.btnFindDevices).performClick()
        idle()
        return main
    }

    @Test
    fun splashShowsForAMomentThenHandsOverToTheDeviceList() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // No activity is started at 1,100 ms but one is at 1,200 ms, which pins the hand-over
        // delay between those two points.
        idle(1_100)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue("Back must not return to the splash", splash.isFinishing)

        // Pressing Back and then destroying the splash before its delay runs must cancel the
        // pending hand-over.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.get().onBackPressedDispatcher.onBackPressed()
        left.pause().stop().destroy()
        idle(1_200)
        assertNull("Back during the splash must open nothing", shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun scanListsTheLoggerAndARememberedDeviceOutOfRange() {
        // The bonded device has no scan result. It still appears as row 0, "Not available", with a
        // disabled Connect button, above the logger in row 1.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val remembered = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(remembered).setName("Old logger")
        shadowOf(remembered).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(remembered))

        val main = scan()
        val rows = (0..1).map { visibleTexts(row(main, it)) }
        assertEquals(listOf("Old logger (Classic)", "Not available", "MAC: 00:11:22:33:44:55\nBond State: Paired\n", "Connect", "Unavailable"), rows[0])
        assertEquals(listOf("HSI-Logger (BLE)", "Available", "MAC: 24:6F:28:1A:2B:3C\nBond State: Not Paired\n", "Connect", "Pair"), rows[1])
        assertFalse(row(main, 0).findViewById<Button>(R.id.btnConnect).isEnabled)

        // Ten seconds later the button reads "Scan again", so the test expects the scan to have
        // ended by then.
        idle(10_000)
        assertEquals("Scan again", main.findViewById<Button>(R.id.btnFindDevices).text.toString())
    }

    @Test
    fun findDevicesWithBluetoothOffAsksForIt() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        scan()
        assertEquals(app.getString(R.string.bluetooth_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pairBondsTheDeviceAndTheRowFollowsItsBondState() {
        val main = scan()
        // Only the broadcast says BONDING; the device's own bond state is untouched, yet the row
        // must show "Pairing…" and disable Pair. The logger is row 0 here because no device is
        // bonded.
        val intent = Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, logger.device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING)
        app.sendBroadcast(intent)
        idle()
        val pair = row(main, 0).findViewById<Button>(R.id.btnPair)
        assertEquals("Pairing…", pair.text.toString())
        assertFalse(pair.isEnabled)

        shadowOf(logger.device).setBondState(BluetoothDevice.BOND_NONE)
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        idle()
        // Lets the shadow's createBond report success. After the click the device must be bonded
        // and the Pair button hidden.
        shadowOf(logger.device).setCreatedBond(true)
        row(main, 0).findViewById<Button>(R.id.btnPair).performClick()
        idle()
        assertEquals(BluetoothDevice.BOND_BONDED, logger.device.bondState)
        assertEquals(View.GONE, row(main, 0).findViewById<Button>(R.id.btnPair).visibility)
    }

    @Test
    fun connectOpensTheDeviceScreen() {
        val main = scan()
        row(main, 0).findViewById<Button>(R.id.btnConnect).performClick()
        idle()
        assertEquals(ConnectedDeviceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(logger.address, BleConnectionManager.getCurrentDeviceInfo()!!.address)
    }

    @Test
    fun aRefusedConnectionIsShownAndTheListStays() {
        // The refused link must leave the user on the list, with the status shown in the loading
        // dialog.
        logger.refuseConnections = true
        val main = scan()
        row(main, 0).findViewById<Button>(R.id.btnConnect).performClick()
        idle()
        assertEquals("Connection failed (status 133).", loadingMessage())
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aLoggerThatCannotNotifyFailsToConnectAndItsLinkIsClosed() {
        // Reinstalls the logger without the notify property, so the connection must fail with
        // status 257. The GATT handle must be released and the manager must not be ready.
        logger = FakeLogger(notifies = false).install(app)
        val main = scan()
        row(main, 0).findViewById<Button>(R.id.btnConnect).performClick()
        idle()
        assertEquals("Connection failed (status 257).", loadingMessage())
        assertNull(BleConnectionManager.getGatt())
        assertFalse(BleConnectionManager.isReady())
    }

    @Test
    fun downloadedFilesAreGroupedByDeviceAndRefreshed() {
        val main = launchFromSplash() as MainActivity
        assertTrue(texts(main).contains("No files downloaded yet."))

        val folder = DownloadedFileStore.deviceDirectory(app, deviceInfo()).apply { mkdirs() }
        folder.resolve("LOG1.CSV").writeText("a,b\n")
        folder.resolve("LOG2.CSV").writeText("c\n")
        // There is no idle() after the click, so the test relies on the refresh running
        // synchronously. LOG1.CSV holds "a,b\n", which is 4 bytes, hence "(4 B)".
        main.findViewById<Button>(R.id.btnRefreshDownloadedFiles).performClick()
        val shown = texts(main)
        assertFalse(shown.contains("No files downloaded yet."))
        assertTrue(shown.toString(), shown.contains("HSI-Logger\nID: 24:6F:28:1A:2B:3C\n2 files"))
        assertTrue(shown.toString(), shown.contains("LOG1.CSV (4 B)"))
    }
}

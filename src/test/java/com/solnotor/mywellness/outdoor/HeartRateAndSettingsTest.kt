/*
 * Runs the heart-rate strap flow and the audio settings on Robolectric's Bluetooth shadows. The
 * monitor screen scans and lists advertising straps. On a tap it connects over GATT, stores the
 * strap's address and moves the strap from the list to a connected card. A change on the strap's
 * measurement characteristic then reaches both the GPS tracker's listener and the outdoor screen's
 * toolbar. The settings screen writes its audio switches to shared preferences and opens the
 * monitor screen.
 */
package com.solnotor.mywellness.outdoor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ble.endpoints.HeartRateService
import com.solnotor.mywellness.outdoor.features.HrMonitorActivity
import com.solnotor.mywellness.outdoor.features.NotificationText
import com.solnotor.mywellness.outdoor.features.OutdoorActivity
import com.solnotor.mywellness.outdoor.features.SettingsActivity
import com.solnotor.tgapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import testing.BtleHost
import testing.OutdoorDevice
import testing.Peripheral
import tracking.GpsActivityTracker

@RunWith(RobolectricTestRunner::class)
class HeartRateAndSettingsTest {
    private val device = OutdoorDevice()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    init {
        // Scan, connect and the app's broadcast permission are granted before any screen is built,
        // in every test.
        shadowOf(device.context as android.app.Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, "com.solnotor.tgapp.BLE_DATA_BROADCAST",
        )
    }

    /**
     * Searches the whole decor view and fails at once if the id is absent.
     */
    private fun <T : View> android.app.Activity.find(id: Int): T = window.decorView.findViewById<T>(id)!!

    @Test
    fun aStrapFoundInTheScanIsConnectedAndItsHeartRateReachesTheOutdoorScreen() {
        // Bluetooth is on before the monitor screen starts, so it scans rather than showing the
        // off error.
        shadowOf(adapter).setEnabled(true)
        val monitor = Robolectric.buildActivity(HrMonitorActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, monitor.find<View>(R.id.scanning_layout).visibility)
        // Straps advertising the heart-rate service.
        val strap = BtleHost.advertise("00:11:22:33:44:01", HeartRateService.SERVICE_UUID, name = "Strap A")
        BtleHost.advertise("00:11:22:33:44:02", HeartRateService.SERVICE_UUID, name = "Strap B")
        val list = monitor.find<RecyclerView>(R.id.devices_list)
        // The list is measured and laid out by hand so that its rows exist as children to read.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(listOf("Strap A", "Strap B"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.hr_name)!!.text.toString() })

        // The tap creates the GATT client that is looked up next; the service is added and the
        // connection reported only after it.
        list.getChildAt(0).performClick()
        val measurement = Peripheral.characteristic(HeartRateService.HeartRateCharacteristics.HEART_RATE_MEASUREMENT_UUID)
        val gatt = shadowOf(strap).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(Peripheral.service(HeartRateService.SERVICE_UUID, measurement))
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Runs the main-looper work posted by the connection callback before the card is checked.
        ShadowLooper.idleMainLooper()
        val card = monitor.find<View>(R.id.connected_device)
        assertEquals("Strap A" to "Connected", card.findViewById<TextView>(R.id.device_name)!!.text.toString() to card.findViewById<TextView>(R.id.device_status)!!.text.toString())
        // The connected address is kept under "address" in the connected_device preferences.
        assertEquals(strap.address, device.context.getSharedPreferences("connected_device", Context.MODE_PRIVATE).getString("address", null))
        // The connected strap leaves the list; the row that showed its progress now shows the other strap.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.getChildAt(0)
        assertEquals("Strap B", row.findViewById<TextView>(R.id.hr_name)!!.text.toString())
        // In the reused row, the status view is visible again and the connection progress is
        // hidden.
        assertEquals(View.VISIBLE to View.GONE, row.findViewById<View>(R.id.status)!!.visibility to row.findViewById<View>(R.id.progress_hr_connection)!!.visibility)

        // The outdoor screen attaches the tracker to the connected strap and shows its heart rate.
        val tracker = GpsActivityTracker.getOrCreate(device.context)
        val heartRates = mutableListOf<Int>()
        // Set before the outdoor screen opens; only heart rates are recorded.
        tracker.setListener(object : GpsActivityTracker.Listener {
            override fun onLocationUpdated(point: entities.GpsPoint) {}
            override fun onHeartRateUpdated(heartRate: Int) { heartRates += heartRate }
            override fun onActivityStatusChanged(activity: entities.GpsActivity) {}
        })
        val outdoor = Robolectric.buildActivity(OutdoorActivity::class.java).setup().get()
        // In the standard heart-rate measurement layout, a flags byte of 0 means the rate is one
        // unsigned byte, here 72.
        measurement.value = byteArrayOf(0, 72)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(72), heartRates)
        // The rate is shown as the title of a toolbar menu item.
        assertEquals("72", outdoor.find<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.heart_rate_value).title.toString())
    }

    @Test
    fun aScanWithBluetoothOffShowsTheError() {
        shadowOf(adapter).setEnabled(false)
        Robolectric.buildActivity(HrMonitorActivity::class.java).setup()
        // Starting the screen with the adapter off shows this toast.
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun audioSettingsAreWrittenForTheService() {
        shadowOf(adapter).setEnabled(true)
        val outdoor = Robolectric.buildActivity(OutdoorActivity::class.java).setup().get()
        outdoor.find<View>(R.id.settings_button).performClick()
        // The settings screen is built from the intent that the outdoor screen's button started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(outdoor).nextStartedActivity).setup().get()
        val prefs = device.context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE)
        // Notification text is on before any switch is touched.
        assertEquals(true, NotificationText.isEnabled(device.context))

        val rows = settings.find<RecyclerView>(R.id.devices_list).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        assertEquals(listOf("Time", "Distance", "Pace", "Calories"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.title)!!.text.toString() })
        // Row index 2 is Pace.
        rows.getChildAt(2).findViewById<View>(R.id.audio_switch)!!.performClick()
        settings.find<View>(R.id.audio_row).findViewById<View>(R.id.audio_switch)!!.performClick()
        // Missing keys read as true through the default, so only PACE shows as off.
        assertEquals(listOf(true, true, false, true), listOf("TIME", "DISTANCE", "PACE", "CALORIES").map { prefs.getBoolean(it, true) })
        assertEquals(false, NotificationText.isEnabled(device.context))

        settings.find<View>(R.id.hr_monitor_button).performClick()
        assertEquals(HrMonitorActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}

/*
 * Drives the search screen that the manifest names as the launcher, with ChargerStandIn sending
 * ACTION_FOUND broadcasts. The tests check how btn_search switches the two panels and starts
 * discovery, and which found devices become rows. They also check how btn_refresh toggles
 * discovery and its label, the toast shown when Bluetooth is off, and that destroying the activity
 * leaves no ACTION_FOUND receiver.
 */
package com.soldera.www.blecharger

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.soldera.www.blecharger.stubs.ChargerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val charger = ChargerStandIn(context)

    /** Starts the app's launcher activity, as the manifest gives it, with Bluetooth on or off. */
    private fun start(bluetoothOn: Boolean = true): NewSearchActivity {
        // The shadow adapter decides whether the activity sees Bluetooth as on.
        shadowOf(adapter).setEnabled(bluetoothOn)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // This fails if the manifest's launcher is anything other than NewSearchActivity.
        assertEquals(NewSearchActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(NewSearchActivity::class.java, intent).setup().get()
    }

    private fun NewSearchActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling lets posted work and broadcasts finish before the test asserts.
        idleMainLooper()
    }

    /**
     * This is the list's adapter; its count is the number of rows.
     */
    private fun NewSearchActivity.rows() = findViewById<ListView>(R.id.lv_searchResult).adapter

    @Test
    fun searchListsFoundCharger() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_search).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cl_search_result).visibility)

        activity.click(R.id.btn_search)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cl_search).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_search_result).visibility)
        // The search button starts a real discovery on the shadow adapter.
        assertTrue(adapter.isDiscovering)

        charger.advertise()
        idleMainLooper()
        assertEquals(1, activity.rows().count)
        val row = activity.rows().getView(0, null, activity.findViewById(R.id.lv_searchResult))
        assertEquals("X-Charger 01", row.findViewById<TextView>(R.id.device_name).text)
        assertEquals("00:11:22:33:44:55", row.findViewById<TextView>(R.id.device_address).text)
        assertEquals(" Rssi:1", row.findViewById<TextView>(R.id.device_rssi).text)
    }

    @Test
    fun otherNamesAndRepeatsAddNoRows() {
        val activity = start()
        activity.click(R.id.btn_search)
        // A device with another name and a second broadcast from the same charger both add no row.
        ChargerStandIn(context, "Headphones", "00:11:22:33:44:66").advertise()
        charger.advertise()
        charger.advertise()
        idleMainLooper()
        assertEquals(1, activity.rows().count)
    }

    @Test
    fun refreshStopsOrRestartsDiscovery() {
        val activity = start()
        activity.click(R.id.btn_search)
        charger.advertise()
        val refresh = activity.findViewById<Button>(R.id.btn_refresh)

        // Refresh during discovery stops it and keeps the rows already found.
        activity.click(R.id.btn_refresh)
        assertFalse(adapter.isDiscovering)
        assertEquals("Refresh", refresh.text)

        assertEquals(1, activity.rows().count)
        // Refresh while stopped clears the rows and starts discovery again.
        activity.click(R.id.btn_refresh)
        assertTrue(adapter.isDiscovering)
        assertEquals("Stop search", refresh.text)
        assertEquals(0, activity.rows().count)

        // A discovery-finished broadcast resets the label even though no button was pressed.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idleMainLooper()
        assertEquals("Refresh", refresh.text)
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        val activity = start(bluetoothOn = false)
        activity.click(R.id.btn_search)
        // With the adapter off, the search shows this toast and starts no discovery.
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast())
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun leavingSearchStopsItsReceiver() {
        shadowOf(adapter).setEnabled(true)
        Robolectric.buildActivity(NewSearchActivity::class.java).setup().destroy()
        // An empty result means that onDestroy unregistered the receiver registered for
        // ACTION_FOUND.
        assertTrue(shadowOf(context).getReceiversForIntent(Intent(BluetoothDevice.ACTION_FOUND)).isEmpty())
    }
}

package com.soldera.www.blecharger

import android.bluetooth.BluetoothManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.soldera.www.blecharger.bat.voltage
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

@RunWith(RobolectricTestRunner::class)
class ChargerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val charger = ChargerStandIn(context)

    /** Finds the charger, taps its row and opens the MainActivity that the tap asks for. */
    private fun connect(): MainActivity {
        shadowOf(adapter).setEnabled(true)
        val search = Robolectric.buildActivity(NewSearchActivity::class.java).setup().get()
        search.findViewById<View>(R.id.btn_search).performClick()
        charger.advertise()
        idleMainLooper()
        val list = search.findViewById<ListView>(R.id.lv_searchResult)
        // A tap on row 0 must both stop discovery and request MainActivity.
        list.performItemClick(null, 0, 0)
        assertFalse(adapter.isDiscovering)
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // answer() uses the last connectGatt, so it must run after MainActivity's onCreate has
        // connected.
        charger.answer()
        idleMainLooper()
        return main
    }

    /** A frame: batmsg1's 18 values, batmsg2's 18 values, temp_ex1 and temp_ex2. */
    private fun frame(current2: Int, power2: Int, tempEx1: Int, tempEx2: Int) = intArrayOf(
            500, 40, 12, 30, 95, 14800, 3700, 3700, 3700, 3700, 25, 1, 5, 2, 0, 0, 0, 0,
            current2, 60, power2, 45, 20, 14750, 3700, 3650, 3710, 3690, 27, 9, 8, 3, 1, 2, 3, 4,
            tempEx1, tempEx2)

    /**
     * Reads a view's text through the activity, whichever fragment holds the view.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun chosenChargerFeedsBothScreens() {
        val main = connect()
        assertEquals("X-Charger 01", main.title)
        // send returns true only if the descriptor write happened, so this also checks the
        // notification setup.
        assertTrue(charger.send(*frame(-1234, 77, 31, 28)))
        idleMainLooper()
        // The ch1 views show batmsg2 and the ch2 views show batmsg1: power2 = 77 appears as ch1,
        // and batmsg1's fixed 12 appears as ch2.
        assertEquals("77W", main.text(R.id.tv_ch1_power))
        assertEquals("12W", main.text(R.id.tv_ch2_power))
        assertEquals("20min", main.text(R.id.tv_ch1_resttime))
        assertEquals("Bat2:3.65V", main.text(R.id.tv_ch1_bat2))
        // The expected 4 is batmsg2's ovtm_cur, the last of its 18 values, not its over_current of
        // 8.
        assertEquals("Over current: 4", main.text(R.id.tv_ch1_overcurrent))
        // batmsg2's current of -1234 mA shows on the gauge as -1.2A.
        assertEquals("-1.2A", main.findViewById<View>(R.id.dashboard_view_2).contentDescription)
        main.findViewById<View>(R.id.btn_dashboard).performClick()
        idleMainLooper()
        // The temperatures are crossed: tempEx2 = 28 appears in tv_charge1_temp and tempEx1 = 31
        // in tv_charge2_temp.
        assertEquals("28°C", main.text(R.id.tv_charge1_temp))
        assertEquals("31°C", main.text(R.id.tv_charge2_temp))
    }

    @Test
    fun shortFrameChangesNothing() {
        val main = connect()
        charger.send(*frame(0, 77, 31, 28))
        // copyOf(37) keeps 37 values, 74 bytes, which is less than FRAME_SIZE, so decode gives
        // null. Its tempEx1 of 40 would appear if any part were read.
        charger.send(*frame(0, 99, 40, 41).copyOf(37))
        idleMainLooper()
        assertEquals("77W", main.text(R.id.tv_ch1_power))
        assertEquals("31°C", main.text(R.id.tv_charge2_temp))
    }

    @Test
    fun recreatedDashboardUpdatesOncePerFrame() {
        val main = connect()
        val fragments = main.supportFragmentManager
        val dashboard = fragments.findFragmentByTag("dashboard")!!
        // Detaching and attaching again rebuilds the dashboard's views while the fragment instance
        // stays the same.
        fragments.beginTransaction().detach(dashboard).commitNow()
        fragments.beginTransaction().attach(dashboard).commitNow()
        var updates = 0
        // The watcher is added to the rebuilt view, so it counts only the updates from this frame.
        main.findViewById<TextView>(R.id.tv_charge1_temp).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { updates++ }
        })
        charger.send(*frame(0, 77, 31, 28))
        idleMainLooper()
        // More than one update would mean that each view rebuild adds one more subscription to the
        // bus.
        assertEquals(1, updates)
    }

    @Test
    fun voltageRulesReadFirstNCells() {
        val vol = intArrayOf(3700, 3650, 3710, 3200)
        // With n = 3 only 3700, 3650 and 3710 count, so the high is 3710, the low is 3650 and the
        // difference is 60. With n = 4 the 3200 becomes the low.
        assertEquals(3710, voltage.Bat_GetHighVol(vol, 3))
        assertEquals(3650, voltage.Bat_GetLowVol(vol, 3))
        assertEquals(60, voltage.Bat_GetDiffVol(vol, 3))
        assertEquals(3200, voltage.Bat_GetLowVol(vol, 4))
    }
}

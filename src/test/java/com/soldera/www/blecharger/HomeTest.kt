/*
 * Checks the home screen with no device at all. MainActivity is started with an address that
 * nothing answers, so the only input is a Cbagpro posted straight to the bus. The test first reads
 * the zero defaults shown before any frame, then the values from one frame.
 */
package com.soldera.www.blecharger

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.soldera.www.blecharger.bat.Cbagpro
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeShowsZeroDefaultsThenPostedValues() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("DEVICE_NAME", "X-Charger 01").putExtra("DEVICE_ADDRESS", "00:11:22:33:44:55")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        fun gauge(id: Int) = main.findViewById<View>(id).contentDescription
        assertEquals("Charge cycles: 0", text(R.id.tv_ch1_cycle))
        assertEquals("Overcharged: 0", text(R.id.tv_ch2_overcharge))
        assertEquals("Health: 0", text(R.id.tv_ch1_health))
        assertEquals("Minimum: 0V", text(R.id.tv_ch2_min))
        assertEquals("0", gauge(R.id.dashboard_view_1))

        // Only batmsg2 gets cell and cycle values; batmsg1 gets only a current.
        val m = Cbagpro()
        m.batmsg2.current = -1234
        m.batmsg2.mah_persent = 60
        m.batmsg2.vol_all = 14750
        m.batmsg2.vol = intArrayOf(3700, 3650, 3710, 3690)
        m.batmsg2.cycle = 9
        m.batmsg1.current = 2050
        LiveEventBus.get("notify_change", Cbagpro::class.java).post(m)
        idleMainLooper()

        // A current of -1234 mA appears as -1.2A, and batmsg1's 2050 mA appears on gauge 4 as 2A.
        assertEquals("-1.2A", gauge(R.id.dashboard_view_2))
        assertEquals("60", gauge(R.id.dashboard_view_1))
        assertEquals("2A", gauge(R.id.dashboard_view_4))
        assertEquals("Bat1:3.70V", text(R.id.tv_ch1_bat1))
        // The difference is the highest cell minus the lowest: 3710 - 3650 = 60.
        assertEquals("60mV", text(R.id.tv_ch1_voldiff))
        assertEquals("3.65V", text(R.id.tv_ch1_vollow))
        assertEquals("Charge cycles: 9", text(R.id.tv_ch1_cycle))
        assertEquals("Health: 100%", text(R.id.tv_ch1_health))
        assertEquals("Minimum: 2.9V", text(R.id.tv_ch1_min))
        // Channel 2 reads batmsg1, whose cycle count was left at 0, so its health stays at the
        // default.
        assertEquals("Health: 0", text(R.id.tv_ch2_health))
    }
}

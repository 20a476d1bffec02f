/*
 * Hosts the two charger screens and feeds them from one GATT connection. onCreate adds both
 * fragments once and opens the connection. The callback then chains connection, service discovery
 * and the descriptor write, and turns each notification into a Cbagpro for the bus. The fragments
 * never touch the BluetoothGatt; they only receive decoded objects. onClick swaps visibility by
 * the tags that onCreate gives the fragments, and onDestroy closes the connection that onCreate
 * opened.
 */
package com.soldera.www.blecharger

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.soldera.www.blecharger.bat.Cbagpro
import com.soldera.www.blecharger.ui.dashboard.DashboardFragment
import com.soldera.www.blecharger.ui.home.HomeFragment
import java.util.UUID

/**
 * Connects to the charger that NewSearchActivity passes as DEVICE_ADDRESS, turns on the
 * notifications of its first notifying characteristic and posts each decoded frame on
 * LiveEventBus's "notify_change" channel. Both fragments stay added, so both see every frame; the
 * bottom bar shows one of them at a time.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "MainActivity"
    private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var mBluetoothGatt: BluetoothGatt? = null

    /**
     * Each step is started from the one before it: a connection starts discovery, and discovery
     * turns on notifications. Frames only arrive after both have happened.
     */
    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "state $newState")
            // status is not checked. A disconnect or any other state is only logged, and nothing
            // here reconnects.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Services and characteristics are searched in the order the device reports them. For
            // example, properties 0x12 (READ and NOTIFY) masked with 0x10 give 0x10, so that
            // characteristic is chosen. If none notifies, nothing is enabled and no frame ever
            // arrives.
            val characteristic = gatt.services.flatMap { it.characteristics }.firstOrNull {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            } ?: return
            // This only routes notifications to mGattCallback on this side. The charger starts
            // sending only after the client configuration descriptor is written.
            gatt.setCharacteristicNotification(characteristic, true)
            // Without the standard 0x2902 descriptor the method stops here, and notifications stay
            // off on the device.
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A frame shorter than Cbagpro.FRAME_SIZE decodes to null and is dropped.
            val cbagpro = Cbagpro.decode(characteristic.value) ?: return
            // The bus is the only path from the connection to the screens, and the activity keeps
            // no copy of the decoded object.
            LiveEventBus.get("notify_change", Cbagpro::class.java).post(cbagpro)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The title is null when the DEVICE_NAME extra is missing.
        title = intent.getStringExtra("DEVICE_NAME")
        findViewById<Button>(R.id.btn_home).setOnClickListener(this)
        findViewById<Button>(R.id.btn_dashboard).setOnClickListener(this)
        // On recreation the fragment manager restores both fragments with their tags and hidden
        // state, so adding them again would give duplicates.
        if (savedInstanceState == null) {
            val dashboard = DashboardFragment()
            // commitNow makes both tags findable at once, which onClick's non-null assertions rely
            // on.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, HomeFragment(), "home")
                    .add(R.id.fragment_container, dashboard, "dashboard")
                    .hide(dashboard)
                    .commitNow()
        }

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device = bluetoothManager.adapter.getRemoteDevice(intent.getStringExtra("DEVICE_ADDRESS"))
        // autoConnect is false, so this is a direct connection attempt. It runs on every onCreate,
        // including a recreation, and onDestroy closes the earlier connection.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback)
    }

    override fun onClick(v: View) {
        // Both lookups rely on the fragments added or restored in onCreate; without them the !!
        // throws.
        val home = supportFragmentManager.findFragmentByTag("home")!!
        val dashboard = supportFragmentManager.findFragmentByTag("dashboard")!!
        val transaction = supportFragmentManager.beginTransaction()
        // Any view other than btn_home shows the dashboard, and only the two buttons are
        // registered with this listener.
        if (v.id == R.id.btn_home) {
            transaction.show(home).hide(dashboard)
        } else {
            transaction.show(dashboard).hide(home)
        }
        // commit runs asynchronously, which is why the tests idle the main looper after a click.
        transaction.commit()
    }

    override fun onDestroy() {
        // The safe call covers the case where onCreate never reached connectGatt.
        mBluetoothGatt?.close()
        super.onDestroy()
    }
}

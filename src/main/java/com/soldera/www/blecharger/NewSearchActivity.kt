/*
 * Runs Bluetooth discovery, lists only devices whose name starts with "X-Charger", and opens
 * MainActivity with the name and address of the chosen one. onCreate wires the buttons and list
 * adapter, asks for coarse location on Android 6.0 and later, and registers one receiver for four
 * broadcast actions. A button click calls search, which empties the adapter and starts discovery.
 * Each found broadcast then adds a matching device and refreshes the list, and the finished
 * broadcast restores the refresh button label. The search button also hides the search panel and
 * shows the result panel.
 */
package com.soldera.www.blecharger

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.soldera.www.blecharger.util.StatusBarUtils
import com.soldera.www.blecharger.util.StringUtil

class NewSearchActivity : AppCompatActivity(), AdapterView.OnItemClickListener, View.OnClickListener {
    private var mLeDeviceListAdapter : LeDeviceListAdapter? = null
    private val TAG = "NewSearchActivity"
    /**
     * Decides which panel refreshView shows; only the search button changes it, and only to false.
     */
    private var showSearch = true

    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * One receiver object handles all registered actions; ACTION_STATE_CHANGED reaches onReceive
     * but matches none of its branches.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
                Log.d(TAG, "开始扫描...")
            }

            if (BluetoothDevice.ACTION_FOUND == action) {
                // 发现新设备
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Devices without a name or with another prefix are skipped. The value passed is
                // always 1, so every row shows " Rssi:1".
                if (device != null && device.name != null && device.name.startsWith("X-Charger")) {
                    Log.d(TAG, "${device.name}\t${device.address}")
                    mLeDeviceListAdapter!!.addDevice(device,1);

                    mLeDeviceListAdapter?.notifyDataSetChanged()
                } else {
                    // This log line is also written for devices skipped only because of their
                    // name.
                    Log.d(TAG, "device 是空!!!")
                }
            }

            // Discovery ends either on its own or after cancelDiscovery; in both cases the refresh
            // button gets its refresh label back.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // 恢复按钮
                val btn = findViewById<Button>(R.id.btn_refresh)
                btn.text = StringUtil.getString(this@NewSearchActivity, R.string.btn_refresh)
                Log.d(TAG, "扫描结束.")
            }
        }
    }

    /**
     * Message 1 asks for a list redraw. search posts it right after clearing the adapter, so the
     * emptied list shows before new results arrive.
     */
    val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                mLeDeviceListAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_new)
        supportActionBar!!.hide()

        val btn_refresh = this.findViewById<Button>(R.id.btn_refresh)
        btn_refresh.setOnClickListener(this)
        val btn_search = this.findViewById<Button>(R.id.btn_search)
        btn_search.setOnClickListener(this)
        StatusBarUtils.setWindowStatusBarColor(this, R.color.colorPrimary)

        mLeDeviceListAdapter = LeDeviceListAdapter(this@NewSearchActivity)
        val listView = findViewById<ListView>(R.id.lv_searchResult)
        listView.adapter = mLeDeviceListAdapter
        listView.onItemClickListener = this

        // Only a toast is shown; setup continues without BLE support.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "不支持蓝牙", Toast.LENGTH_SHORT).show()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)){
                    showToast("自Android 6.0开始需要打开位置权限才可以搜索到Ble设备")
                }
                // Request code 1. search does not check whether this permission was granted.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            }
        }

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        registerReceiver(mReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onDestroy() {
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    fun showToast(st: String){
        val toast = Toast.makeText(this, st, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val device: BluetoothDevice? = mLeDeviceListAdapter!!.getDevice(position)
        if (device == null) return
        val intent = Intent(this@NewSearchActivity, MainActivity::class.java)
        intent.putExtra("DEVICE_NAME", device.name)
        intent.putExtra("DEVICE_ADDRESS", device.address)
        // Stopping the scan here also sends the finished broadcast, which resets the refresh
        // label.
        mBluetoothAdapter!!.cancelDiscovery()
        startActivity(intent)
    }

    /**
     * Returns with a toast when there is no adapter or Bluetooth is off. Otherwise it clears old
     * results before starting, so each scan starts from an empty list.
     */
    private fun search() {
        if (mBluetoothAdapter == null) {
            showToast("蓝牙设备打开失败")
            return
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled == true) {
            mLeDeviceListAdapter!!.clear()
            mHandler.sendEmptyMessage(1)
            mBluetoothAdapter?.startDiscovery()
        } else {
            showToast("请打开蓝牙")
            return
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The refresh button toggles. While discovering it stops the scan and shows the
            // refresh label; otherwise it starts a scan and shows the stop label.
            R.id.btn_refresh ->
                if (mBluetoothAdapter != null && mBluetoothAdapter!!.isDiscovering) {
                    mBluetoothAdapter?.cancelDiscovery()
                    val btn = findViewById<Button>(R.id.btn_refresh)
                    btn.text = StringUtil.getString(this@NewSearchActivity, R.string.btn_refresh)
                } else {
                    search()
                    val btn = findViewById<Button>(R.id.btn_refresh)
                    btn.text = StringUtil.getString(this@NewSearchActivity, R.string.btn_stop_search)
                }
            // Starts a scan and switches to the result panel without changing the refresh button
            // label.
            R.id.btn_search ->{
                showSearch = false
                search()
                refreshView()
            }
        }
    }
    /**
     * Shows exactly one of the two panels: the search panel while showSearch is true, the result
     * panel once it is false.
     */
    private fun refreshView() {
        if (showSearch) {
            val cl_search = findViewById<ConstraintLayout>(R.id.cl_search)
            cl_search.visibility = View.VISIBLE
            val cl_searchResult = findViewById<ConstraintLayout>(R.id.cl_search_result)
            cl_searchResult.visibility = View.GONE
        }
        else {
            val cl_search = findViewById<ConstraintLayout>(R.id.cl_search)
            cl_search.visibility = View.GONE
            val cl_searchResult = findViewById<ConstraintLayout>(R.id.cl_search_result)
            cl_searchResult.visibility = View.VISIBLE
        }
    }
}

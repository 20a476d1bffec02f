/*
 * Backs a ListView with discovered Bluetooth devices and the signal value recorded for each. It
 * keeps two parallel lists, where the value at an index belongs to the device at the same index.
 * addDevice either appends a new device or updates the value of one already listed, and getView
 * reads both lists at the same position to fill a newly inflated row. Changes are not announced by
 * the adapter itself, so callers call notifyDataSetChanged afterwards.
 */
package com.soldera.www.blecharger

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class LeDeviceListAdapter(val context: Activity) : BaseAdapter() {
    private var mLeDevices : ArrayList<BluetoothDevice> = ArrayList()
    /**
     * Holds the value for the device at the same index in mLeDevices; getView reads it by
     * position, so both lists must always grow and clear together.
     */
    private var mRssi_array : ArrayList<Int> = ArrayList()
    private var mInflator: LayoutInflater
    init{
        mInflator = context.layoutInflater
    }
    override fun getCount(): Int {
        return mLeDevices.size
    }

    override fun getItem(position: Int): Any {
        return mLeDevices[position]
    }

    override fun getItemId(position: Int): Long {
        // The row position doubles as the id, so after clear and refill the same id can refer to a
        // different device.
        return position.toLong()
    }

    override fun getView(position: Int, originView: View?, viewGroup: ViewGroup?): View {
        val view : View
        var device_name : String
        // A fresh row is inflated on every call and originView is ignored.
        view = mInflator.inflate(R.layout.list_ble_device_new, viewGroup, false)
        val tv_device_address = view.findViewById<TextView>(R.id.device_address)
        val tv_device_name = view.findViewById<TextView>(R.id.device_name)
        val tv_device_rssi = view.findViewById<TextView>(R.id.device_rssi)
        val device = mLeDevices[position]


        // doing null check on device name
        device_name = "no device name"
        val name = device.name
        if (name != null && name.isNotEmpty()) {
            device_name = name
        }

        tv_device_name.text = device_name
        tv_device_address.text = device.address
        // For a stored value of -60 the row shows " Rssi:-60".
        tv_device_rssi.text = " Rssi:"+mRssi_array[position]

        return view
    }
    fun addDevice(device: BluetoothDevice?, rssi: Int) {
        // contains relies on BluetoothDevice equality, which compares addresses, so a device seen
        // again updates its value instead of adding a second row.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device!!)
            mRssi_array.add(rssi)
        } else {
            val position = mLeDevices.indexOf(device)
            mRssi_array[position] = rssi
        }
    }

    fun getDevice(position: Int): BluetoothDevice = mLeDevices[position]

    fun clear() {
        mLeDevices.clear()
        mRssi_array.clear()
    }

}

package com.soldera.www.blecharger.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Stand-in for an X-Charger two-channel charger, a device that can't run under Robolectric. It is
 * found by discovery, answers the app's connection and service discovery with one service whose
 * characteristic notifies, and, once the app has turned those notifications on, sends frames that
 * it encodes from the values it is given.
 */
class ChargerStandIn(private val context: Context, val name: String = "X-Charger 01",
                     val address: String = "00:11:22:33:44:55") {
    val device: BluetoothDevice = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter.getRemoteDevice(address)
    private val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)

    init {
        shadowOf(device).setName(name)
        characteristic.addDescriptor(BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Is found: broadcasts ACTION_FOUND with this device, as a running discovery does. */
    fun advertise() {
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /** Answers the app's last connectGatt: offers its service, then reports the connection. */
    fun answer() {
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        gatt.addDiscoverableService(service)
        gatt.allowCharacteristicNotification(characteristic)
        gatt.notifyConnection(address)
    }

    /**
     * Sends one frame holding each value as a little-endian signed 16-bit number, in the order
     * given. Returns false, sending nothing, until the app has written the enable value to the 0x2902
     * descriptor.
     */
    fun send(vararg values: Int): Boolean {
        val gatt = shadowOf(device).bluetoothGatts.last()
        val written = shadowOf(gatt).latestWrittenBytes
        if (!BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(written)) return false
        val frame = ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { frame.putShort(it.toShort()) }
        characteristic.value = frame.array()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        return true
    }
}

/*
 * Shows discovered Bluetooth devices in a RecyclerView, one row each, with connect and pair
 * buttons that pass that row's device to the caller's lambdas. setDevices replaces the list and
 * lets DiffUtil compute the row changes. Rows are matched by address and their contents compared
 * with equals. Ids derived from the address keep row identity stable across updates. Each VH looks
 * up its views once, and bind recomputes text, color and button state from the device on every
 * rebind.
 */
package com.example.bluetoothinfo

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(
    private val onConnectClicked: (DiscoveredDevice) -> Unit,
    private val onPairClicked: (DiscoveredDevice) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.VH>() {

    /**
     * Changed only by setDevices; every other method reads it by position.
     */
    private val items = mutableListOf<DiscoveredDevice>()

    init {
        // Works together with getItemId, which must return a stable value per device.
        setHasStableIds(true)
    }

    fun setDevices(devices: List<DiscoveredDevice>) {
        // The diff runs synchronously on the calling thread and reads the old list from items, so
        // it must finish before items is replaced.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size
            override fun getNewListSize() = devices.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                items[oldItemPosition].address == devices[newItemPosition].address
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                items[oldItemPosition] == devices[newItemPosition]
        })
        items.clear()
        items.addAll(devices)
        // Dispatched only after items holds the new list, so the resulting binds read new data.
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_device, parent, false)
        return VH(v, onConnectClicked, onPairClicked)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    /**
     * Derived from the address string's hash, so the same device keeps its id across setDevices
     * calls.
     */
    override fun getItemId(position: Int): Long = items[position].address.hashCode().toLong()

    class VH(
        itemView: View,
        private val onConnectClicked: (DiscoveredDevice) -> Unit,
        private val onPairClicked: (DiscoveredDevice) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameTv: TextView = itemView.findViewById(R.id.name)
        private val statusTv: TextView = itemView.findViewById(R.id.status)
        private val detailTv: TextView = itemView.findViewById(R.id.detail)
        private val connectBtn: Button = itemView.findViewById(R.id.btnConnect)
        private val pairBtn: Button = itemView.findViewById(R.id.btnPair)

        fun bind(d: DiscoveredDevice) {
            // A null name falls back to a localized placeholder.
            val display = d.name ?: itemView.context.getString(R.string.unknown_device_name)
            val kind = if (d.isBle) {
                itemView.context.getString(R.string.connection_type_ble)
            } else {
                itemView.context.getString(R.string.connection_type_classic)
            }
            nameTv.text = itemView.context.getString(R.string.device_name_with_type, display, kind)

            // Show availability status
            statusTv.text = if (d.isAvailable) {
                itemView.context.getString(R.string.device_status_available)
            } else {
                itemView.context.getString(R.string.device_status_not_available)
            }

            // Color the status based on availability
            val statusColor = if (d.isAvailable) {
                0xFF15803D.toInt()  // Green
            } else {
                0xFFDC2626.toInt()  // Red
            }
            statusTv.setTextColor(statusColor)

            // Show bond state if available
            val bondState = d.bondState
            // When bondState is null the detail is only the MAC line.
            val detailText = buildString {
                append("MAC: ${d.address}\n")
                if (bondState != null) {
                    append("Bond State: ${bondStateToString(bondState)}\n")
                }
            }
            detailTv.text = detailText

            // Enable/disable connect button based on availability
            connectBtn.isEnabled = d.isAvailable
            // Reassigned on every bind so a recycled row calls back with its current device.
            connectBtn.setOnClickListener { onConnectClicked(d) }

            // Pair button: disabled when unavailable or pairing, hidden once paired
            if (!d.isAvailable) {
                // Availability is checked first, so an unavailable bonded device shows a disabled
                // button rather than hiding it.
                pairBtn.visibility = View.VISIBLE
                pairBtn.isEnabled = false
                pairBtn.text = itemView.context.getString(R.string.device_status_unavailable)
            } else if (bondState == BluetoothDevice.BOND_BONDED) {
                // The other branches set VISIBLE again, so a recycled row that was hidden here
                // reappears.
                pairBtn.visibility = View.GONE
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                pairBtn.visibility = View.VISIBLE
                // The disabled branches keep any listener left from an earlier bind, which cannot
                // fire while the button is disabled.
                pairBtn.isEnabled = false
                pairBtn.text = itemView.context.getString(R.string.device_pairing)
            } else {
                pairBtn.visibility = View.VISIBLE
                pairBtn.isEnabled = true
                pairBtn.text = itemView.context.getString(R.string.device_pair)
                pairBtn.setOnClickListener { onPairClicked(d) }
            }
        }

        // Maps the BluetoothDevice bond constants to fixed English labels; any other value gives
        // "Unknown".
        private fun bondStateToString(state: Int): String {
            return when (state) {
                BluetoothDevice.BOND_NONE -> "Not Paired"
                BluetoothDevice.BOND_BONDING -> "Pairing"
                BluetoothDevice.BOND_BONDED -> "Paired"
                else -> "Unknown"
            }
        }
    }
}

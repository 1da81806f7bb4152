/*
 * Shows found Bluetooth devices in a RecyclerView and lets each row's button connect or
 * disconnect. A connect click asks Helper for permissions and calls
 * BluetoothService.connectToDevice with the row's address and position. It then waits for a local
 * "STATE_BLUETOOTH" broadcast. Only a "Connected" state carrying this row's position marks the row
 * connected and sets Helper.isActionEnable. A disconnect click resets the row and that flag at
 * once, then calls closeConnection. The isConnected flags of the list items are the per-row state,
 * and they are changed in place.
 */
package com.example.ins_blueread_tools.adapter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.communication.BluetoothService
import com.example.ins_blueread_tools.help.Helper

/**
 * messages is read by index on every bind and click, and its items are mutated, so the caller's
 * list sees the connection state.
 */
class DeviceListAdapter(
    private val messages: List<DeviceInfos>,
    context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context: Context = context


    /**
     * The click listener is set once per holder in init, so a recycled view keeps one listener
     * that reads its position only when clicked.
     */
    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textName: TextView = itemView.findViewById(R.id.deviceName)
        val textAddresse: TextView = itemView.findViewById(R.id.deviceAddresse)
        val btn: Button = itemView.findViewById(R.id.deviceConnect)

        init {
            btn.setOnClickListener {
                // adapterPosition is read at click time, so the branch follows whichever device
                // the holder shows now.
                if (!messages[adapterPosition].isConnected) {


                    Helper.askPerm()

                    Log.i("LOOP", "HOW MANY")
                    val device = messages[adapterPosition]
                    val bluetoothService = BluetoothService()
                    // With Bluetooth off, the click only asks for permissions and logs; no
                    // connection is tried and no receiver is registered.
                    if (Helper.isBluetoothEnabled()) {
                        bluetoothService.connectToDevice(
                            device.adresse,
                            Helper.contextGlobal,
                            adapterPosition
                        )


                        // A new receiver is registered on every connect click; it unregisters
                        // itself once this attempt is Connected or Failed.
                        val receiver = object : BroadcastReceiver() {
                            override fun onReceive(context: Context?, intent: Intent?) {

                                if (intent?.action == "STATE_BLUETOOTH") {
                                    val state = intent.getStringExtra("state")
                                    if (state != null) {
                                        // "Failed" unregisters whatever the position is, leaving
                                        // the button and flags as they were; any other state is
                                        // ignored and the receiver stays.
                                        when (state) {
                                            "Connected" -> {
                                                // The !! below throws if a Connected broadcast has
                                                // no "pos". The match uses the holder's position
                                                // when the broadcast arrives, e.g. row 2 matches
                                                // "2".
                                                val posi = intent.getStringExtra("pos")

                                                // Only the row whose connection was confirmed is updated
                                                if (posi!! == adapterPosition.toString()) {
                                                    btn.setBackgroundResource(R.drawable.ic_action_bluetooth_connected)
                                                    messages[adapterPosition].isConnected = true
                                                    Helper.isActionEnable = true
                                                    // A Connected for another row does not reach this
                                                    // line, so the receiver stays registered for later
                                                    // broadcasts.
                                                    LocalBroadcastManager.getInstance(Helper.contextGlobal).unregisterReceiver(this)
                                                }

                                            }
                                            "Failed" -> LocalBroadcastManager.getInstance(Helper.contextGlobal).unregisterReceiver(this)


                                        }
                                    }
                                }
                            }
                        }
                        // Registered with the global context, so the receiver outlives this
                        // holder's view until the attempt ends.
                        LocalBroadcastManager.getInstance(Helper.contextGlobal)
                            .registerReceiver(receiver, IntentFilter("STATE_BLUETOOTH"))


                    }
                } else {
                    // Disconnect sets the icon, the row flag and Helper.isActionEnable before
                    // closing, without waiting for any broadcast.
                    btn.setBackgroundResource(R.drawable.ic_action_bluetooth_not_connected)
                    messages[adapterPosition].isConnected = false
                    val bluetoothService = BluetoothService()
                    bluetoothService.closeConnection()
                    Helper.isActionEnable = false
                }
            }
        }
    }

    /**
     * The layout id doubles as the view type, and it is the same for every position.
     */
    override fun getItemViewType(position: Int): Int {
        // Retournez le type de vue à afficher en fonction de la position
        return R.layout.device_found_adapter

    }

    /**
     * viewType is ignored; every row inflates device_found_adapter unattached, and RecyclerView
     * attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Charge la mise en page de chaque élément de la liste
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.device_found_adapter, parent, false)


        return DeviceHolder(itemView)

    }


    /**
     * Only the two texts are bound here; the button icon changes only through clicks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messages[position]

        // Bind data to views
        if (holder is DeviceHolder) {
            holder.textName.text = m.name
            holder.textAddresse.text = "@ " + m.adresse

        }
    }


    /**
     * Row count follows the list size at each call, so the caller must notify the adapter after
     * changing the list.
     */
    override fun getItemCount(): Int {
        // Retournez le nombre d'éléments dans votre liste
        return messages.size
    }

}

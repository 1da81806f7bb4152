/*
 * Lists the serials of ScannedDevicesInfos records (not RxVersionOKInfos) in a RecyclerView, one
 * text row each. It separately saves or restores such a list as Gson JSON in private preferences
 * named after this class.
 */
package com.example.ins_blueread_tools.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.help.Helper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RxVersionOKListAdapter(
    private val messages: List<ScannedDevicesInfos>,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each adapter class gets its own preferences file, so keys here never collide with lists
     * stored by the Rx or NOK adapters.
     */
    val sharedPreferences = Helper.contextAction.getSharedPreferences(
        RxVersionOKListAdapter::class.java.name,
        Context.MODE_PRIVATE
    )
    val gson: Gson = Gson()

    override fun getItemViewType(position: Int): Int {
        return R.layout.rx_version_ok_received_adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rx_version_ok_received_adapter, parent, false)
        return DeviceHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val infos = messages[position]

        if (holder is DeviceHolder) {
            // Only the serial is shown, bound to the scannedDeviceSN view.
            holder.textSN.text = infos.sn
        }
    }

    override fun getItemCount() = messages.size

    fun saveList(key: String, list: List<ScannedDevicesInfos>) {
        val json = gson.toJson(list)
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun loadList(key: String): List<ScannedDevicesInfos> {
        val json = sharedPreferences.getString(key, null)
        // A missing key gives an empty list; a stored string is decoded with the element type kept
        // by the TypeToken.
        return if (json != null) {
            val type = object : TypeToken<List<ScannedDevicesInfos>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textSN: TextView = itemView.findViewById(R.id.scannedDeviceSN)
    }
}

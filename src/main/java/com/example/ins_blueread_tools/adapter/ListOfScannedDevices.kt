/*
 * Lists scanned devices by serial number and can save or restore such lists as JSON in a private
 * SharedPreferences file. The preferences come from Helper.contextAction when the adapter is
 * built, not from the constructor's context, so that field must be set before construction.
 * saveList and loadList work only on the stored JSON and leave the displayed messages unchanged.
 */
package com.example.ins_blueread_tools.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.help.Helper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ListOfScannedDevices(
    private val messages: List<ScannedDevicesInfos>,
    context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context: Context = context
    val sharedPreferences: SharedPreferences = Helper.contextAction.getSharedPreferences(
        "com.example.ins_blueread_tools.adapter.ListOfScannedDevices", Context.MODE_PRIVATE)
    val gson: Gson = Gson()

    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textSN: TextView = itemView.findViewById(R.id.scannedDeviceSN)
    }

    /**
     * Single view type; the layout id is returned for every position.
     */
    override fun getItemViewType(position: Int): Int {
        // Retournez le type de vue à afficher en fonction de la position
        return R.layout.list_of_scanned_devices

    }

    /**
     * viewType is ignored and every row uses list_of_scanned_devices.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Charge la mise en page de chaque élément de la liste
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_of_scanned_devices, parent, false)


        return DeviceHolder(itemView)

    }


    /**
     * Only the sn field of each entry is shown.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messages[position]

        // Bind data to views
        if (holder is DeviceHolder) {
            holder.textSN.text = m.sn

        }

    }


    override fun getItemCount(): Int {
        // Retournez le nombre d'éléments dans votre liste
        return messages.size
    }

    /**
     * Replaces any list stored under key. apply() writes in the background, so the call returns
     * before the file is written.
     */
    fun saveList(key: String, list: List<ScannedDevicesInfos>) {
        val json = gson.toJson(list)
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun loadList(key: String): List<ScannedDevicesInfos> {
        // A missing key gives an empty list. TypeToken keeps the element type that erasure would
        // drop, so Gson builds ScannedDevicesInfos items. Malformed JSON makes fromJson throw.
        val json = sharedPreferences.getString(key, null)
        return if (json != null) {
            val type = object : TypeToken<List<ScannedDevicesInfos>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

}

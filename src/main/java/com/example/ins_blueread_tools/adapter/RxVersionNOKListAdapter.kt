/*
 * Lists the serials of RxVersionNOKInfos records in a RecyclerView, one text row each. It
 * separately saves or restores such a list as Gson JSON in private preferences named after this
 * class.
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

class RxVersionNOKListAdapter(
    private val messages: List<RxVersionNOKInfos>,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val sharedPreferences = Helper.contextAction.getSharedPreferences(
        RxVersionNOKListAdapter::class.java.name,
        Context.MODE_PRIVATE
    )
    val gson: Gson = Gson()

    override fun getItemViewType(position: Int): Int {
        // The single layout id doubles as the view type, matching the layout onCreateViewHolder
        // inflates.
        return R.layout.rx_version_nok_received_adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rx_version_nok_received_adapter, parent, false)
        return DeviceHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val infos = messages[position]

        if (holder is DeviceHolder) {
            holder.textSN.text = infos.sn
        }
    }

    override fun getItemCount() = messages.size

    fun saveList(key: String, list: List<RxVersionNOKInfos>) {
        val json = gson.toJson(list)
        // Overwrites any earlier value under key; apply commits in memory at once and to disk
        // later.
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun loadList(key: String): List<RxVersionNOKInfos> {
        val json = sharedPreferences.getString(key, null)
        // A key never saved yields an empty list rather than null.
        return if (json != null) {
            // The anonymous TypeToken subclass captures List<RxVersionNOKInfos> so Gson can
            // rebuild the element type.
            val type = object : TypeToken<List<RxVersionNOKInfos>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textSN: TextView = itemView.findViewById(R.id.deviceNOkSN)
    }
}

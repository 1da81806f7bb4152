/*
 * Displays a list of RxInfos records in a RecyclerView, each row labelled Tx or Rx before its
 * serial with the frame text alongside. saveList and loadList separately store and restore any
 * RxInfos list as Gson JSON in private preferences; they do not read or change the displayed list.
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

class RxListAdapter(private val messages: List<RxInfos>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * The preferences file is named after this class's full name, so every instance of this
     * adapter shares the same store.
     */
    val sharedPreferences = Helper.contextAction.getSharedPreferences(RxListAdapter::class.java.name, Context.MODE_PRIVATE)
    val gson:Gson = Gson()

    override fun getItemViewType(position: Int): Int
    {
        // The single layout id doubles as the view type, so every row uses the layout inflated
        // below.
        return R.layout.rx_received_adapter
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rx_received_adapter, parent, false)
        return DeviceHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val infos = messages[position]

        if(holder is DeviceHolder)
        {
            // For sn "A1" and isTX true the label reads "Tx : A1 ", trailing space included; false
            // gives "Rx : A1 ".
            if(infos.isTX)
            {
                holder.textSN.setText("Tx"+" : "+infos.sn+" ")
            } else {
                holder.textSN.setText("Rx"+" : "+infos.sn+" ")
            }
            holder.textFrame.setText(infos.frame)
        }
    }

    override fun getItemCount() = messages.size

    fun saveList(key: String, list: List<RxInfos>)
    {
        val json = gson.toJson(list)
        // Overwrites any earlier value under key; apply updates the in-memory copy at once and
        // writes to disk later.
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun loadList(key: String): List<RxInfos>
    {
        val json = sharedPreferences.getString(key, null)
        return if (json != null)
        {
            // The anonymous TypeToken keeps the element type, so Gson builds RxInfos objects
            // rather than generic maps; malformed JSON makes fromJson throw.
            val type = object : TypeToken<List<RxInfos>>() {}.type
            gson.fromJson(json, type)
        }
        else
        {
            // A key that was never saved yields an empty list rather than null.
            emptyList()
        }
    }

    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val textSN: TextView = itemView.findViewById(R.id.deviceSN)
        val textFrame: TextView = itemView.findViewById(R.id.deviceFrame)
    }
}

/*
 * Lists operating modes, each row with Run and StandBy buttons that send a configuration frame. A
 * click finds the ComInfos in Helper.mode_com whose name is the mode name plus ":Operation" or
 * ":StandBy". It joins that entry's fields after fixed hex tags, turns the string into bytes and
 * passes them through FrameManager.CompleteContent. The frame goes out on one CommunicationThread
 * shared by all rows, started if needed. Right after, a live thread is closed and the listener is
 * asked to close the activity.
 */
package com.example.ins_blueread_tools.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.communication.CommunicationThread
import com.example.ins_blueread_tools.communication.FrameManager
import com.example.ins_blueread_tools.help.Helper
import com.example.ins_blueread_tools.page.OnItemActionListener

class ModeListAdapter(
    private val messages: List<ModeInfos>,
    context: Context,
    private val listener: OnItemActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context: Context=context
    /**
     * Shared by every holder. It is replaced by a new instance when not alive, because a Java
     * Thread can be started only once.
     */
    var comThread= CommunicationThread()
    var frameManager= FrameManager()



    /**
     * Both buttons run the same steps and differ only in the name suffix looked up.
     */
    inner class ModeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textName: TextView = itemView.findViewById(R.id.modeName)
        val btnRun: Button =itemView.findViewById(R.id.run)
        val btnStandBy: Button= itemView.findViewById(R.id.standBy)

        init {


            btnRun.setOnClickListener {
                val name= messages[adapterPosition].name
                // Exact match, e.g. mode "A" looks for "A:Operation"; the first match wins, and no
                // match skips sending.
                val com = Helper.mode_com.find { it.name== name+":Operation" }

                if (com != null) {

                    // Fields are appended as given, unchecked, e.g. preamble "0008", radio "01",
                    // sf "07", channel "03" give "01040204060200082901012A01070D0103".
                    var msg = "01040204"
                    //... send preample
                    msg += "0602" + com.preamble
                    //... send radio cfg
                    msg += "2901" + com.radio
                    //... send SF cfg
                    msg += "2A01" + com.sf
                    //... send CH cfg
                    msg += "0D01" + com.channel
                    Log.e("CMD COM",msg)
                    // What is sent is the result of CompleteContent, not the raw bytes from
                    // HexStr2byte.
                    val frame=Helper.HexStr2byte(msg)
                    val frCom=frameManager.CompleteContent(frame)

                    // In the new-thread branch, start() is called before sendFrame.
                    if (comThread.isAlive) {

                        comThread.sendFrame(frCom)
                    } else {
                        comThread = CommunicationThread()

                        comThread.start()
                        comThread.sendFrame(frCom)
                    }


                }
                // Runs even when no ComInfos matched, so a click on an unconfigured mode still
                // closes a live thread and the activity; with no live thread, nothing happens.
                if (comThread.isAlive) {

                    comThread.closing()
                    listener.onRequestCloseActivity()
                }
            }

            btnStandBy.setOnClickListener {

                val name= messages[adapterPosition].name
                // Same steps as Run but with the ":StandBy" suffix, including closing the thread
                // and activity afterwards.
                val com = Helper.mode_com.find { it.name== name+":StandBy" }

                if (com != null) {

                    var msg = "01040204"
                    //... send preample
                    msg += "0602" + com.preamble
                    //... send radio cfg
                    msg += "2901" + com.radio
                    //... send SF cfg
                    msg += "2A01" + com.sf
                    //... send CH cfg
                    msg += "0D01" + com.channel
                    Log.e("CMD COM",msg)
                    val frame=Helper.HexStr2byte(msg)
                    val frCom=frameManager.CompleteContent(frame)

                    if (comThread.isAlive) {

                        comThread.sendFrame(frCom)
                    } else {
                        comThread = CommunicationThread()

                        comThread.start()
                        comThread.sendFrame(frCom)
                    }


                }
                if (comThread.isAlive) {

                    comThread.closing()
                    listener.onRequestCloseActivity()
                }

            }



        }
    }



    /**
     * One view type for all rows, given by the layout id.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.mode_adapter
    }

    /**
     * Every row inflates mode_adapter, whatever viewType is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.mode_adapter, parent, false)
        return ModeHolder(itemView)
    }

    /**
     * Only the mode name is bound; the buttons read the name again at click time.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messages[position]

        // Bind data to views
        if (holder is ModeHolder) {
            holder.textName.text = m.name

        }

    }

    /**
     * Row count is read from the list on each call.
     */
    override fun getItemCount(): Int {
        // Retournez le nombre d'éléments dans votre liste
        return messages.size
    }
}

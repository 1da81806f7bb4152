/*
 * Activity that shows the entries of Helper.com_name in a RecyclerView through ModeListAdapter,
 * and closes itself when the adapter calls onRequestCloseActivity.
 */
package com.example.ins_blueread_tools.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.adapter.ModeInfos
import com.example.ins_blueread_tools.adapter.ModeListAdapter
import com.example.ins_blueread_tools.help.Helper

class modeCom : AppCompatActivity(), OnItemActionListener {
    private lateinit var recyclerViewMode: RecyclerView
    private lateinit var modeAdapter: ModeListAdapter
    private val newModeInfos = mutableListOf<ModeInfos>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mode_com)
        // Set to true on every creation and never cleared in this class.
        Helper.fromModeCom = true

        //recycle view to display Mode
        recyclerViewMode = findViewById(R.id.modeComView)
        // The activity is passed twice, as context and as the OnItemActionListener for close
        // requests.
        modeAdapter = ModeListAdapter(newModeInfos,this, this)
        recyclerViewMode.setAdapter(modeAdapter)
        recyclerViewMode.setLayoutManager(LinearLayoutManager(this))

        // The adapter already holds this list, so entries copied in afterwards need
        // notifyDataSetChanged to appear.
        newModeInfos.addAll(Helper.com_name)
        modeAdapter.notifyDataSetChanged()
    }

    override fun onRequestCloseActivity() {
        finish()
    }
}

/*
 * Shows a modal dialog with a spinner and a fixed message while an answer is awaited, laid out in
 * code as one horizontal row inside an AlertDialog.
 */
package com.example.ins_blueread_tools.loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class showWaiting : DialogFragment() {

    /**
     * Runs while the fragment is attached, so each requireContext call returns a context instead
     * of throwing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressBar = ProgressBar(requireContext())
        progressBar.isIndeterminate = true
        progressBar.layoutParams = LinearLayout.LayoutParams(100, 100)

        val textView = TextView(requireContext())
        textView.text = "Please wait an answer..."
        textView.textSize = 20F
        textView.setPadding(16, 0, 0, 0)

        val linearLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(progressBar)
            addView(textView)
            // Padding is 10 pixels left and right and 25 top and bottom around the row.
            setPadding(10, 25, 10, 25)
        }

        return AlertDialog.Builder(requireContext())
            .setView(linearLayout)
            .setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
            }
    }
}

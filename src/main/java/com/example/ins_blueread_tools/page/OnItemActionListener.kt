/*
 * Callback contract with one method, invoked to ask its implementer to close an activity.
 */
package com.example.ins_blueread_tools.page

interface OnItemActionListener {
    fun onRequestCloseActivity()
}

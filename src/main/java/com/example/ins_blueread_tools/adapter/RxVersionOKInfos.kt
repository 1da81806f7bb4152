/*
 * Holds the serial of a device listed as version OK.
 */
package com.example.ins_blueread_tools.adapter

data class RxVersionOKInfos(
    val sn:String
)

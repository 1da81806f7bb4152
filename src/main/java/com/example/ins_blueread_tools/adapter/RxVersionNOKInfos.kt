/*
 * Holds the serial of a device listed as version not OK.
 */
package com.example.ins_blueread_tools.adapter

data class RxVersionNOKInfos(
    val sn:String
)

/*
 * Holds the serial of one device found by a scan.
 */
package com.example.ins_blueread_tools.adapter

data class ScannedDevicesInfos(
    val sn:String
)

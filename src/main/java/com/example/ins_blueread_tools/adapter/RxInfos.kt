/*
 * Holds one logged frame: device serial, frame text and transmit flag.
 */
package com.example.ins_blueread_tools.adapter

data class RxInfos(var sn: String, var frame: String, var isTX: Boolean)

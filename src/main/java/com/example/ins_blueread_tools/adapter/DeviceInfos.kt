/*
 * One Bluetooth device row; isConnected is a var so DeviceListAdapter flips it on connect and
 * disconnect clicks.
 */
package com.example.ins_blueread_tools.adapter

data class DeviceInfos(

    val name: String,
    val adresse: String,
    var isConnected: Boolean

)

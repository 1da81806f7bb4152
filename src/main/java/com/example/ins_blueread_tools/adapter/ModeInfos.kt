package com.example.ins_blueread_tools.adapter

/**
 * One radio mode listed by modeCom; its name is matched against the labels of Helper.mode_com.
 */
data class ModeInfos(
    val name: String
)

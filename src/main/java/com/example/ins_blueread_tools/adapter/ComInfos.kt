/*
 * Holds one named radio setting as strings; ModeListAdapter appends preamble, radio, sf and
 * channel verbatim into a hex command.
 */
package com.example.ins_blueread_tools.adapter

data class ComInfos(
    val name: String,
    val radio: String,
    val sf: String,
    val channel: String,
    val preamble: String
)

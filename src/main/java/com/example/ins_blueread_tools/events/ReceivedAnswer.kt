/*
 * Immutable event value that carries a single response string.
 */
package com.example.ins_blueread_tools.events

data class ReceivedAnswer(val response: String)

/*
 * Describes a voice by required id and name; description, language and gender are optional and
 * default to null.
 */
package com.gizwits.cozeSocket.model

data class VoiceDetail(
    val id: String,
    val name: String,
    val description: String? = null,
    val language: String? = null,
    val gender: String? = null
)

/*
 * Carries an agent_id and a voice_id, both non-null strings that must be supplied.
 */
package com.gizwits.cozeSocket.model

data class UpdateUserAgentRequest(
    val agent_id: String,
    val voice_id: String
)

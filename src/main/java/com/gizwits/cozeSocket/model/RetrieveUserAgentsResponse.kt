/*
 * Pairs a msg string with a list of AgentDetail entries in data.
 */
package com.gizwits.cozeSocket.model

data class RetrieveUserAgentsResponse(
    val msg: String,
    val data: List<com.gizwits.cozeSocket.model.AgentDetail>
)

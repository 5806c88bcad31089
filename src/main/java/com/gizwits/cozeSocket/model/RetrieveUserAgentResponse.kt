/*
 * Pairs a msg string with a single AgentDetail held in data.
 */
package com.gizwits.cozeSocket.model

data class RetrieveUserAgentResponse(
    val msg: String,
    val data: AgentDetail
)

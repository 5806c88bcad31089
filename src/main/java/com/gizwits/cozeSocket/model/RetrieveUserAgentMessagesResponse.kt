/*
 * Pairs a msg string with a list of AgentMessageDetail entries in data.
 */
package com.gizwits.cozeSocket.model

data class RetrieveUserAgentMessagesResponse(
    val msg: String,
    val data: List<AgentMessageDetail>
)

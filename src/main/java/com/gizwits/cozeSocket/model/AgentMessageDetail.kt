package com.gizwits.cozeSocket.model

/**
 * 智能体消息记录
 * @property id String - ID
 * @property role String - 角色
 * @property content String - 内容
 * @property create_time Long - 创建时间
 */
data class AgentMessageDetail(
    val id: String,
    val role: String,
    val content: String,
    val create_time: Long
)

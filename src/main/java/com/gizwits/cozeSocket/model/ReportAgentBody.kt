package com.gizwits.cozeSocket.model

/**
 * 上报用户使用智能体body
 * @property total Long - token 总使用数
 * @property input Long - 输入 token使用数
 * @property output Long - 输出 token使用数
 */
data class ReportAgentBody(
    val total: Long,
    val input: Long,
    val output: Long
)

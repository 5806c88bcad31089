package com.gizwits.cozeSocket.model

/**
 * 上报用户使用智能体
 * @property method String - 方法
 * @property body ReportAgentBody
 */
data class ReportUserAgentUsagesRequest(
    val method: String,
    val body: ReportAgentBody
)

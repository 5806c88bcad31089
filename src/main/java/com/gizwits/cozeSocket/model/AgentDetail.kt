package com.gizwits.cozeSocket.model

/**
 * 智能体详情
 * @property id String - ID
 * @property name String? - 名称
 * @property desc String? - 描述信息
 * @property icon_url String? - 图标链接
 * @property voice AgentVoiceDetail - 语音
 * @property voices List<AgentVoiceDetail> - 语音列表
 * @property is_default Boolean - 是否默认
 * @property create_time Long? - 创建时间
 * @property update_time Long? - 更新时间
 */
data class AgentDetail(
    val id: String,
    val name: String? = null,
    val desc: String? = null,
    val icon_url: String? = null,
    val voice: AgentVoiceDetail,
    val voices: List<AgentVoiceDetail>,
    val is_default: Boolean,
    val create_time: Long? = null,
    val update_time: Long? = null
)

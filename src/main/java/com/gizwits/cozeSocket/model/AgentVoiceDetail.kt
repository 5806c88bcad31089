package com.gizwits.cozeSocket.model

/**
 * 智能体语音信息
 * @property id String - ID
 * @property name String - 名称
 * @property desc String - 描述
 * @property language String - 发音语言
 * @property icon_url String - 图标链接
 * @property sample_url String - 示例链接
 * @property create_time Long - 创建时间
 * @property update_time Long - 更新时间
 */
data class AgentVoiceDetail(
    val id: String,
    val name: String,
    val desc: String,
    val language: String,
    val icon_url: String,
    val sample_url: String,
    val create_time: Long,
    val update_time: Long
)

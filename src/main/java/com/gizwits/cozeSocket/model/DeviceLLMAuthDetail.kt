package com.gizwits.cozeSocket.model

/**
 * 设备鉴权信息
 * @property platform_type Long - 平台类型
 * @property token_quota Long - token配额
 * @property coze_realtime Map<String, Any> - Coze Realtime 配置
 * @property coze_websocket Map<String, Any> - Coze WebSocket 配置
 */
data class DeviceLLMAuthDetail(
    val platform_type: Long,
    val token_quota: Long,
    val coze_realtime: Map<String, Any>,
    val coze_websocket: Map<String, Any>
)

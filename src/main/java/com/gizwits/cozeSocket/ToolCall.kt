package com.gizwits.cozeSocket

// 工具调用对象

data class ToolCall(
    val id: String,
    val functionName: String,
    val arguments: String)

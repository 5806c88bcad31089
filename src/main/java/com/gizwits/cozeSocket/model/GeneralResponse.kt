package com.gizwits.cozeSocket.model

/**
 * 通用返回
 * @property msg String - msg
 */
data class GeneralResponse(
    val msg: String
)

package com.gizwits.cozeSocket.model

/**
 * 匿名用户鉴权请求
 * @property openid String - 用户openid
 */
data class AuthAnonymousUserRequest(
    val openid: String
)

package com.gizwits.cozeSocket.model

/**
 * 匿名用户鉴权返回
 * @property msg String - 消息
 * @property data UserDetail - 数据
 */
data class AuthAnonymousUserResponse(
    val msg: String,
    val data: UserDetail,
)

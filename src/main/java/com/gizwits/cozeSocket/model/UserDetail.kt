/*
 * Groups one UserInfoDetail with its UserTokenDetail; neither field may be null.
 */
package com.gizwits.cozeSocket.model

data class UserDetail(
    val user: com.gizwits.cozeSocket.model.UserInfoDetail,
    val token: UserTokenDetail
)

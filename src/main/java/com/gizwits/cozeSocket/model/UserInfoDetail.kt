/*
 * Holds a user's id and username, both required non-null strings.
 */
package com.gizwits.cozeSocket.model

data class UserInfoDetail(
    val id: String,
    val username: String
)

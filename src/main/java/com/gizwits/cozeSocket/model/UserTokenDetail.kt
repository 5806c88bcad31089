/*
 * Holds an access_token, its token_type and an expires_in count stored as a Long.
 */
package com.gizwits.cozeSocket.model

data class UserTokenDetail(
    val access_token: String,
    val token_type: String,
    val expires_in: Long
)

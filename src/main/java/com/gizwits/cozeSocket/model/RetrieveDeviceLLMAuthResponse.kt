/*
 * Pairs a msg string with one DeviceLLMAuthDetail held in data.
 */
package com.gizwits.cozeSocket.model

data class RetrieveDeviceLLMAuthResponse(
    val msg: String,
    val data: DeviceLLMAuthDetail
)

/*
 * Extension functions on CozeSocketSdk obtain an anonymous user credential, keep it in memory and
 * in the "coze_socket_prefs" SharedPreferences, and use it to call the OpenAgent REST endpoints.
 * Each request builds a Retrofit Call from openAgentService, sends applicationId with it, and
 * hands it to executeCall. executeCall turns Retrofit's asynchronous result into onSuccess or
 * onFailure on the caller's ApiCallback. The "current user" variants read currentUserId and
 * currentUserToken through checkUserLoggedIn, so authAnonymousUser or loadUserCredentials must
 * have set them first. handleConversationCompletedEvent parses a chat event and forwards its token
 * counts to the usage report.
 */
package com.gizwits.cozeSocket.api

import android.content.Context
import android.util.Log
import com.gizwits.cozeSocket.CozeSocketSdk
import com.gizwits.cozeSocket.model.AuthAnonymousUserRequest
import com.gizwits.cozeSocket.model.AuthAnonymousUserResponse
import com.gizwits.cozeSocket.model.GeneralResponse
import com.gizwits.cozeSocket.model.ReportAgentBody
import com.gizwits.cozeSocket.model.ReportUserAgentUsagesRequest
import com.gizwits.cozeSocket.model.RetrieveDeviceLLMAuthResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentMessagesResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentsResponse
import com.gizwits.cozeSocket.model.UpdateUserAgentRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.json.JSONObject
import java.util.UUID

/**
 * Log tag shared by every log call in this file.
 */
private const val TAG = "OpenAgentApiExt"

/**
 * 获取匿名用户凭证，然后用于调用所有接口
 */
fun CozeSocketSdk.authAnonymousUser(callback: ApiCallback<AuthAnonymousUserResponse>) {
    // The GUID is read from prefs and generated only on first use, so later calls send the same
    // openid until app data or the "device_guid" key is cleared.
    val deviceGuid = getDeviceGuid(this)
    
    // Delegates to the openid overload with the GUID as openid; failure messages are passed on
    // unchanged.
    authAnonymousUser(deviceGuid, object : ApiCallback<AuthAnonymousUserResponse> {
        override fun onSuccess(response: AuthAnonymousUserResponse) {
            saveUserCredentials(this@authAnonymousUser,response.data.user.id, response.data.token.access_token)
            callback.onSuccess(response)
        }
        
        override fun onFailure(errorMessage: String) {
            callback.onFailure(errorMessage)
        }
    })
}

/**
 * 获取匿名用户凭证，然后用于调用所有接口
 */
fun CozeSocketSdk.authAnonymousUser(openid: String, callback: ApiCallback<AuthAnonymousUserResponse>) {
    val request = AuthAnonymousUserRequest(openid)
    // Only the application id is sent here, since no user token exists yet.
    val call = openAgentService.authAnonymousUser(applicationId, request)
    executeCall(call, object : ApiCallback<AuthAnonymousUserResponse> {
        override fun onSuccess(response: AuthAnonymousUserResponse) {
            // 保存用户凭证
            saveUserCredentials(this@authAnonymousUser, response.data.user.id, response.data.token.access_token)
            callback.onSuccess(response)
        }

        override fun onFailure(errorMessage: String) {
            callback.onFailure(errorMessage)
        }
    })
}

//======================== Helper method ==========================
/**
 * 保存用户凭证
 */
private fun saveUserCredentials(sdk: CozeSocketSdk, userId: String, userToken: String) {
    // These in-memory fields are what checkUserLoggedIn reads; the prefs copy below only serves
    // loadUserCredentials after a restart.
    sdk.currentUserId = userId
    sdk.currentUserToken = userToken
    
    // 保存到SharedPreferences以实现持久化
    val prefs = sdk.context.getSharedPreferences("coze_socket_prefs", Context.MODE_PRIVATE)
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // later loadUserCredentials in the same process sees the new values.
    prefs.edit()
        .putString("user_id", userId)
        .putString("user_token", userToken)
        .apply()
    
    Log.d(TAG, "用户凭证已保存: userId=$userId")
}

/**
 * 从SharedPreferences加载用户凭证
 * @return 是否成功加载用户凭证
 */
fun CozeSocketSdk.loadUserCredentials(): Boolean {
    val prefs = context.getSharedPreferences("coze_socket_prefs", Context.MODE_PRIVATE)
    val userId = prefs.getString("user_id", null)
    val userToken = prefs.getString("user_token", null)
    
    // Both values must be stored; if either is missing it returns false and leaves currentUserId
    // and currentUserToken as they were.
    if (userId != null && userToken != null) {
        currentUserId = userId
        currentUserToken = userToken
        Log.d(TAG, "已加载保存的用户凭证: userId=$userId")
        return true
    }
    
    return false
}

/**
 * 清除用户凭证
 */
fun CozeSocketSdk.clearUserCredentials() {
    // With both fields null, every current-user function only logs and skips its request until
    // credentials are set again. device_guid is kept, so the next authAnonymousUser sends the same
    // openid.
    currentUserId = null
    currentUserToken = null
    
    // 清除SharedPreferences中的凭证
    val prefs = context.getSharedPreferences("coze_socket_prefs", Context.MODE_PRIVATE)
    prefs.edit()
        .remove("user_id")
        .remove("user_token")
        .apply()
    
    Log.d(TAG, "用户凭证已清除")
}


/**
 * 获取设备唯一标识
 * 如果没有保存的设备ID，则生成一个新的并保存
 */
private fun getDeviceGuid(sdk: CozeSocketSdk): String {
    val prefs = sdk.context.getSharedPreferences("coze_socket_prefs", Context.MODE_PRIVATE)
    var deviceId = prefs.getString("device_guid", null)
    
    // A new random UUID is made only when none is stored; afterwards the stored one is always
    // returned.
    if (deviceId == null) {
        // 生成新的设备ID
        deviceId = UUID.randomUUID().toString()
        prefs.edit().putString("device_guid", deviceId).apply()
    }
    
    return deviceId
}

/**
 * 辅助方法：执行并处理API调用
 */
private fun <T : Any> executeCall(call: Call<T>, callback: ApiCallback<T>) {
    call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // isSuccessful means an HTTP 2xx status. Any other status becomes a message such as
            // "Error: 404 - " followed by the server's status text.
            if (response.raw().isSuccessful) {
                // A 2xx response with no body, such as a 204, has a null body and is reported as a
                // failure.
                val body = response.body()
                if (body != null) {
                    callback.onSuccess(body)
                } else {
                    callback.onFailure("Response body is null")
                }
            } else {
                callback.onFailure("Error: ${response.raw().code} - ${response.raw().message}")
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Connection problems and errors while converting the body both arrive here, with only
            // the exception message passed on.
            callback.onFailure("Network error: ${t.message}")
        }
    })
}


/**
 * 清除当前已登录用户的Agent上下文
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.clearCurrentUserAgentContext(callback: ApiCallback<GeneralResponse>) {
    // If no user is logged in, this only logs and the callback is never invoked.
    checkUserLoggedIn(this) { userId, userToken ->
        clearUserAgentContext(userId, userToken, callback)
    }
}

/**
 * 清除用户与Agent的上下文
 */
fun CozeSocketSdk.clearUserAgentContext(userId: String, userToken: String, callback: ApiCallback<GeneralResponse>) {
    val call = openAgentService.clearUserAgentContext(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken
    )

    executeCall(call, callback)
}

/**
 * 处理会话完成事件并自动上报Token用量
 * @param eventJson 事件的JSON字符串
 * @param callback 用量上报回调(可选)
 */
fun CozeSocketSdk.handleConversationCompletedEvent(eventJson: String, callback: ApiCallback<GeneralResponse>? = null) {
    // The try covers only JSON parsing. A missing "data" or "usage" object throws and reaches the
    // catch, while network errors from the report arrive later through the callback.
    try {
        val json = JSONObject(eventJson)
        val eventType = json.optString("event_type")

        // Any other event type is ignored without calling the callback.
        if (eventType == "conversation.chat.completed") {
            // 获取usage数据
            val data = json.getJSONObject("data")
            val usage = data.getJSONObject("usage")

            // Missing counts default to 0. For example, usage {"token_count":120} reports total
            // 120, input 0 and output 0.
            val tokenCount = usage.optLong("token_count", 0)
            val inputCount = usage.optLong("input_count", 0)
            val outputCount = usage.optLong("output_count", 0)

            // 调用上报接口
            reportCurrentUserAgentUsages(
                "token.report",
                tokenCount,
                inputCount,
                outputCount,
                callback ?: object : ApiCallback<GeneralResponse> {
                    // This logging-only callback is used when the caller passes null.
                    override fun onSuccess(response: GeneralResponse) {
                        Log.d(TAG, "Token用量上报成功")
                    }

                    override fun onFailure(errorMessage: String) {
                        Log.e(TAG, "Token用量上报失败: $errorMessage")
                    }
                }
            )
        }
    } catch (e: Exception) {
        Log.e(TAG, "处理会话完成事件失败: ${e.message}")
        callback?.onFailure("处理会话完成事件失败: ${e.message}")
    }
}


/**
 * 上报当前已登录用户的Agent用量
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.reportCurrentUserAgentUsages(
    method: String,
    tokenCount: Long,
    inputCount: Long,
    outputCount: Long,
    callback: ApiCallback<GeneralResponse>
) {
    // Like the other current-user calls, this sends nothing and never calls back when credentials
    // are absent.
    checkUserLoggedIn(this) { userId, userToken ->
        reportUserAgentUsages(userId, userToken, method, tokenCount, inputCount, outputCount, callback)
    }
}

/**
 * 上报用户Agent用量
 */
private fun CozeSocketSdk.reportUserAgentUsages(
    userId: String,
    userToken: String,
    method: String,
    tokenCount: Long,
    inputCount: Long,
    outputCount: Long,
    callback: ApiCallback<GeneralResponse>
) {
    // 构建请求体
    val body = ReportAgentBody(
        total = tokenCount,
        input = inputCount,
        output = outputCount
    )

    // method is sent as given; handleConversationCompletedEvent passes "token.report".
    val request = ReportUserAgentUsagesRequest(
        method = method,
        body = body
    )

    val call = openAgentService.reportUserAgentUsages(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken,
        request = request
    )

    executeCall(call, callback)
}

/**
 * 获取当前已登录用户的Agent信息
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.retrieveCurrentUserAgent(callback: ApiCallback<RetrieveUserAgentResponse>) {
    checkUserLoggedIn(this) { userId, userToken ->
        retrieveUserAgent(userId, userToken, callback)
    }
}

/**
 * 获取当前已登录用户的Agent消息列表
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.retrieveCurrentUserAgentMessages(
    cursor: String? = null,
    limit: Int? = null,
    callback: ApiCallback<RetrieveUserAgentMessagesResponse>
) {
    // cursor and limit are passed through unchanged, and null means the parameter is left out of
    // the request.
    checkUserLoggedIn(this) { userId, userToken ->
        retrieveUserAgentMessages(userId, userToken, cursor, limit, callback)
    }
}

/**
 * 获取当前已登录用户的Agent WebSocket认证
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.retrieveCurrentUserAgentWebSocket(callback: ApiCallback<RetrieveDeviceLLMAuthResponse>) {
    checkUserLoggedIn(this) { userId, userToken ->
        retrieveUserAgentWebSocket(userId, userToken, callback)
    }
}

/**
 * 获取当前已登录用户的Agent列表
 * 自动使用已保存的用户凭证
 */
fun CozeSocketSdk.retrieveCurrentUserAgents(callback: ApiCallback<RetrieveUserAgentsResponse>) {
    checkUserLoggedIn(this) { userId, userToken ->
        retrieveUserAgents(userId, userToken, callback)
    }
}

/**
 * 检查用户是否已登录，并回调用户凭证
 */
private inline fun checkUserLoggedIn(
    sdk: CozeSocketSdk,
    action: (userId: String, userToken: String) -> Unit
) {
    // Copying the fields into locals gives stable values that the null check can smart-cast to
    // non-null String for the action.
    val userId = sdk.currentUserId
    val userToken = sdk.currentUserToken

    if (userId != null && userToken != null) {
        action(userId, userToken)
    } else {
        // This is the only outcome when not logged in; the action, and with it the caller's
        // callback, is skipped.
        Log.e(TAG, "用户未登录，无法执行操作")
    }
}

/**
 * 获取用户的Agent信息
 */
fun CozeSocketSdk.retrieveUserAgent(
    userId: String,
    userToken: String,
    callback: ApiCallback<RetrieveUserAgentResponse>
) {
    // Reads the single agent record for this user.
    val call = openAgentService.retrieveUserAgent(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken
    )

    executeCall(call, callback)
}

// RetrieveUserAgentMessages
fun CozeSocketSdk.retrieveUserAgentMessages(
    userId: String,
    userToken: String,
    cursor: String? = null,
    limit: Int? = null,
    callback: ApiCallback<RetrieveUserAgentMessagesResponse>
) {
    // Retrofit leaves a null @Query value out of the URL, so both null gives a request with no
    // query string.
    val call = openAgentService.retrieveUserAgentMessages(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken,
        cursor = cursor,
        limit = limit
    )

    executeCall(call, callback)
}

// RetrieveUserAgentWebSocket
fun CozeSocketSdk.retrieveUserAgentWebSocket(
    userId: String,
    userToken: String,
    callback: ApiCallback<RetrieveDeviceLLMAuthResponse>
) {
    // Returns the authentication data needed for the agent's WebSocket connection.
    val call = openAgentService.retrieveUserAgentWebSocket(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken
    )

    executeCall(call, callback)
}

// RetrieveUserAgents
fun CozeSocketSdk.retrieveUserAgents(
    userId: String,
    userToken: String,
    callback: ApiCallback<RetrieveUserAgentsResponse>
) {
    // Lists all agents for this user rather than just the current one.
    val call = openAgentService.retrieveUserAgents(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken
    )

    executeCall(call, callback)
}

// ==================== UpdateUserAgent方法 ====================

/**
 * 更新当前已登录用户的Agent设置
 * 自动使用已保存的用户凭证
 * @param agentId Agent ID
 * @param voiceId 音色ID
 * @param callback API回调
 */
fun CozeSocketSdk.updateCurrentUserAgent(
    agentId: String,
    voiceId: String,
    callback: ApiCallback<GeneralResponse>
) {
    checkUserLoggedIn(this) { userId, userToken ->
        updateUserAgent(userId, userToken, agentId, voiceId, callback)
    }
}

/**
 * 更新用户的Agent设置
 * @param userId 用户ID
 * @param userToken 用户访问令牌
 * @param agentId Agent ID
 * @param voiceId 音色ID
 * @param callback API回调
 */
fun CozeSocketSdk.updateUserAgent(
    userId: String,
    userToken: String,
    agentId: String,
    voiceId: String,
    callback: ApiCallback<GeneralResponse>
) {
    // 构建请求体
    val request = UpdateUserAgentRequest(
        agent_id = agentId,
        voice_id = voiceId
    )

    // This uses the same path as retrieveUserAgent but with PUT, sending agent_id and voice_id as
    // the JSON body.
    val call = openAgentService.updateUserAgent(
        userId = userId,
        applicationId = applicationId,
        userToken = userToken,
        request = request
    )

    executeCall(call, callback)
}

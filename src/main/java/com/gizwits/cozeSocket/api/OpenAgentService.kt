/*
 * A Retrofit interface describes the OpenAgent HTTP endpoints, and Retrofit generates the
 * implementation used as openAgentService. Every call sends the application id in the
 * X-Gizwits-Application-Id header. All calls except anonymous auth also put the user id in the
 * path and the token in X-Gizwits-User-Token. Each path starts with "/", so it is resolved against
 * the base URL's host and replaces any path part of the base URL.
 */
package com.gizwits.cozeSocket.api

import com.gizwits.cozeSocket.model.AuthAnonymousUserRequest
import com.gizwits.cozeSocket.model.AuthAnonymousUserResponse
import com.gizwits.cozeSocket.model.GeneralResponse
import com.gizwits.cozeSocket.model.ReportUserAgentUsagesRequest
import com.gizwits.cozeSocket.model.RetrieveDeviceLLMAuthResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentMessagesResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentResponse
import com.gizwits.cozeSocket.model.RetrieveUserAgentsResponse
import com.gizwits.cozeSocket.model.UpdateUserAgentRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * OpenAgent API服务接口定义
 */
interface OpenAgentService {

    /**
     * This is the only endpoint without a user id or token; its response supplies the id and
     * access token the others need.
     */
    @POST("/v3/users/oauth/anonymous")
    fun authAnonymousUser(
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Body request: AuthAnonymousUserRequest
    ): Call<AuthAnonymousUserResponse>

    /**
     * DELETE removes the user's agent conversation context and returns a GeneralResponse.
     */
    @DELETE("/v3/users/{user_id}/agent/context")
    fun clearUserAgentContext(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String
    ): Call<GeneralResponse>

    /**
     * PUT with a JSON body carrying the method name and total, input and output counts.
     */
    @PUT("/v3/users/{user_id}/agent/usages")
    fun reportUserAgentUsages(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String,
        @Body request: ReportUserAgentUsagesRequest
    ): Call<GeneralResponse>

    @GET("/v3/users/{user_id}/agent")
    fun retrieveUserAgent(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String
    ): Call<RetrieveUserAgentResponse>

    /**
     * Null cursor or limit is omitted from the URL. For example, cursor "abc" with limit 20 yields
     * "?cursor=abc&limit=20".
     */
    @GET("/v3/users/{user_id}/agent/messages")
    fun retrieveUserAgentMessages(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null
    ): Call<RetrieveUserAgentMessagesResponse>

    /**
     * This returns a RetrieveDeviceLLMAuthResponse rather than agent data.
     */
    @GET("/v3/users/{user_id}/agent/websocket")
    fun retrieveUserAgentWebSocket(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String
    ): Call<RetrieveDeviceLLMAuthResponse>

    /**
     * "agents" (plural) lists every agent, while "/agent" addresses the user's single current
     * agent.
     */
    @GET("/v3/users/{user_id}/agents")
    fun retrieveUserAgents(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String
    ): Call<RetrieveUserAgentsResponse>

    /**
     * This is the same path as retrieveUserAgent, but PUT replaces the agent and voice selection.
     */
    @PUT("/v3/users/{user_id}/agent")
    fun updateUserAgent(
        @Path("user_id") userId: String,
        @Header("X-Gizwits-Application-Id") applicationId: String,
        @Header("X-Gizwits-User-Token") userToken: String,
        @Body request: UpdateUserAgentRequest
    ): Call<GeneralResponse>
}

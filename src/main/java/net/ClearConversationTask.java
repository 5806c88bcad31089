/*
 * Posts an empty JSON object to the conversation's clear endpoint, with the access token as a
 * bearer credential. It returns Boolean true only when the reply's code is 0. invoke blocks on the
 * network call, and any failure surfaces as a RuntimeException.
 */
package net;

import app.voice.ClientHolder;

import com.garrolin.aivoice.SettingsActivity;

import kotlin.jvm.functions.Function0;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 后台清空扣子会话 conversationId 的聊天记录，返回服务端是否答应（code 为 0）。
 */
public final class ClearConversationTask implements Function0 {
    public final String conversationId;
    public final String accessToken;
    public final SettingsActivity activity;
    public final int kind;

    public ClearConversationTask(String conversationId, String accessToken, SettingsActivity activity, int kind) {
        this.conversationId = conversationId;
        this.accessToken = accessToken;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // The request carries activity.taskRunner.tag as its Object-typed tag, which can be read
        // back from the call.
        Request request = new Request.Builder()
                .url("https://api.coze.cn/v1/conversations/" + conversationId + "/clear")
                .addHeader("Authorization", "Bearer " + accessToken)
                .method("POST", RequestBody.create("{}", MediaType.get("application/json; charset=utf-8")))
                .tag(Object.class, activity.taskRunner.tag)
                .build();
        try (Response response = ClientHolder.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A missing body becomes an empty string, which JSONObject rejects, so that case ends
            // in the catch.
            String text = body != null ? body.string() : "";
            // An absent code counts as -1, so {"code":0} gives true, while {"code":4100} or {}
            // gives false.
            return Boolean.valueOf(new JSONObject(text).optInt("code", -1) == 0);
        } catch (Exception e) {
            // Try-with-resources has already closed the response by the time this rethrow runs.
            throw new RuntimeException(e);
        }
    }
}

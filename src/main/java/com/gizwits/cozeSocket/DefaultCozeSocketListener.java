/*
 * Gives every listener callback a body that does nothing except enforce the Kotlin non-null
 * contract on reference parameters. Passing null for any string, map or list parameter throws,
 * even though nothing else happens, while callbacks with only primitive parameters or no
 * parameters have empty bodies. An override that does not call super skips these checks.
 */
package com.gizwits.cozeSocket;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * 默认的CozeSocketListener实现，所有方法都是空实现
 * 用户可以继承此类并只重写自己需要的方法
 */
public class DefaultCozeSocketListener implements CozeSocketSdk.CozeSocketListener {
    @Override
    public void onWebSocketOpen(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void onWebSocketClosing(int code, String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
    }

    @Override
    public void onWebSocketClosed(int code, String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
    }

    @Override
    public void onWebSocketError(String error) {
        Intrinsics.checkNotNullParameter(error, "error");
    }

    @Override
    public void onUserSpeechStarted() {
    }

    @Override
    public void onUserSpeechStopped() {
    }

    @Override
    public void onAudioBufferCompleted(boolean committed) {
    }

    @Override
    public void onAudioBufferCleared(boolean cleared) {
    }

    @Override
    public void onAudioTranscriptCompleted(String content) {
        Intrinsics.checkNotNullParameter(content, "content");
    }

    @Override
    public void onAudioTranscriptUpdate(String content) {
        Intrinsics.checkNotNullParameter(content, "content");
    }

    @Override
    public void onChatCreated(String logId) {
        // When called by the event handler, this receives an empty string if the event has no
        // logid.
        Intrinsics.checkNotNullParameter(logId, "logId");
    }

    @Override
    public void onAudioDataReceived(String base64Audio) {
        Intrinsics.checkNotNullParameter(base64Audio, "base64Audio");
    }

    /**
     * The event handler calls this only for assistant text deltas, each time right before
     * onMessageDelta for the same chunk.
     */
    @Override
    public void onSubtitleReceived(String content, String role) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(role, "role");
    }

    @Override
    public void onMessageDelta(String content, String role, String type) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(role, "role");
        Intrinsics.checkNotNullParameter(type, "type");
    }

    @Override
    public void onMessageCompleted(String messageId, String content, String type) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(type, "type");
    }

    @Override
    public void onAudioCompleted(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
    }

    /**
     * Receives the updated session data as serialised JSON, or a fixed notice when the event
     * carried no data.
     */
    @Override
    public void onChatConfigUpdated(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public void onChatInProgress(String chatId) {
        Intrinsics.checkNotNullParameter(chatId, "chatId");
    }

    /**
     * The usage map may be empty; when present, it holds token_count, output_count and
     * input_count, with 0 for any missing counter.
     */
    @Override
    public void onChatCompleted(String chatId, Map<String, Integer> usage) {
        Intrinsics.checkNotNullParameter(chatId, "chatId");
        Intrinsics.checkNotNullParameter(usage, "usage");
    }

    @Override
    public void onChatFailed(String chatId, int code, String errorMsg) {
        Intrinsics.checkNotNullParameter(chatId, "chatId");
        Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
    }

    @Override
    public void onChatCancelled(boolean cancelled) {
    }

    /**
     * The list may be empty when every tool call entry in the event was malformed.
     */
    @Override
    public void onRequiresAction(String chatId, List<ToolCall> toolCalls) {
        Intrinsics.checkNotNullParameter(chatId, "chatId");
        Intrinsics.checkNotNullParameter(toolCalls, "toolCalls");
    }

    @Override
    public void onConversationCleared(boolean cleared) {
    }

    @Override
    public void onAudioPlaybackCompleted(boolean completed) {
    }

    @Override
    public void onVadStateChanged(boolean isVoiceDetected) {
    }

    @Override
    public void onVadRecordingStarting() {
    }

    /**
     * Receives the raw frame text of any event type the handler does not recognise.
     */
    @Override
    public void onWebSocketMessage(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
    }

    @Override
    public void onError(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
    }
}

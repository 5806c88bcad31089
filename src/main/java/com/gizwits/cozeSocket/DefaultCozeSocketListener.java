package com.gizwits.cozeSocket;

import runtime.IntrinsicsKt;

import java.util.List;
import java.util.Map;

/**
 * 默认的CozeSocketListener实现，所有方法都是空实现
 * 用户可以继承此类并只重写自己需要的方法
 */
public class DefaultCozeSocketListener implements CozeSocketSdk.CozeSocketListener {
    /**
     * These no-op methods still reject null reference arguments. A subclass that overrides a
     * method without calling super skips that check.
     */
    @Override
    public void onWebSocketOpen(String message) {
        IntrinsicsKt.checkParameterNotNull(message, "message");
    }

    @Override
    public void onWebSocketClosing(int code, String reason) {
        IntrinsicsKt.checkParameterNotNull(reason, "reason");
    }

    @Override
    public void onWebSocketClosed(int code, String reason) {
        IntrinsicsKt.checkParameterNotNull(reason, "reason");
    }

    @Override
    public void onWebSocketError(String error) {
        IntrinsicsKt.checkParameterNotNull(error, "error");
    }

    /**
     * Callbacks without reference parameters have nothing to check, so their bodies are empty.
     */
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
        IntrinsicsKt.checkParameterNotNull(content, "content");
    }

    @Override
    public void onAudioTranscriptUpdate(String content) {
        IntrinsicsKt.checkParameterNotNull(content, "content");
    }

    @Override
    public void onChatCreated(String logId) {
        // The event handler passes an empty string here when the event carries no log id.
        IntrinsicsKt.checkParameterNotNull(logId, "logId");
    }

    @Override
    public void onAudioDataReceived(String base64Audio) {
        IntrinsicsKt.checkParameterNotNull(base64Audio, "base64Audio");
    }

    @Override
    public void onSubtitleReceived(String content, String role) {
        IntrinsicsKt.checkParameterNotNull(content, "content");
        IntrinsicsKt.checkParameterNotNull(role, "role");
    }

    @Override
    public void onMessageDelta(String content, String role, String type) {
        IntrinsicsKt.checkParameterNotNull(content, "content");
        IntrinsicsKt.checkParameterNotNull(role, "role");
        IntrinsicsKt.checkParameterNotNull(type, "type");
    }

    @Override
    public void onMessageCompleted(String messageId, String content, String type) {
        IntrinsicsKt.checkParameterNotNull(messageId, "messageId");
        IntrinsicsKt.checkParameterNotNull(content, "content");
        IntrinsicsKt.checkParameterNotNull(type, "type");
    }

    @Override
    public void onAudioCompleted(String messageId) {
        IntrinsicsKt.checkParameterNotNull(messageId, "messageId");
    }

    @Override
    public void onChatConfigUpdated(String message) {
        IntrinsicsKt.checkParameterNotNull(message, "message");
    }

    @Override
    public void onChatInProgress(String chatId) {
        IntrinsicsKt.checkParameterNotNull(chatId, "chatId");
    }

    @Override
    public void onChatCompleted(String chatId, Map<String, Integer> usage) {
        IntrinsicsKt.checkParameterNotNull(chatId, "chatId");
        IntrinsicsKt.checkParameterNotNull(usage, "usage");
    }

    @Override
    public void onChatFailed(String chatId, int code, String errorMsg) {
        IntrinsicsKt.checkParameterNotNull(chatId, "chatId");
        IntrinsicsKt.checkParameterNotNull(errorMsg, "errorMsg");
    }

    @Override
    public void onChatCancelled(boolean cancelled) {
    }

    @Override
    public void onRequiresAction(String chatId, List<ToolCall> toolCalls) {
        IntrinsicsKt.checkParameterNotNull(chatId, "chatId");
        IntrinsicsKt.checkParameterNotNull(toolCalls, "toolCalls");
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

    @Override
    public void onWebSocketMessage(String data) {
        // Receives the raw message text for event types the handler does not recognise.
        IntrinsicsKt.checkParameterNotNull(data, "data");
    }

    @Override
    public void onError(String message) {
        IntrinsicsKt.checkParameterNotNull(message, "message");
    }
}

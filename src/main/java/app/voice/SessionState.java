/*
 * Ordered session states; the talk button branches on their ordinal positions.
 */
package app.voice;

/**
 * 对话状态，驱动界面显示。
 */
public enum SessionState {
    /** 连接中，断线后重连期间也处在这里。 */
    CONNECTING,
    BLOCKED,
    IDLE,
    /** 正在开麦，点击对话按钮不响应。 */
    STARTING,
    LISTENING,
    /** 正在回复。 */
    REPLYING
}

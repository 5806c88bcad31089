/*
 * Immutable value object with the six connection settings for the current agent, all set together
 * in the constructor; it has no behaviour of its own.
 */
package app.voice;

/** 当前智能体的扣子连接配置：名字、bot id、访问令牌、声音、会话和用户。 */
public final class DeviceConf {
    public final String displayName;
    public final String botId;
    public final String accessToken;
    public final String voiceId;
    public final String conversationId;
    public final String userId;

    public DeviceConf(String displayName, String botId, String accessToken, String voiceId, String conversationId, String userId) {
        this.displayName = displayName;
        this.botId = botId;
        this.accessToken = accessToken;
        this.voiceId = voiceId;
        this.conversationId = conversationId;
        this.userId = userId;
    }
}

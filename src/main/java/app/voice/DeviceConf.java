package app.voice;

/** 当前智能体的扣子连接配置：名字、bot id、访问令牌、声音、会话和用户。 */
public final class DeviceConf {
    public final String displayName;
    public final String botId;
    public final String deviceId;
    public final String deviceToken;
    public final String conversationId;
    public final String extraParam;

    public DeviceConf(String displayName, String botId, String deviceId, String deviceToken, String conversationId, String extraParam) {
        this.displayName = displayName;
        this.botId = botId;
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.conversationId = conversationId;
        this.extraParam = extraParam;
    }
}

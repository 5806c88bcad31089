package app.voice;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceInfo {
    public final String voiceId;
    public final String text;
    public final String imageUrl;
    public final String description;

    /**
     * Only voiceId goes through the null check. The other three fields are stored as given.
     */
    public VoiceInfo(String voiceId, String text, String imageUrl, String description) {
        Intrinsics.checkNotNullParameter(voiceId, "voiceId");
        this.voiceId = voiceId;
        this.text = text;
        this.imageUrl = imageUrl;
        this.description = description;
    }
}

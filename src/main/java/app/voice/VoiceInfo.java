package app.voice;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceInfo {
    public final String voiceId;
    public final String name;
    public final String sampleUrl;
    public final String language;

    /**
     * Only voiceId goes through the null check. The other three fields are stored as given.
     */
    public VoiceInfo(String voiceId, String name, String sampleUrl, String language) {
        Intrinsics.checkNotNullParameter(voiceId, "voiceId");
        this.voiceId = voiceId;
        this.name = name;
        this.sampleUrl = sampleUrl;
        this.language = language;
    }
}

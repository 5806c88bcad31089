package app.voice;

public final class VoiceInfo {
    public final String voiceId;
    public final String text;
    public final String imageUrl;
    public final String description;

    /**
     * Only voiceId goes through E1.e_2.f. The other three fields are stored as given.
     */
    public VoiceInfo(String voiceId, String text, String imageUrl, String description) {
        E1.e_2.f(voiceId, "voiceId");
        this.voiceId = voiceId;
        this.text = text;
        this.imageUrl = imageUrl;
        this.description = description;
    }
}

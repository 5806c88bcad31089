package app.voice;

/**
 * Stateless shared instance that maps a VoiceInfo to its text field.
 */
public final class VoiceTextMapper extends E1.f implements D1.l_2 {
    public static final VoiceTextMapper INSTANCE = new VoiceTextMapper();

    @Override
    public final Object c(Object obj) {
        VoiceInfo voiceInfo = (VoiceInfo) obj;
        E1.e_2.f(voiceInfo, "it");
        return voiceInfo.text;
    }
}

package app.voice;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless shared instance that maps a VoiceInfo to its name.
 */
public final class VoiceTextMapper implements Function1 {
    public static final VoiceTextMapper INSTANCE = new VoiceTextMapper();

    @Override
    public final Object invoke(Object obj) {
        VoiceInfo voiceInfo = (VoiceInfo) obj;
        Intrinsics.checkNotNullParameter(voiceInfo, "it");
        return voiceInfo.name;
    }
}

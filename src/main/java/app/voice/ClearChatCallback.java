package app.voice;

import android.util.Log;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One callback class serves two outcomes: kind 0 receives the exception from a failed clear, and
 * any other kind receives the boolean result.
 */
public final class ClearChatCallback implements Function1 {
    public final int kind;
    public final SettingsActivity activity;

    public ClearChatCallback(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        activity = settingsActivity;
    }

    private final Unit onClearFailed(Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Log.e("StarTalk", "清除聊天记录失败", e);
        Toast.makeText(this.activity, "没清成功，再试一次", Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    private final Unit onClearResult(boolean cleared) {
        if (cleared) {
            // Only a true result sets the shared flag; a false result just shows the same retry
            // message as an exception.
            MainActivity.historyCleared = true;
        }
        Toast.makeText(this.activity, cleared ? "聊天记录已清除" : "没清成功，再试一次", Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object p0) {
        return kind != 0 ? onClearResult((Boolean) p0) : onClearFailed((Exception) p0);
    }
}

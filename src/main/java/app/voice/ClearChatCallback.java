package app.voice;

import android.util.Log;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.SettingsActivity;

/**
 * One callback class serves two outcomes: kind 0 receives the exception from a failed clear, and
 * any other kind receives the boolean result.
 */
public final class ClearChatCallback extends E1.f implements D1.l_2 {
    public final int kind;
    public final SettingsActivity activity;

    public ClearChatCallback(SettingsActivity settingsActivity, int i) {
        kind = i;
        activity = settingsActivity;
    }

    private final s1.g onClearFailed(Exception e) {
        E1.e_2.f(e, "e");
        Log.e("StarTalk", "清除聊天记录失败", e);
        Toast.makeText(this.activity, "没清成功，再试一次", 0).show();
        return s1.g.b;
    }

    private final s1.g onClearResult(boolean z) {
        if (z) {
            // Only a true result sets the shared flag; a false result just shows the same retry
            // message as an exception.
            MainActivity.historyCleared = true;
        }
        Toast.makeText(this.activity, z ? "聊天记录已清除" : "没清成功，再试一次", 0).show();
        return s1.g.b;
    }

    @Override
    public final Object c(Object p0) {
        return kind != 0 ? onClearResult((Boolean) p0) : onClearFailed((Exception) p0);
    }
}

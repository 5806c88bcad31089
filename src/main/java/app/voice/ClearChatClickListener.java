/*
 * Handles the confirm button of the clear-history dialog. It reads the token and conversation id
 * held statically on MainActivity. When both are non-empty, it hands a ClearConversationTask to
 * the settings activity's taskRunner.
 */
package app.voice;

import android.content.DialogInterface;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.SettingsActivity;

import net.ClearConversationTask;

/** 清除聊天记录对话框的确认按钮。 */
public final class ClearChatClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public ClearChatClickListener(SettingsActivity ac) { this.activity = ac; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SettingsActivity settingsActivity = this.activity;
        String accessToken = MainActivity.accessToken;
        String conversationId = MainActivity.conversationId;
        // length() is called directly, so both values must be non-null. An empty token or
        // conversation id shows a toast and sends nothing.
        if (accessToken.length() == 0 || conversationId.length() == 0) {
            Toast.makeText(settingsActivity, "还没连上小助手，连上再清", Toast.LENGTH_SHORT).show();
        } else {
            // startAsync receives the task plus two ClearChatCallback objects for the same
            // activity that differ only in their last argument, 1 versus 0.
            settingsActivity.taskRunner.startAsync(new ClearConversationTask(conversationId, accessToken, settingsActivity, 1), new ClearChatCallback(settingsActivity, 1), new ClearChatCallback(settingsActivity, 0));
        }
    }
}

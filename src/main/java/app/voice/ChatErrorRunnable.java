/*
 * Reports a failed chat turn: it logs the chat id, code and message. For one specific error code
 * it first offers the turn to MainActivity.retryPhotoQuestion. If the code differs or that call
 * returns false, it shows a short toast and moves a REPLYING session back to LISTENING.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;

public final class ChatErrorRunnable implements Runnable {
    public final String chatId;
    public final int errorCode;
    public final String errorMsg;
    public final MainActivity activity;

    public ChatErrorRunnable(String chatId, int errorCode, String errorMsg, MainActivity mainActivity) {
        this.chatId = chatId;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String chatId = this.chatId;
        Intrinsics.checkNotNullParameter(chatId, "$chatId");
        String errorMsg = this.errorMsg;
        Intrinsics.checkNotNullParameter(errorMsg, "$errorMsg");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        int errorCode = this.errorCode;
        Log.e("GarrolinAIVoice", "对话失败 chatId=" + chatId + " code=" + errorCode + " msg=" + errorMsg);
        // Because of short-circuit evaluation, retryPhotoQuestion is only called for code
        // 717990703; any other code goes straight to the toast.
        if (errorCode != 717990703 || !MainActivity.retryPhotoQuestion(mainActivity, errorCode)) {
            Toast.makeText(mainActivity, "这一句没答上来，再说一次试试", Toast.LENGTH_SHORT).show();
            // Only REPLYING is reset, so any other state the activity is in stays as it is.
            if (mainActivity.state == SessionState.REPLYING) {
                mainActivity.setState(SessionState.LISTENING);
            }
        }
    }
}

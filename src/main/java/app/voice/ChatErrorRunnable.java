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

    public ChatErrorRunnable(String str, int i, String str2, MainActivity mainActivity) {
        this.chatId = str;
        this.errorCode = i;
        this.errorMsg = str2;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.chatId;
        Intrinsics.checkNotNullParameter(str, "$chatId");
        String str2 = this.errorMsg;
        Intrinsics.checkNotNullParameter(str2, "$errorMsg");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        int i = this.errorCode;
        Log.e("GarrolinAIVoice", "对话失败 chatId=" + str + " code=" + i + " msg=" + str2);
        // Only code 717990703 is offered to retryPhotoQuestion. If it returns false, or for any
        // other code, a toast is shown and REPLYING falls back to LISTENING.
        if (i != 717990703 || !MainActivity.retryPhotoQuestion(mainActivity, i)) {
            Toast.makeText(mainActivity, "这一句没答上来，再说一次试试", Toast.LENGTH_SHORT).show();
            if (mainActivity.state == SessionState.REPLYING) {
                mainActivity.setState(SessionState.LISTENING);
            }
        }
    }
}

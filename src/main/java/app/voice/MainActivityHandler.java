/*
 * A Function1 callback bound to a MainActivity, whose behaviour is picked by kind. Kind 0 handles
 * a failure of the device credential flow, 1 applies a received DeviceConf and starts the chat, 2
 * toggles the back-press callback, and any other value handles a newly captured photo file. Each
 * branch casts its argument to the type it expects, so a handler must be built with the kind that
 * matches what its caller passes. Every branch works by writing fields on the shared activity and
 * returns Unit.INSTANCE.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import databinding.ActivityMainBinding;

import androidx.activity.OnBackPressedCallback;

import com.gizwits.cozeSocket.CozeSocketSdk;
import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.R;

import java.io.File;
import java.lang.reflect.Method;

public final class MainActivityHandler implements Function1 {
    public final MainActivity activity;
    /**
     * Selects the branch in invoke; every value other than 0, 1 and 2 falls to the photo branch.
     */
    public final int kind;

    public MainActivityHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Exception exception = (Exception) obj;
                Intrinsics.checkNotNullParameter(exception, "e");
                // Cleared before either failure path, just as case 1 clears it on success, so the
                // flag ends false after every outcome of the flow.
                this.activity.refreshingToken = false;
                // A SessionStateException stops recording and reconnecting and leaves the session
                // BLOCKED with the not-activated status, so this path does not schedule a
                // reconnect.
                if (exception instanceof SessionStateException) {
                    Log.e("GarrolinAIVoice", "没有设备凭证：" + exception.getMessage());
                    MainActivity activityN = this.activity;
                    activityN.askStarted = false;
                    activityN.cancelRecordingTask();
                    activityN.cancelReconnect();
                    ActivityMainBinding bindingN = activityN.binding;
                    if (bindingN == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    String status = activityN.getString(R.string.status_not_activated);
                    bindingN.statusText.setText(status);
                    activityN.setState(SessionState.BLOCKED);
                    // ANDROID_ID can be null, so it falls back to an empty string and the log
                    // never prints the word null.
                    String androidId = Settings.Secure.getString(activityN.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId == null) {
                        androidId = "";
                    }
                    Log.e("GarrolinAIVoice", "这台机器还没激活，识别码 " + androidId);
                } else {
                    String message = exception.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    boolean cloudMissing = StringsKt.startsWith(message, "机智云上没有", false);
                    MainActivity activityM = this.activity;
                    // A message that starts with or contains one of these phrases gets a long
                    // toast showing the message itself and IDLE, with no reconnect; any other
                    // error is logged with its stack trace and retried.
                    if (!cloudMissing && !StringsKt.contains(message, "没有配声音", false) && !StringsKt.contains(message, "没有编号", false)) {
                        Log.e("GarrolinAIVoice", "设备流程失败", exception);
                        // The short toast and the IDLE reset only happen while a user-started ask
                        // is in progress.
                        if (activityM.askStarted) {
                            activityM.askStarted = false;
                            Toast.makeText(activityM, "没连上，再按一次试试", Toast.LENGTH_SHORT).show();
                            activityM.setState(SessionState.IDLE);
                        }
                        // A reconnect is scheduled whether or not an ask was active.
                        MainActivity.scheduleReconnect(activityM);
                    } else {
                        Log.e("GarrolinAIVoice", message);
                        activityM.askStarted = false;
                        activityM.setState(SessionState.IDLE);
                        Toast.makeText(activityM, message, Toast.LENGTH_LONG).show();
                    }
                }
                return unit;
            case 1:
                DeviceConf c = (DeviceConf) obj;
                Intrinsics.checkNotNullParameter(c, "c");
                MainActivity activity = this.activity;
                // The token goes both to the instance field uploadToken and, below, to static
                // fields on MainActivity together with the conversation, voice and bot ids.
                activity.uploadToken = c.accessToken;
                String accessToken = c.accessToken;
                // Each of these checks throws on a null value, and any field assigned before the
                // throw stays updated.
                Intrinsics.checkNotNullParameter(accessToken, "<set-?>");
                MainActivity.accessToken = accessToken;
                String conversationId = c.conversationId;
                Intrinsics.checkNotNullParameter(conversationId, "<set-?>");
                MainActivity.conversationId = conversationId;
                String voiceId = c.voiceId;
                Intrinsics.checkNotNullParameter(voiceId, "<set-?>");
                MainActivity.defaultVoiceId = voiceId;
                String botId = c.botId;
                Intrinsics.checkNotNullParameter(botId, "<set-?>");
                MainActivity.botId = botId;
                // An empty displayName leaves agentName and the status text unchanged.
                if (c.displayName.length() > 0) {
                    String agentName = c.displayName;
                    Intrinsics.checkNotNullParameter(agentName, "<set-?>");
                    MainActivity.agentName = agentName;
                    ActivityMainBinding binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding.statusText.setText(c.displayName);
                }
                Log.d("GarrolinAIVoice", "设备流程取证成功 botId=" + c.botId + " conv=" + c.conversationId);
                MainActivity activityK = this.activity;
                // The flag is cleared and prepareChat runs before sdk.startChat opens the chat
                // with the fetched credentials.
                activityK.refreshingToken = false;
                activityK.prepareChat();
                CozeSocketSdk cozeSocketSdk = this.activity.sdk;
                if (cozeSocketSdk == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sdk");
                    throw null;
                }
                cozeSocketSdk.startChat(c.botId, c.accessToken, c.voiceId, c.conversationId, c.userId);
                // 反射调用 disableReconnect，关掉 SDK 自带的重连
                MainActivity activityL = this.activity;
                if (activityL.sdk != null) {
                    try {
                        // The method is looked up by name with no parameters and made accessible.
                        // If it is absent or its call throws, the catch only logs a warning and
                        // the flow goes on.
                        Method declaredMethod = CozeSocketSdk.class.getDeclaredMethod("disableReconnect", null);
                        declaredMethod.setAccessible(true);
                        CozeSocketSdk cozeSocketSdk2 = activityL.sdk;
                        if (cozeSocketSdk2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sdk");
                            throw null;
                        }
                        declaredMethod.invoke(cozeSocketSdk2, null);
                    } catch (Throwable e) {
                        Log.w("GarrolinAIVoice", "关不掉 SDK 自带重连（SDK 结构可能变了），两套重连会同时跑", e);
                    }
                }
                MainActivity activityM2 = this.activity;
                MainActivityTask mainActivityTask = activityM2.tokenRenewalTask;
                // Any renewal task still posted is removed first, so at most one stays queued on
                // contentView.
                if (mainActivityTask != null) {
                    ActivityMainBinding binding2 = activityM2.binding;
                    if (binding2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding2.contentView.removeCallbacks(mainActivityTask);
                }
                MainActivityTask mainActivityTask2 = new MainActivityTask(activityM2, 1);
                activityM2.tokenRenewalTask = mainActivityTask2;
                ActivityMainBinding binding3 = activityM2.binding;
                if (binding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // 3000000 ms is 50 minutes; the new kind-1 MainActivityTask kept in
                // tokenRenewalTask runs once after that delay.
                binding3.contentView.postDelayed(mainActivityTask2, 3000000L);
                return unit;
            case 2:
                OnBackPressedCallback backCallback = this.activity.backPressCallback;
                // obj must be a Boolean; if no callback is set, the value is ignored.
                if (backCallback != null) {
                    backCallback.setEnabled(((Boolean) obj).booleanValue());
                }
                return unit;
            default:
                File file = (File) obj;
                Intrinsics.checkNotNullParameter(file, "file");
                MainActivity activityQ = this.activity;
                // The new file replaces cacheFile and earlier photo context is cleared before the
                // timestamp and retry count are reset for this photo.
                activityQ.cacheFile = file;
                activityQ.clearPhotoContext(false);
                activityQ.photoTimestamp = SystemClock.elapsedRealtime();
                activityQ.photoRetryCount = 0;
                // When busy, the photo is uploaded at once and nothing is left pending; otherwise
                // it is kept as pendingPhotoFile and startAsking begins a new ask.
                if (activityQ.isBusy()) {
                    activityQ.pendingPhotoFile = null;
                    activityQ.uploadPhoto(file);
                } else {
                    activityQ.pendingPhotoFile = file;
                    activityQ.startAsking();
                }
                // The preview reads cacheFile again after the calls above and is skipped if it is
                // null by then.
                File file2 = activityQ.cacheFile;
                if (file2 != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode only fills outWidth and outHeight; no pixels are loaded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file2.getAbsolutePath(), options);
                    int i = activityQ.getResources().getDisplayMetrics().widthPixels;
                    // A width below 1 is clamped so the division below cannot be by zero.
                    if (i < 1) {
                        i = 1;
                    }
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    // The sample size is image width divided by screen width in integer division,
                    // floored at 1. For example, a 4000 px wide photo on a 1080 px screen gives 3,
                    // so the preview decodes at about 1333 px wide; a photo narrower than the
                    // screen gives 0, which becomes 1.
                    int i2 = options.outWidth / i;
                    options2.inSampleSize = i2 >= 1 ? i2 : 1;
                    Bitmap bitmapDecodeFile = BitmapFactory.decodeFile(file2.getAbsolutePath(), options2);
                    // A null bitmap means the file could not be decoded; only a toast is shown and
                    // photoView is left as it was.
                    if (bitmapDecodeFile == null) {
                        Toast.makeText(activityQ, "照片没读出来", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("GarrolinAIVoice", "拍到照片 " + options.outWidth + "x" + options.outHeight + "，显示用 1/" + options2.inSampleSize + " 采样");
                        ActivityMainBinding binding4 = activityQ.binding;
                        if (binding4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding4.photoView.setImageBitmap(bitmapDecodeFile);
                        ActivityMainBinding binding5 = activityQ.binding;
                        if (binding5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding5.photoView.setVisibility(View.VISIBLE);
                    }
                }
                return unit;
        }
    }
}

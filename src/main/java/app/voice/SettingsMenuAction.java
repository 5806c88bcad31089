/*
 * Runs one settings-menu action, chosen by menuIndex, when invoked as a Kotlin Function0, and
 * returns Unit on every path. Index 0 opens VoiceListActivity. Index 1 shows the clear-history
 * confirmation dialog, whose positive button is a ClearChatClickListener. Any other value opens
 * AboutActivity. Both screen openings play the settings_in and settings_out animations.
 */
package app.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.garrolin.aivoice.AboutActivity;
import com.garrolin.aivoice.SettingsActivity;
import com.garrolin.aivoice.VoiceListActivity;
import com.garrolin.aivoice.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 设置页菜单项的点击动作，按 menuIndex 区分。 */
public final class SettingsMenuAction implements Function0 {
    public final int menuIndex;
    public final SettingsActivity activity;
    public SettingsMenuAction(SettingsActivity ac, int index) { super(); menuIndex = index; this.activity = ac; }

    @Override
    public final Object invoke() {
        final SettingsActivity activity = this.activity;
        // Every index other than 0 and 1, including negatives, falls to the default branch and
        // opens the about page.
        switch (menuIndex) {
            case 0: // 音色列表
                activity.startActivity(new Intent(activity, VoiceListActivity.class));
                // overrideActivityTransition exists only from API 34; older devices use
                // overridePendingTransition, which is called right after startActivity so it
                // applies to the screen just started.
                if (Build.VERSION.SDK_INT >= 34) {
                    activity.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_OPEN, R.anim.settings_in, R.anim.settings_out);
                    return Unit.INSTANCE;
                } else {
                    activity.overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
                    return Unit.INSTANCE;
                }
            case 1: // 清除聊天记录
                // show() builds, displays and returns the dialog; the negative button has a null
                // listener, so tapping it only dismisses the dialog.
                AlertDialog alertDialogShow = new AlertDialog.Builder(activity, R.style.ClearHistoryDialog).setTitle("清除聊天记录").setMessage("小助手会忘掉之前聊过的内容和照片，重新开始。确定吗？").setNegativeButton("取消", null).setPositiveButton("清除", new ClearChatClickListener(activity)).show();
                // getButton is called after show(), because the dialog's buttons do not exist
                // before it is shown.
                TextView button = alertDialogShow.getButton(DialogInterface.BUTTON_NEGATIVE);
                // getButton can return null, so each color is set only when its button exists; the
                // colors are packed ARGB ints.
                if (button != null) {
                    button.setTextColor(-13657089);
                }
                TextView button1 = alertDialogShow.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button1 != null) {
                    button1.setTextColor(-50384);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default: // 关于页
            {
                // The about page uses the same API 34 split.
                activity.startActivity(new Intent(activity, AboutActivity.class));
                if (Build.VERSION.SDK_INT >= 34) {
                    activity.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_OPEN, R.anim.settings_in, R.anim.settings_out);
                    return Unit.INSTANCE;
                }
                activity.overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Builds an about screen in code. It shows a card of build rows, an empty caption and a hint, then
 * a device card. The device card holds the agent name from MainActivity and either the saved
 * device ID or, when none is saved, the not-activated text with the Android ID. onCreate inflates
 * the binding, sets up the window, wires the back button and fills the content column.
 * onWindowFocusChanged repeats that window setup each time the window regains focus, so the system
 * bars are hidden again. finish plays a custom close animation and picks the call by SDK level.
 */
package com.garrolin.aivoice;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.voice.DeviceApi;
import app.voice.ScreenClickListener;
import app.voice.ViewBuilders;

import androidx.core.view.WindowCompat;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import databinding.ActivityAboutBinding;

public final class AboutActivity extends AppCompatActivity {
    /**
     * Public and not final, so it stays null until onCreate runs; onWindowFocusChanged reads it
     * too.
     */
    public ActivityAboutBinding binding;

    @Override
    public final void finish() {
        // super.finish runs first, and the transition override then applies to this closing
        // activity. API 34 and later use overrideActivityTransition with the close type, and older
        // versions use overridePendingTransition with the same two animations.
        super.finish();
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.finish_in, R.anim.finish_out);
        } else {
            overridePendingTransition(R.anim.finish_in, R.anim.finish_out);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAboutBinding inflated = ActivityAboutBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        // The binding is set before any read. Every later access throws through Intrinsics if it is
        // still null.
        setContentView(inflated.root);
        ActivityAboutBinding aboutBinding = this.binding;
        if (aboutBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        FrameLayout root = aboutBinding.root;
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        // The same flag is passed as value and mask, so only FLAG_LAYOUT_NO_LIMITS changes, and
        // the window may draw into the system bar areas.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Window win = getWindow();
        // API 30 and above drive insets through the window's insets controller, and older versions
        // use the window itself. Both then receive the same four calls.
        WindowInsetsControllerCompat windowInsetsHelper = WindowCompat.getInsetsController(win, root);
        // Light appearance asks for dark bar icons. All system bars are then hidden, and with the
        // swipe behaviour a swipe shows them only temporarily.
        windowInsetsHelper.setAppearanceLightStatusBars(true);
        windowInsetsHelper.setAppearanceLightNavigationBars(true);
        windowInsetsHelper.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsHelper.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ActivityAboutBinding aboutBinding2 = this.binding;
        if (aboutBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        aboutBinding2.title.setText(getString(R.string.about_title));
        ActivityAboutBinding aboutBinding3 = this.binding;
        if (aboutBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        aboutBinding3.backButton.setOnClickListener(new ScreenClickListener(4, this));
        ActivityAboutBinding aboutBinding4 = this.binding;
        if (aboutBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        LinearLayout root2 = aboutBinding4.content;
        Intrinsics.checkNotNullExpressionValue(root2, "content");
        // The plain value rows in this screen pass a label and a value, with the remaining options
        // null or false, and the same final integer 504.
        ViewGroup col = ViewBuilders.createCard(this);
        col.addView(ViewBuilders.createSettingRow(this, "版本", "2.0（14）", null, null, null, false, null, 504));
        col.addView(ViewBuilders.createDivider(this));
        col.addView(ViewBuilders.createSettingRow(this, "编译时间", "2026-10-19 19:50", null, null, null, false, null, 504));
        root2.addView(col);
        // An empty caption sits between the first card and the device hint.
        root2.addView(ViewBuilders.createCaption(this, ""));
        root2.addView(ViewBuilders.createHint(this, "设备"));
        ViewGroup col2 = ViewBuilders.createCard(this);
        // Read directly from a static field, so a null name would throw at length(); it must hold
        // at least an empty string.
        String agentName = MainActivity.agentName;
        // An empty agent name is shown as not connected instead of as a blank value.
        col2.addView(ViewBuilders.createSettingRow(this, "智能体", agentName.length() == 0 ? "未连接" : agentName, null, null, null, false, null, 504));
        col2.addView(ViewBuilders.createDivider(this));
        // loadCredentials can return null. A saved record whose deviceId is null is handled the
        // same way. Either case shows the not-activated text with DeviceApi.androidId placed
        // inside the parentheses.
        Models.DeviceCredentials deviceCredentialsSaved = DeviceApi.loadCredentials(this);
        String deviceNumber;
        if (deviceCredentialsSaved == null || (deviceNumber = deviceCredentialsSaved.deviceId) == null) {
            deviceNumber = "未激活（识别码 " + DeviceApi.androidId(this) + "）";
        }
        col2.addView(ViewBuilders.createSettingRow(this, "设备号", deviceNumber, null, null, null, false, null, 504));
        root2.addView(col2);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Nothing happens on focus loss; on gaining focus the onCreate window steps run again.
        if (hasFocus) {
            ActivityAboutBinding aboutBinding = this.binding;
            if (aboutBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            FrameLayout root = aboutBinding.root;
            Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            Window win = getWindow();
            WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(win, root);
            insets.setAppearanceLightStatusBars(true);
            insets.setAppearanceLightNavigationBars(true);
            insets.hide(WindowInsetsCompat.Type.systemBars());
            insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}

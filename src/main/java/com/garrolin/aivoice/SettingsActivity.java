/*
 * Shows the settings screen: a back button and a menu card with three entries (voice list, clear
 * chat history, about). The entries are rebuilt in every onResume from the voice_settings
 * preferences. onCreate inflates the layout by hand and looks up both required views. If either is
 * absent it throws a NullPointerException naming the missing resource; otherwise it applies the
 * same immersive window setup that onWindowFocusChanged repeats. Row taps go to SettingsMenuAction
 * with indexes 0, 1 and 2. onDestroy calls cancelPending on taskRunner, and finish plays a custom
 * close animation.
 */
package com.garrolin.aivoice;

import binding.SettingsBinding;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.voice.ActivityCallCanceller;
import app.voice.DeviceApi;
import app.voice.ScreenClickListener;
import app.voice.SettingsMenuAction;
import app.voice.ViewBuilders;

import androidx.core.view.WindowCompat;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class SettingsActivity extends AppCompatActivity {
    /**
     * Built at construction from this activity; onDestroy is the only other place in this file
     * that touches it.
     */
    public final ActivityCallCanceller taskRunner = new ActivityCallCanceller(this);
    /**
     * Null until onCreate succeeds; onResume and onWindowFocusChanged throw an
     * uninitialized-property error if it is still unset.
     */
    public SettingsBinding binding;

    @Override
    public final void finish() {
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
        // Inflated without a parent, so no container supplies layout params before setContentView.
        View inflate = getLayoutInflater().inflate(R.layout.activity_settings, null, false);
        // id records which lookup is in progress, so the exception at the end names the first view
        // that is missing: back_button if that lookup fails, otherwise menu_card.
        int id = R.id.back_button;
        LinearLayout backButton = inflate.findViewById(R.id.back_button);
        if (backButton != null) {
            id = R.id.menu_card;
            LinearLayout menuCard = inflate.findViewById(R.id.menu_card);
            if (menuCard != null) {
                // The root is cast to FrameLayout; a layout with any other root type would throw
                // ClassCastException here.
                FrameLayout root = (FrameLayout) inflate;
                this.binding = new SettingsBinding(root, backButton, menuCard);
                setContentView(root);
                SettingsBinding settingsBinding = this.binding;
                if (settingsBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                FrameLayout root3 = settingsBinding.root;
                Intrinsics.checkNotNullExpressionValue(root3, "getRoot(...)");
                // Value and mask are the same flag, so only FLAG_LAYOUT_NO_LIMITS is changed.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                Window win = getWindow();
                WindowInsetsControllerCompat windowInsetsHelper = WindowCompat.getInsetsController(win, root3);
                windowInsetsHelper.setAppearanceLightStatusBars(true);
                windowInsetsHelper.setAppearanceLightNavigationBars(true);
                windowInsetsHelper.hide(WindowInsetsCompat.Type.systemBars());
                windowInsetsHelper.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                SettingsBinding settingsBinding2 = this.binding;
                if (settingsBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                settingsBinding2.backButton.setOnClickListener(new ScreenClickListener(6, this));
                return;
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the recorded id into its
        // name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.taskRunner.cancelPending();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SettingsBinding settingsBinding = this.binding;
        if (settingsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        LinearLayout menuCard = settingsBinding.menuCard;
        Intrinsics.checkNotNullExpressionValue(menuCard, "menuCard");
        // Clearing first stops a second resume from adding duplicate rows. Rebuilding here means a
        // voice name or rate saved elsewhere shows when the user returns.
        menuCard.removeAllViews();
        String voiceName = getSharedPreferences("voice_settings", MODE_PRIVATE).getString("voice_name", null);
        boolean missing = false;
        // A missing key and an empty string both fall back to the default voice name.
        if (voiceName == null || voiceName.length() <= 0) {
            missing = true;
        }
        if (missing) {
            voiceName = "阳光青年";
        }

        String[] speedLabels = DeviceApi.speedLabels;
        // The stored rate defaults to -30 when the key is absent.
        int speedPercent = getSharedPreferences("voice_settings", MODE_PRIVATE).getInt("speech_rate", -30);
        // Pick the preset rate closest to the stored one
        int bestDiff = Integer.MAX_VALUE;
        // Only the first three offsets are compared, and strict less-than keeps the lower index on
        // a tie. For example, if the offsets were -30, 0 and 30 and the stored rate 15, the
        // distances would be 45, 15 and 15, so index 1 would win. speedLabels needs at least three
        // entries.
        int bestIdx = 0;
        for (int i = 0; i < 3; i++) {
            int distance = Math.abs(DeviceApi.speedOffsets[i] - speedPercent);
            if (distance < bestDiff) {
                bestDiff = distance;
                bestIdx = i;
            }
        }

        // Each row gets its own rounded card. The subtitle joins the voice name and the nearest
        // speed label with a middle dot, and SettingsMenuAction gets 0, 1 and 2 for the rows in
        // order.
        menuCard.addView(wrapInCard(ViewBuilders.createSettingRow(this, "音色列表", null, voiceName + " · " + speedLabels[bestIdx], Integer.valueOf(R.drawable.ic_voices), Integer.valueOf(R.drawable.bg_icon_voices), true, new SettingsMenuAction(this, 0), 132)));
        // A spacer between each pair of cards gives a 14dp gap.
        menuCard.addView(createSpacer());
        menuCard.addView(wrapInCard(ViewBuilders.createSettingRow(this, "清除聊天记录", null, "让孩博士忘掉之前聊过的", Integer.valueOf(R.drawable.ic_delete), Integer.valueOf(R.drawable.bg_icon_clear), false, new SettingsMenuAction(this, 1), 196)));
        menuCard.addView(createSpacer());
        menuCard.addView(wrapInCard(ViewBuilders.createSettingRow(this, "关于软件", null, "版本 2.0 · 设备信息", Integer.valueOf(R.drawable.ic_about), Integer.valueOf(R.drawable.bg_icon_about), true, new SettingsMenuAction(this, 2), 132)));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            SettingsBinding settingsBinding = this.binding;
            if (settingsBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            FrameLayout root = settingsBinding.root;
            Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            Window win = getWindow();
            WindowInsetsControllerCompat windowInsetsHelper = WindowCompat.getInsetsController(win, root);
            windowInsetsHelper.setAppearanceLightStatusBars(true);
            windowInsetsHelper.setAppearanceLightNavigationBars(true);
            windowInsetsHelper.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsHelper.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Puts a row inside a vertical LinearLayout with the card background. The wrapper takes full
     * width, wraps its content in height and has 12dp start and end margins. clipToOutline makes
     * the child clip to the background's outline, such as rounded corners.
     */
    public final LinearLayout wrapInCard(LinearLayout customCard) {
        LinearLayout roundedCard = new LinearLayout(this);
        roundedCard.setOrientation(LinearLayout.VERTICAL);
        roundedCard.setBackgroundResource(R.drawable.bg_setting_card);
        roundedCard.setClipToOutline(true);
        ViewGroup.MarginLayoutParams  lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMarginStart(ViewBuilders.dp(this, 12));
        lp.setMarginEnd(ViewBuilders.dp(this, 12));
        roundedCard.setLayoutParams(lp);
        roundedCard.addView(customCard);
        return roundedCard;
    }

    /**
     * A blank full-width view 14dp tall. The density multiply converts dp to pixels, and the int
     * cast truncates, so 14 × 2.75 = 38.5 becomes 38.
     */
    public final View createSpacer() {
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (14 * spacer.getContext().getResources().getDisplayMetrics().density)));
        return spacer;
    }
}

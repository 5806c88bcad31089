package com.garrolin.aivoice;

import B.d_2;

import E1.e_2;

import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.datepicker.m_2;

import app.voice.DeviceApi;
import app.voice.ViewBuilders;

import e.g;

import h0.A0_2;
import h0.y0_2;

import model.DeviceCredentials;

/**
 * About screen showing a version row and a build row, then the agent and the device number.
 */
public final class AboutActivity extends g {
    public DeviceCredentials binding;

    @Override
    public final void finish() {
        super.finish();
        // API 34 and above use the per-activity transition override, while older versions fall
        // back to overridePendingTransition. Both use the same two animations.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(1, 2130772012, 2130772013);
        } else {
            overridePendingTransition(2130772012, 2130772013);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceCredentials inflated = DeviceCredentials.inflate(getLayoutInflater());
        this.binding = inflated;
        // The binding is set before any read. Every later access throws through e_2.l if it is
        // still null.
        setContentView((FrameLayout) inflated.root);
        DeviceCredentials deviceCredentials = this.binding;
        if (deviceCredentials == null) {
            e_2.l("binding");
            throw null;
        }
        FrameLayout root = (FrameLayout) deviceCredentials.root;
        e_2.e(root, "getRoot(...)");
        // The same window setup runs again in onWindowFocusChanged, so it is reapplied each time
        // focus returns.
        getWindow().setFlags(512, 512);
        Window win = getWindow();
        d_2 edgeHelper = new d_2(root);
        W1.d_2 windowInsetsHelper;
        // API 30 and above drive insets through the window's insets controller, and older versions
        // use y0_2. Both then receive the same four calls.
        if (Build.VERSION.SDK_INT >= 30) {
            A0_2 controller = new A0_2(win.getInsetsController(), edgeHelper);
            windowInsetsHelper = controller;
            controller.h = win;
        } else {
            windowInsetsHelper = new y0_2(win, edgeHelper);
        }
        windowInsetsHelper.I(true);
        windowInsetsHelper.H(true);
        windowInsetsHelper.u();
        windowInsetsHelper.J();
        DeviceCredentials deviceCredentials2 = this.binding;
        if (deviceCredentials2 == null) {
            e_2.l("binding");
            throw null;
        }
        ((TextView) deviceCredentials2.title).setText(getString(2131755186));
        DeviceCredentials deviceCredentials3 = this.binding;
        if (deviceCredentials3 == null) {
            e_2.l("binding");
            throw null;
        }
        ((LinearLayout) deviceCredentials3.item).setOnClickListener(new m_2(4, this));
        DeviceCredentials deviceCredentials4 = this.binding;
        if (deviceCredentials4 == null) {
            e_2.l("binding");
            throw null;
        }
        LinearLayout root2 = (LinearLayout) deviceCredentials4.content;
        e_2.e(root2, "content");
        ViewGroup col = ViewBuilders.createGroup(this);
        col.addView(ViewBuilders.createSettingRow(this, "版本", "2.0（14）", null, null, null, false, null, 504));
        col.addView(ViewBuilders.createDivider(this));
        col.addView(ViewBuilders.createSettingRow(this, "编译时间", "2026-10-19 19:50", null, null, null, false, null, 504));
        root2.addView(col);
        root2.addView(ViewBuilders.createNote(this, ""));
        root2.addView(ViewBuilders.createSectionTitle(this, "设备"));
        ViewGroup col2 = ViewBuilders.createGroup(this);
        String speakerUrl = MainActivity.presetSpeakerUrl;
        String presetChannel = MainActivity.presetChannel;
        // An empty preset channel is shown as not connected instead of as a blank value.
        col2.addView(ViewBuilders.createSettingRow(this, "智能体", presetChannel.length() == 0 ? "未连接" : presetChannel, null, null, null, false, null, 504));
        col2.addView(ViewBuilders.createDivider(this));
        DeviceCredentials deviceCredentialsSaved = DeviceApi.loadCredentials(this);
        String deviceNumber;
        // Falls back to the device code when no credentials are saved or the saved ones carry no
        // number.
        if (deviceCredentialsSaved == null || (deviceNumber = (String) deviceCredentialsSaved.item) == null) {
            deviceNumber = "未激活（识别码 " + DeviceApi.getDeviceCode(this) + "）";
        }
        col2.addView(ViewBuilders.createSettingRow(this, "设备号", deviceNumber, null, null, null, false, null, 504));
        root2.addView(col2);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DeviceCredentials deviceCredentials = this.binding;
            if (deviceCredentials == null) {
                e_2.l("binding");
                throw null;
            }
            FrameLayout root = (FrameLayout) deviceCredentials.root;
            e_2.e(root, "getRoot(...)");
            getWindow().setFlags(512, 512);
            Window win = getWindow();
            d_2 edgeHelper = new d_2(root);
            W1.d_2 insets;
            if (Build.VERSION.SDK_INT >= 30) {
                A0_2 controller = new A0_2(win.getInsetsController(), edgeHelper);
                insets = controller;
                controller.h = win;
            } else {
                insets = new y0_2(win, edgeHelper);
            }
            insets.I(true);
            insets.H(true);
            insets.u();
            insets.J();
        }
    }
}

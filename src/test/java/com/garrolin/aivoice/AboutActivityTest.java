/*
 * Robolectric tests of the about screen. On a fresh app it shows the title and the version and
 * build-time rows, then an unconnected agent and an unactivated device with its identity code, and
 * the back button finishes it. After MainActivity connects, the agent row names the agent and the
 * device row shows the device_id the server issued for the identity.
 */
package com.garrolin.aivoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void freshInstallShowsVersionBuildTimeAndUnactivatedDevice() throws Exception {
        AppTestSupport.freshApp();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_title), about.binding.title.getText().toString());
        assertEquals(Arrays.asList("版本", "2.0（14）", "编译时间", "2026-10-19 19:50", "", "设备", "智能体", "未连接", "设备号",
                "未激活（识别码 " + AppTestSupport.IDENTITY + "）"), AppTestSupport.texts(about.binding.content));
        about.binding.backButton.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void connectedShowsTheAgentAndTheDeviceNumber() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        ActivityController<MainActivity> main = AppTestSupport.connectMain();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String deviceNumber = server.credentials(AppTestSupport.IDENTITY).getString("device_id");
        // Indices 6 to 9 are the agent label and value, then the device label and value; index 4
        // is the empty separator row.
        assertEquals(Arrays.asList("智能体", "孩博士", "设备号", deviceNumber), AppTestSupport.texts(about.binding.content).subList(6, 10));
        // MainActivity is destroyed here because no @After tracks it.
        main.pause().stop().destroy();
    }
}

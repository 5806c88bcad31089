package com.garrolin.aivoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.voice.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startProvisionsSwitchesAgentAndConnects() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppTestSupport.runUntil("IDLE after connecting", 30000, () -> activity.state == SessionState.IDLE && activity.sessionReady);
        assertEquals("孩博士", activity.binding.statusText.getText().toString());
        assertEquals("孩博士", server.currentAgent(server.credentials(AppTestSupport.IDENTITY).getString("device_id")).getString("name"));
        assertTrue(server.lastChatUpdate().toString().contains("speech_rate"));
        controller.pause().stop().destroy();
    }
}

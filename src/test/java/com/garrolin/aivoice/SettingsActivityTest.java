/*
 * Robolectric tests of the settings screen. The menu card lists three rows, each with a subtitle,
 * and the voice row shows the saved voice and the nearest speed label. Two rows open the voice
 * list and about screens, and the back button finishes. Clearing history asks for confirmation and
 * then has the server empty the conversation, with a toast for success, for no connection, or for
 * a refusal.
 */
package com.garrolin.aivoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsThreeRowsWithSavedVoiceAndNearestSpeedAndOpensEachScreen() throws Exception {
        AppTestSupport.freshApp();
        // The saved voice, with the speed label nearest -20: -15, "慢".
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_settings", 0).edit().putString("voice_name", "Dr. Kid").putInt("speech_rate", -20).apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View menu = settings.binding.menuCard;
        // The voice row's subtitle joins voice_name and the speed label with a middle dot.
        assertEquals(Arrays.asList("音色列表", "Dr. Kid · 慢", "清除聊天记录", "让孩博士忘掉之前聊过的", "关于软件", "版本 2.0 · 设备信息"), AppTestSupport.texts(menu));
        AppTestSupport.click(menu, "音色列表");
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // about screen's intent.
        assertEquals(VoiceListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.click(menu, "关于软件");
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(settings.isFinishing());
        settings.binding.backButton.performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void clearingHistoryEmptiesTheConversationOnTheServer() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        ActivityController<MainActivity> main = AppTestSupport.connectMain();
        String conversation = MainActivity.conversationId;
        // A message-create event sent on the main activity's socket gives the server conversation
        // something to clear.
        main.get().getWebSocket().send("{\"event_type\":\"conversation.message.create\",\"data\":{\"role\":\"assistant\",\"content_type\":\"text\",\"content\":\"早上好\"}}");
        AppTestSupport.runUntil("a stored message", 10000, () -> !server.messages(conversation).isEmpty());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        confirmClear(settings);
        AppTestSupport.runUntil("the cleared toast", 10000, () -> "聊天记录已清除".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.messages(conversation).isEmpty());
        // historyCleared is a static flag on MainActivity, set on success and, as the next test
        // shows, left false on refusal.
        assertTrue(MainActivity.historyCleared);
        main.pause().stop().destroy();
    }

    @Test
    public void clearingHistoryWithoutAConnectionOrWithARefusedTokenSaysSo() throws Exception {
        AppTestSupport.freshApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no connection yet, the clear is refused with a toast asking to connect first.
        confirmClear(settings);
        assertEquals("还没连上小助手，连上再清", ShadowToast.getTextOfLatestToast());
        // A token the server rejects, with a conversation id now set, makes the request go out and
        // fail.
        MainActivity.accessToken = "czs_expired";
        MainActivity.conversationId = "7500000000000000001";
        confirmClear(settings);
        AppTestSupport.runUntil("the retry toast", 10000, () -> "没清成功，再试一次".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.historyCleared);
    }

    /**
     * Clicks the menu row, presses the dialog's positive button and runs pending main-looper work,
     * so the clear has begun when this returns.
     */
    private static void confirmClear(SettingsActivity settings) {
        AppTestSupport.click(settings.binding.menuCard, "清除聊天记录");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

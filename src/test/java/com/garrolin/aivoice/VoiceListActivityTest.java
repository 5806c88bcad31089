/*
 * Robolectric tests of the voice list. Voices are grouped by language with counts, and the saved
 * voice is checked with its group placed first. A chosen voice or speed is saved to the
 * voice_settings preferences and previewed from audio synthesized into the cache. When synthesis
 * is refused, the voice's sample URL plays instead, and the restore-default row is also covered.
 * Each test but one connects MainActivity through openConnected, and tearDown destroys it.
 */
package com.garrolin.aivoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import app.voice.DeviceApi;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class VoiceListActivityTest {
    /**
     * The sample URL the player must fall back to for the zh voice.
     */
    private static final String SAMPLE = "https://api.coze.cn/samples/dr_kid_zh.wav";
    private ActivityController<MainActivity> main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Mode 0 is MODE_PRIVATE; voice_settings holds the voice_id, voice_name and speech_rate
        // that the tests set and read. The MediaInfo of 2000 and 0 gives each source a 2000 ms
        // duration and no preparation delay.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("voice_settings", 0);
        // Any source the app hands the player prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // Null for the one test that never connects.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Connects the app to the stand-in, then opens the voice list and waits for it to load. */
    private VoiceListActivity openConnected() throws Exception {
        AppTestSupport.freshApp();
        main = AppTestSupport.connectMain();
        VoiceListActivity list = Robolectric.buildActivity(VoiceListActivity.class).setup().get();
        // The restore-default row appearing marks the list as loaded.
        AppTestSupport.runUntil("the voice list", 15000, () -> AppTestSupport.find(list.binding.voiceContent, "恢复默认音色") != null);
        return list;
    }

    private static boolean checked(VoiceListActivity list, String voiceName) {
        // A voice row is the name view's parent, and its second child is the check mark, which is
        // visible only on the checked voice.
        return ((ViewGroup) AppTestSupport.find(list.binding.voiceContent, voiceName).getParent()).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** Waits until the newest preview plays and returns its data source. */
    private static DataSource playing(VoiceListActivity list, int previewCount) throws Exception {
        // Requiring previewCount keeps an earlier preview that is still playing from passing as
        // the new one.
        AppTestSupport.runUntil("the preview playing", 15000, () -> list.previewCount == previewCount && list.mediaPlayer != null && list.mediaPlayer.isPlaying());
        return shadowOf(list.mediaPlayer).getDataSource();
    }

    @Test
    public void groupsTheAgentVoicesByLanguageAndKeepsTheSavedVoice() throws Exception {
        // A saved voice the agent does not offer still appears, first in the zh group and checked,
        // which raises that group's count to 2.
        prefs.edit().putString("voice_id", "old_voice").putString("voice_name", "老声音").apply();
        VoiceListActivity list = openConnected();
        List<String> texts = AppTestSupport.texts(list.binding.voiceContent);
        // The agent is 孩博士 with voices 孩博士 (zh) and Dr. Kid (en); the saved voice joins its language's group first.
        int zh = texts.indexOf("中文（2）");
        int en = texts.indexOf("英文（1）");
        assertTrue(texts.toString(), zh >= 0 && en > zh);
        assertEquals(Arrays.asList("中文（2）", "老声音", "孩博士"), texts.subList(zh, zh + 3));
        assertEquals(Arrays.asList("英文（1）", "Dr. Kid"), texts.subList(en, en + 2));
        assertTrue(checked(list, "老声音"));
        assertFalse(checked(list, "孩博士"));
        assertFalse(checked(list, "Dr. Kid"));
    }

    @Test
    public void notConnectedOrFailingToLoadShowsAMessage() throws Exception {
        AppTestSupport.freshApp();
        VoiceListActivity list = Robolectric.buildActivity(VoiceListActivity.class).setup().get();
        // With no connection, the first row is a message in place of the list.
        assertEquals("还没连上示例设备，等连上再进来就能选声音了", AppTestSupport.texts(list.binding.voiceContent).get(0));
        list.binding.backButton.performClick();
        assertTrue(list.isFinishing());
        // Credentials the device API does not know: the signed GET is refused.
        MainActivity.uploadToken = "czs_token";
        DeviceApi.cachedCredentials = new Models.DeviceCredentials("pk", "unknown_device", "mac", "auth");
        VoiceListActivity failed = Robolectric.buildActivity(VoiceListActivity.class).setup().get();
        AppTestSupport.runUntil("the load error", 15000, () -> AppTestSupport.texts(failed.binding.voiceContent).get(0).startsWith("没取到声音列表："));
    }

    @Test
    public void choosingAVoiceSavesItMovesTheCheckAndPlaysItsSynthesizedPreview() throws Exception {
        VoiceListActivity list = openConnected();
        // With no voice saved, 阳光青年 starts checked.
        assertTrue(checked(list, "阳光青年"));
        AppTestSupport.click(list.binding.voiceContent, "Dr. Kid");
        assertEquals("dr_kid_en", prefs.getString("voice_id", null));
        assertEquals("Dr. Kid", prefs.getString("voice_name", null));
        assertTrue(checked(list, "Dr. Kid"));
        assertFalse(checked(list, "阳光青年"));
        // Preview files are numbered by previewCount, so the first lands at preview/p1.mp3 in the
        // cache.
        File file = new File(list.getCacheDir(), "preview/p1.mp3");
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), playing(list, 1));
        // The file's first four bytes must read RIFF.
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII"));
        // A synthesis the server refuses falls back to the voice's sample.
        MainActivity.accessToken = "czs_expired";
        AppTestSupport.click(list.binding.voiceContent, "孩博士");
        // previewCount 2 confirms that the sample plays for this second click and not for the
        // earlier preview.
        assertEquals(DataSource.toDataSource(SAMPLE), playing(list, 2));
    }

    @Test
    public void speechRateButtonsSaveTheRateAndPreviewTheVoiceAtIt() throws Exception {
        VoiceListActivity list = openConnected();
        // Index 0 is the 很慢 (-30) button and index 2 the 正常 (0) one, as the clicks below show.
        assertTrue(list.speedButtons.get(0).isSelected());
        AppTestSupport.click(list.binding.voiceContent, "正常");
        assertEquals(0, prefs.getInt("speech_rate", -1));
        assertFalse(list.speedButtons.get(0).isSelected());
        assertTrue(list.speedButtons.get(2).isSelected());
        playing(list, 1);
        // The size of the rate-0 preview is the reference for the slow one.
        long normal = new File(list.getCacheDir(), "preview/p1.mp3").length();
        AppTestSupport.click(list.binding.voiceContent, "很慢");
        assertEquals(-30, prefs.getInt("speech_rate", -1));
        assertTrue(list.speedButtons.get(0).isSelected());
        // The same sentence in the same voice, spoken at 0.7 times the speed.
        playing(list, 2);
        long slow = new File(list.getCacheDir(), "preview/p2.mp3").length();
        // For example, a 7000-byte normal preview predicts a 10000-byte slow one, within 70 bytes,
        // which is one percent of normal.
        assertEquals(normal / 0.7, slow, normal / 100.0);
    }

    @Test
    public void restoringTheDefaultVoiceSavesAndChecksTheAgentsVoice() throws Exception {
        prefs.edit().putString("voice_id", "dr_kid_en").putString("voice_name", "Dr. Kid").apply();
        VoiceListActivity list = openConnected();
        // The saved voice's language group leads.
        List<String> texts = AppTestSupport.texts(list.binding.voiceContent);
        assertTrue(texts.toString(), texts.indexOf("英文（1）") >= 0 && texts.indexOf("英文（1）") < texts.indexOf("中文（1）"));
        AppTestSupport.click(list.binding.voiceContent, "恢复默认音色");
        // Restoring saves the agent's default voice id and name and moves the check to it.
        assertEquals("dr_kid_zh", prefs.getString("voice_id", null));
        assertEquals("孩博士", prefs.getString("voice_name", null));
        assertTrue(checked(list, "孩博士"));
        assertFalse(checked(list, "Dr. Kid"));
        // Restoring also plays a synthesized preview, the first one on this screen.
        assertEquals(DataSource.toDataSource(new File(list.getCacheDir(), "preview/p1.mp3").getAbsolutePath()), playing(list, 1));
        // An empty defaultVoiceId means no default is known, so restoring shows a toast instead.
        MainActivity.defaultVoiceId = "";
        AppTestSupport.click(list.binding.voiceContent, "恢复默认音色");
        assertEquals("还没连上星宝，取不到默认音色", ShadowToast.getTextOfLatestToast());
    }
}

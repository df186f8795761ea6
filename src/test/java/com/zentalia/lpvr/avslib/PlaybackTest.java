/*
 * Robolectric tests of AudioPlayer, Alerts and TemplateRuntime handling. The test AVS server (avs)
 * pushes directives, and each test awaits the events the manager sends back, checking their
 * tokens, offsets and context states. play builds an AudioPlayer.Play payload and attaches a
 * 320-byte WAV only for "cid:" urls; token renders an event as token@offset. dispatch feeds a
 * media button into the manager's MediaSession as the system would, and the last test uses it to
 * show how the close-play-recognize switch changes what the play key does.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.host.AvsServer;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSoundPool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.zentalia.lpvr.TestSupport.avs;
import static com.zentalia.lpvr.avslib.DirectivesTest.await;
import static com.zentalia.lpvr.avslib.DirectivesTest.context;
import static com.zentalia.lpvr.host.AvsServer.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Messages the signed-in session received from the manager, in order; rendered player info
     * lands here.
     */
    private List<LPAVSMessage> messages;
    private LPAVSManager manager;
    private LPAVSPlayer player;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
    }

    private void start(int protocol) throws Exception {
        messages = TestSupport.signedIn(protocol).messages;
        manager = TestSupport.manager();
        player = manager.getPlayer();
    }

    private static void play(String behavior, String token, String url) throws Exception {
        // Values are concatenated unescaped, so behavior, token and url must not contain quotes.
        String stream = "{\"playBehavior\":\"" + behavior + "\",\"audioItem\":{\"stream\":{\"url\":\"" + url + "\",\"token\":\"" + token + "\"}}}";
        // The token goes to push as the content id; only cid: urls get an attachment, and http
        // urls get null.
        avs.push(directive("AudioPlayer", "Play", null, stream), token, url.startsWith("cid:") ? AvsServer.wav(new byte[320]) : null);
    }

    private static String token(AvsServer.Event event) {
        // A payload with token "m1" and offsetInMilliseconds 1000 gives "m1@1000"; a missing field
        // throws.
        return event.payload().get("token").getAsString() + "@" + event.payload().get("offsetInMilliseconds").getAsLong();
    }

    /** A media button as the system hands it to the active session. */
    private static void dispatch(LPAVSManager manager, int key) throws Exception {
        // Reaches the private mediaSession field and the framework session's mCbStub by
        // reflection, so renaming either breaks this helper.
        MediaSession session = (MediaSession) ((MediaSessionCompat) TestSupport.field(manager, "mediaSession")).getMediaSession();
        Object stub = TestSupport.field(session, "mCbStub");
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key));
        // Sends from package "host" with pid and uid 0, then idles so the session callbacks run
        // before the caller checks anything.
        stub.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class).invoke(stub, "host", 0, 0, intent);
        TestSupport.idle();
    }

    @Test
    public void playQueueStopAndDisconnect() throws Exception {
        // BLE with a linked headset, because dropping that link is what stops playback later.
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = TestSupport.linkHeadset(0);
        play("REPLACE_ALL", "m1", "cid:m1");
        // The first PlaybackStarted carries offset 0, and its PlaybackState context reports
        // PLAYING.
        AvsServer.Event started = await("PlaybackStarted", 0);
        assertEquals("m1@0", token(started));
        assertEquals("PLAYING", context(started, "PlaybackState").get("playerActivity").getAsString());
        assertEquals("m1@0", token(await("PlaybackNearlyFinished", 0)));
        assertTrue(player.isPlaying());
        // ENQUEUE puts m2 behind m1 without interrupting it.
        play("ENQUEUE", "m2", "http://127.0.0.1/stream-2");
        // After 1000 ms, m1 finishes at offset 1000 and m2 starts as the second (index 1)
        // PlaybackStarted.
        TestSupport.advance(1000);
        assertEquals("m1@1000", token(await("PlaybackFinished", 0)));
        assertEquals("m2@0", token(await("PlaybackStarted", 1)));
        play("ENQUEUE", "m3", "http://127.0.0.1/stream-3");
        // CLEAR_ENQUEUED drops m3 before it plays, then Stop halts m2, so PlaybackStopped names m2
        // and the context reports STOPPED.
        avs.push(directive("AudioPlayer", "ClearQueue", null, "{\"clearBehavior\":\"CLEAR_ENQUEUED\"}"), null, null);
        avs.push(directive("AudioPlayer", "Stop", null, "{}"), null, null);
        assertEquals("m2", await("PlaybackStopped", 0).payload().get("token").getAsString());
        assertEquals("STOPPED", context(avs.event("PlaybackStopped"), "PlaybackState").get("playerActivity").getAsString());
        TestSupport.advance(2000);
        // Two more seconds without a third start shows m3 never played.
        assertEquals(2, avs.events().stream().filter(e -> e.name.equals("PlaybackStarted")).count());

        play("REPLACE_ALL", "m4", "cid:m4");
        await("PlaybackStarted", 2);
        // Dropping the headset link must stop m4, giving the second PlaybackStopped.
        headset.drop();
        assertEquals("m4", await("PlaybackStopped", 1).payload().get("token").getAsString());
        assertFalse(player.isPlaying());
        // reset followed by setLoggedIn(true) must leave the playback and player states at these
        // values once the looper idles.
        player.reset();
        player.setLoggedIn(true);
        TestSupport.idle();
        assertEquals(0, player.getPlaybackState());
        assertEquals(1, player.getPlayerState());
    }

    @Test
    public void alertsSoundAndStop() throws Exception {
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset headset = TestSupport.linkHeadset(0);
        // Scheduled 5 s ahead at one-second precision in the US locale, so the 6 s advance below
        // passes it.
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + 5000));
        avs.push(directive("Alerts", "SetAlert", null, "{\"token\":\"a1\",\"type\":\"ALARM\",\"scheduledTime\":\"" + at + "\"}"), null, null);
        AvsServer.Event set = await("SetAlertSucceeded", 0);
        // The SetAlertSucceeded context lists the new alert first under allAlerts.
        assertEquals("a1", context(set, "AlertsState").getAsJsonArray("allAlerts").get(0).getAsJsonObject().get("token").getAsString());
        TestSupport.advance(6000);
        // Passing the scheduled time sends AlertStarted, plays the short melodic alarm and posts
        // player info flagged as an alert.
        assertEquals("a1", await("AlertStarted", 0).payload().get("token").getAsString());
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) TestSupport.field(manager, "soundPool"));
        assertTrue(sounds.wasResourcePlayed(R.raw.ful_system_alerts_melodic_01_short));
        assertTrue(((LPAVSRenderPlayerInfo) messages.get(messages.size() - 1)).isAlert());
        // This raw headset command must stop the sounding alert, answered by AlertStopped for a1.
        headset.send(new byte[]{0x13, (byte) 0x80, 0, 0});
        assertEquals("a1", await("AlertStopped", 0).payload().get("token").getAsString());

        // The timer is deleted before it fires: AlertsState becomes empty, and after 6 s its
        // melodic_02 sound has not played.
        avs.push(directive("Alerts", "SetAlert", null, "{\"token\":\"a2\",\"type\":\"TIMER\",\"scheduledTime\":\"" + at + "\"}"), null, null);
        avs.push(directive("Alerts", "DeleteAlert", null, "{\"token\":\"a2\"}"), null, null);
        AvsServer.Event deleted = await("DeleteAlertSucceeded", 0);
        assertEquals(0, context(deleted, "AlertsState").getAsJsonArray("allAlerts").size());
        TestSupport.advance(6000);
        assertFalse(sounds.wasResourcePlayed(R.raw.ful_system_alerts_melodic_02_short));
    }

    @Test
    public void controlsMediaButtonsAndPlayerInfo() throws Exception {
        // HFP with no headset, so media buttons reach the manager only through dispatch.
        start(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        // Before any RenderPlayerInfo, a refresh still posts a message, and it is empty.
        player.refreshPlayerInfo();
        assertTrue(((LPAVSRenderPlayerInfo) messages.get(0)).isEmpty());
        // The art source is 64 pixels wide and only NEXT is enabled, so previous reads as
        // disabled.
        avs.push(directive("TemplateRuntime", "RenderPlayerInfo", null, "{\"audioItemId\":\"m1\",\"content\":{\"title\":\"Song\","
                + "\"art\":{\"sources\":[{\"url\":\"http://art\",\"widthPixels\":64}]}},\"controls\":[{\"name\":\"NEXT\",\"enabled\":true}]}"), null, null);
        play("REPLACE_ALL", "m1", "cid:m1");
        await("PlaybackStarted", 0);
        LPAVSRenderPlayerInfo info = (LPAVSRenderPlayerInfo) messages.get(1);
        assertEquals("Song", info.getTitle());
        assertEquals(64, info.getArt().getWidth());
        assertTrue(info.isNextEnabled() && !info.isPreviousEnabled());
        player.refreshPlayerInfo();
        // A second refresh reposts an info equal to the last one.
        assertEquals(info, messages.get(2));

        // pause and play take effect only after the main looper idles.
        player.pause();
        TestSupport.idle();
        assertFalse(player.isPlaying());
        player.play();
        TestSupport.idle();
        assertTrue(player.isPlaying());
        player.next();
        player.previous();
        // Each transport call sends its CommandIssued event; waiting for PreviousCommandIssued
        // makes sure all four came through.
        await("PreviousCommandIssued", 0);
        // With the switch on, the play key during playback sends PauseCommandIssued, as the event
        // list below shows.
        manager.setClosePlayRcognizeSwitch(true);
        dispatch(manager, KeyEvent.KEYCODE_MEDIA_PLAY);
        dispatch(manager, KeyEvent.KEYCODE_MEDIA_NEXT);
        dispatch(manager, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        await("PreviousCommandIssued", 1);
        List<String> names = new ArrayList<>();
        avs.events().forEach(e -> names.add(e.name));
        // The sublist starts at the first PauseCommandIssued, which skips the earlier playback
        // events.
        assertEquals("[PauseCommandIssued, PlayCommandIssued, NextCommandIssued, PreviousCommandIssued, PauseCommandIssued, "
                + "NextCommandIssued, PreviousCommandIssued]", names.subList(names.indexOf("PauseCommandIssued"), names.size()).toString());
        assertFalse(player.isPlaying());

        // With the switch off and SCO available, the play key starts recognition instead, which
        // shows as a registered receiver for SCO state changes.
        manager.setClosePlayRcognizeSwitch(false);
        shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        dispatch(manager, KeyEvent.KEYCODE_MEDIA_PLAY);
        boolean sco = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            sco |= wrapper.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        }
        assertTrue(sco);
        // Given null, the manager still sends ExpectSpeechTimedOut, and the single
        // PlayCommandIssued shows the play key sent no play command.
        manager.sendExpectSpeechTimeoutEvent(null);
        await("ExpectSpeechTimedOut", 0);
        assertEquals(1, avs.events().stream().filter(e -> e.name.equals("PlayCommandIssued")).count());
    }
}

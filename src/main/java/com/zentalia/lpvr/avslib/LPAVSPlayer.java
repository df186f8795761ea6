/*
 * Plays speech, music and alerts for AVS directives, and keeps ContextPool and the manager's
 * events in step with them. Players, queues and alert maps change only inside runnables posted to
 * a main-thread Handler, so entry points may be called from any thread. Speech comes first: a
 * Speak or an open microphone pauses music, and resumeMusic restarts it only when no speech plays
 * and no recognition is open. Speaks queue behind each other, and an ExpectSpeech waits until the
 * last one ends. Music items pass through a queue of {token, url, offset}, and attachment audio is
 * kept by token until its item comes up.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays what AVS sends (speech, music and alerts), reports their states in the context and as
 * events, and gives way while the microphone is open. All playback runs on the main thread.
 */
public class LPAVSPlayer {
    /**
     * The state updateState gets when the microphone opens.
     */
    static final int STATE_LISTENING = 567;
    /**
     * These values index ACTIVITIES; after STOPPED and FINISHED no music player remains.
     */
    private static final int IDLE = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;
    private static final int FINISHED = 4;
    /**
     * AVS playerActivity of each playback state; the state's index is the byte the headset gets.
     */
    private static final String[] ACTIVITIES = {"IDLE", "PLAYING", "PAUSED", "STOPPED", "FINISHED"};

    private final Context context;
    private final LPAVSManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a speech is preparing or playing; speak and expectSpeech check it to decide
     * whether to wait.
     */
    private MediaPlayer speechPlayer;
    private String speechToken = "";
    /**
     * Speaks that arrived while another was speaking, each {token, audio}, in the order received.
     */
    private final List<Object[]> waitingSpeech = new ArrayList<>();
    /**
     * -1 means no ExpectSpeech is waiting; any other value is the timeout to use once the current
     * speech ends.
     */
    private long expectSpeechTimeout = -1;
    /**
     * A single instance, so startAudioRequest can cancel it with removeCallbacks.
     */
    private final Runnable expectSpeechTimedOut = new Runnable() {
        @Override
        public void run() {
            manager.sendExpectSpeechTimeoutEvent(null);
        }
    };
    /**
     * Written on the caller's thread by updateState and sendAudioComplete and read by resumeMusic
     * on the main thread, so it is volatile.
     */
    private volatile boolean listening;
    private MediaPlayer musicPlayer;
    private String musicToken = "";
    /**
     * Each item is {token, url, offset as text}; url is null when the audio came as an attachment.
     */
    private final List<String[]> queue = new ArrayList<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private volatile int playbackState = IDLE;
    /**
     * True only while music is paused for speech or the microphone. A user pause or a stop clears
     * it, so music never restarts by itself after those.
     */
    private boolean resumeMusic;
    private boolean loggedIn;
    /**
     * Insertion-ordered, so the context lists alerts in the order they were set; a second SetAlert
     * with the same token replaces the first.
     */
    private final Map<String, AvsSetAlertItem> alerts = new LinkedHashMap<>();
    private final List<AvsSetAlertItem> activeAlerts = new ArrayList<>();
    /**
     * Pending timers by token, so a later SetAlert or DeleteAlert can cancel them.
     */
    private final Map<String, Runnable> alertTimers = new HashMap<>();

    public LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    // ---------------------------------------------------------------------------------- speech

    /**
     * SpeechSynthesizer.Speak: plays the attachment, after the speech already playing; music gives
     * way until it ends.
     */
    void speak(final String token, final byte[] audio) {
        // Posted, so the speechPlayer check and the queue change happen on the main thread
        // alongside every other state change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speechPlayer != null) {
                    waitingSpeech.add(new Object[]{token, audio});
                } else {
                    startSpeech(token, audio);
                }
            }
        });
    }

    private void startSpeech(final String token, byte[] audio) {
        pauseMusicForVoice();
        speechToken = token;
        try {
            // Preparation is asynchronous; SpeechStarted goes out only once the media player is
            // prepared and has started.
            speechPlayer = prepare(null, audio, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    ContextPool.getInstance().setSpeechState(token, 0, "PLAYING");
                    manager.sendEvent(LPAVSEvent.getSpeechEvent("SpeechStarted", token), "", null);
                    manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The full duration is reported as the finished offset.
                    finishSpeech(mediaPlayer.getDuration());
                }
            });
        } catch (IOException | RuntimeException e) {
            Log.i("AVS_TAG", "LPAVSPlayer : speech not played " + e);
            speechPlayer = null;
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        }
    }

    private void finishSpeech(long offset) {
        release(speechPlayer);
        speechPlayer = null;
        ContextPool.getInstance().setSpeechState(speechToken, offset, "FINISHED");
        manager.sendEvent(LPAVSEvent.getSpeechEvent("SpeechFinished", speechToken), "", null);
        manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        // After a speech, the next waiting Speak starts first, then a deferred ExpectSpeech, and
        // music resumes only when neither is pending. For example, Speak, Speak, ExpectSpeech
        // plays both speeches and then listens.
        if (!waitingSpeech.isEmpty()) {
            Object[] next = waitingSpeech.remove(0);
            startSpeech((String) next[0], (byte[]) next[1]);
        } else if (expectSpeechTimeout >= 0) {
            listen(expectSpeechTimeout);
        } else {
            resumeMusic();
        }
    }

    /**
     * Stops speech without a SpeechFinished: it was cut off, not finished; the Speaks waiting are
     * dropped.
     */
    private void stopSpeech() {
        waitingSpeech.clear();
        if (speechPlayer != null) {
            // The position reached is kept as the offset in the context.
            long offset = speechPlayer.getCurrentPosition();
            release(speechPlayer);
            speechPlayer = null;
            ContextPool.getInstance().setSpeechState(speechToken, offset, "FINISHED");
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        }
    }

    /**
     * SpeechRecognizer.ExpectSpeech: listens again once speech has ended; without a new
     * recognition within the timeout, ExpectSpeechTimedOut is sent.
     */
    void expectSpeech(final long timeoutInMilliseconds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A speech is playing, so the timeout is kept and finishSpeech starts listening
                // when the speech ends.
                if (speechPlayer != null) {
                    expectSpeechTimeout = timeoutInMilliseconds;
                } else {
                    listen(timeoutInMilliseconds);
                }
            }
        });
    }

    private void listen(long timeoutInMilliseconds) {
        expectSpeechTimeout = -1;
        // The timer starts when listening starts; startAudioRequest cancels it if a Recognize
        // begins first.
        handler.postDelayed(expectSpeechTimedOut, timeoutInMilliseconds);
        manager.startLinstening();
    }

    /**
     * Talk pressed again while a recognition is in flight: the speech stops.
     */
    public void interrupt() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing it keeps the end of a later speech from opening the microphone.
                expectSpeechTimeout = -1;
                stopSpeech();
            }
        });
    }

    /**
     * STATE_LISTENING: the microphone opens, so speech stops and music pauses until the
     * recognition is over.
     */
    public void updateState(int state) {
        if (state == STATE_LISTENING) {
            // Set before the post, so a resumeMusic already waiting in the queue sees the open
            // microphone and does nothing.
            listening = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopSpeech();
                    pauseMusicForVoice();
                }
            });
        }
    }

    /**
     * A Recognize has begun: the user did speak.
     */
    public void startAudioRequest() {
        // Not posted, because removeCallbacks can be called from any thread.
        handler.removeCallbacks(expectSpeechTimedOut);
    }

    /**
     * The Recognize has ended; music resumes unless an answer is being spoken.
     */
    public void sendAudioComplete() {
        // Cleared before the post, so the resumeMusic below can proceed.
        listening = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resumeMusic();
            }
        });
    }

    // ----------------------------------------------------------------------------------- music

    /**
     * AudioPlayer.Play: a stream by its address, or an attachment's audio.
     */
    void play(final String playBehavior, final String token, final String url, final byte[] audio, final long offset) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (audio != null) {
                    // Stored by token before queueing, so startNext finds the audio when the item
                    // comes up.
                    attachments.put(token, audio);
                }
                // ENQUEUE adds to the end, and REPLACE_ENQUEUED first empties the waiting items
                // but keeps the current one; both start at once only when nothing is loaded. Any
                // other value stops the current item and plays this one now.
                if ("ENQUEUE".equals(playBehavior) || "REPLACE_ENQUEUED".equals(playBehavior)) {
                    if ("REPLACE_ENQUEUED".equals(playBehavior)) {
                        queue.clear();
                    }
                    queue.add(new String[]{token, url, String.valueOf(offset)});
                    if (musicPlayer == null) {
                        startNext();
                    }
                } else {
                    stopMusic();
                    queue.clear();
                    queue.add(new String[]{token, url, String.valueOf(offset)});
                    startNext();
                }
            }
        });
    }

    private void startNext() {
        // An empty queue clears the playing message and sends the empty render info.
        if (queue.isEmpty()) {
            manager.setPlayingMessage(null);
            manager.sendEmptyRenderInfo();
            return;
        }
        String[] item = queue.remove(0);
        final String token = item[0];
        final long offset = Long.parseLong(item[2]);
        musicToken = token;
        try {
            // remove frees the audio once it is taken; an item with a url gets null and is
            // streamed by address.
            musicPlayer = prepare(item[1], attachments.remove(token), new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Seeks before starting, so an item with an offset resumes there; an offset of
                    // 0 starts from the beginning.
                    mediaPlayer.seekTo((int) offset);
                    mediaPlayer.start();
                    setPlaybackState(PLAYING, offset);
                    sendPlaybackEvent("PlaybackStarted", offset);
                    // the whole item is at hand, so the next one may be sent at once
                    sendPlaybackEvent("PlaybackNearlyFinished", offset);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    long end = mediaPlayer.getDuration();
                    release(musicPlayer);
                    musicPlayer = null;
                    setPlaybackState(FINISHED, end);
                    sendPlaybackEvent("PlaybackFinished", end);
                    startNext();
                }
            });
        } catch (IOException | RuntimeException e) {
            Log.i("AVS_TAG", "LPAVSPlayer : stream not played " + e);
            musicPlayer = null;
            startNext();
        }
    }

    /**
     * Stops the current item with PlaybackStopped; the queue stays.
     */
    private void stopMusic() {
        if (musicPlayer != null) {
            long offset = musicPlayer.getCurrentPosition();
            release(musicPlayer);
            musicPlayer = null;
            // The stopped item is released, so nothing is left to resume.
            resumeMusic = false;
            setPlaybackState(STOPPED, offset);
            sendPlaybackEvent("PlaybackStopped", offset);
        }
    }

    void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopMusic();
            }
        });
    }

    void clearQueue(final boolean all) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                if (all) {
                    stopMusic();
                }
            }
        });
    }

    private void pauseMusicForVoice() {
        // Only music that is actually playing is paused and marked for resume. playbackState stays
        // PLAYING, so the context and the headset keep seeing PLAYING while music gives way.
        if (playbackState == PLAYING && musicPlayer != null) {
            musicPlayer.pause();
            resumeMusic = true;
        }
    }

    private void resumeMusic() {
        // All four must hold: music was paused for voice, the microphone is closed, no speech is
        // playing, and a player exists to restart.
        if (resumeMusic && !listening && speechPlayer == null && musicPlayer != null) {
            resumeMusic = false;
            musicPlayer.start();
        }
    }

    public void play() {
        sendCommand("PlayCommandIssued", new Runnable() {
            @Override
            public void run() {
                // Resumes only after a user pause; music paused for voice keeps the PLAYING state,
                // so this does nothing then.
                if (playbackState == PAUSED && musicPlayer != null) {
                    musicPlayer.start();
                    setPlaybackState(PLAYING, musicPlayer.getCurrentPosition());
                }
            }
        });
    }

    public void pause() {
        sendCommand("PauseCommandIssued", new Runnable() {
            @Override
            public void run() {
                if (playbackState == PLAYING && musicPlayer != null) {
                    musicPlayer.pause();
                    resumeMusic = false;
                    setPlaybackState(PAUSED, musicPlayer.getCurrentPosition());
                }
            }
        });
    }

    public boolean isPlaying() {
        return playbackState == PLAYING;
    }

    public void next() {
        sendCommand("NextCommandIssued", new Runnable() {
            @Override
            public void run() {
                if (!queue.isEmpty()) {
                    stopMusic();
                    startNext();
                }
            }
        });
    }

    public void previous() {
        sendCommand("PreviousCommandIssued", new Runnable() {
            @Override
            public void run() {
                if (musicPlayer != null) {
                    musicPlayer.seekTo(0);
                }
            }
        });
    }

    /**
     * sendEvent is called on the caller's thread, while the action runs later on the main thread.
     */
    private void sendCommand(String name, Runnable action) {
        handler.post(action);
        manager.sendEvent(LPAVSEvent.getPlaybackControllerEvent(name), "", null);
    }

    private void setPlaybackState(int state, long offset) {
        playbackState = state;
        // The state's index picks its playerActivity; the headset is told only while it is
        // connected.
        ContextPool.getInstance().setmPlaybackState(musicToken, offset, ACTIVITIES[state]);
        if (manager.isDeviceConnected()) {
            manager.sendPlaybackState();
        }
    }

    private void sendPlaybackEvent(String name, long offset) {
        manager.sendEvent(LPAVSEvent.getPlaybackEvent(name, musicToken, offset), musicToken, null);
    }

    public void onDeviceConnected() {
        // nothing resumes by itself: the next directive or control starts playback again
    }

    public void onDeviceDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopSpeech();
                stopMusic();
            }
        });
    }

    /**
     * Sends the playing item's render info again, or the empty placeholder.
     */
    public void refreshPlayerInfo() {
        manager.sendPendingMessage(true);
    }

    /**
     * 1 once signed in and ready to play, else 0.
     */
    public int getPlayerState() {
        return loggedIn ? 1 : 0;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Drops speech, music and the queue: the player is idle.
     */
    public void reset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                expectSpeechTimeout = -1;
                stopSpeech();
                queue.clear();
                stopMusic();
                // Set after stopMusic, so the context ends at IDLE rather than STOPPED.
                setPlaybackState(IDLE, 0);
            }
        });
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // The player state is sent on every call, even when the flag is unchanged.
        manager.sendPlayerState();
    }

    // ---------------------------------------------------------------------------------- alerts

    /**
     * Alerts.SetAlert: kept and scheduled; at its time its sound plays and its message goes out.
     */
    void setAlert(final AvsSetAlertItem alert) {
        final long at;
        try {
            // Parsed on the caller's thread before posting, so a bad time throws to the caller and
            // nothing is stored. The Z pattern takes numeric offsets such as +0000.
            at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(alert.getScheduledTime()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels any timer left from an earlier SetAlert with the same token before a new
                // one is scheduled.
                handler.removeCallbacks(alertTimers.remove(alert.getToken()));
                alerts.put(alert.getToken(), alert);
                updateAlerts();
                manager.sendEvent(LPAVSEvent.getAlertEvent("SetAlertSucceeded", alert.getToken()), "", null);
                Runnable timer = new Runnable() {
                    @Override
                    public void run() {
                        startAlert(alert);
                    }
                };
                alertTimers.put(alert.getToken(), timer);
                // A time already past fires at once, because the delay never goes below 0. The
                // delay is fixed from the wall clock now, so a later clock change does not move
                // the alert.
                handler.postDelayed(timer, Math.max(0, at - System.currentTimeMillis()));
            }
        });
    }

    private void startAlert(AvsSetAlertItem alert) {
        // The timer has fired, so it no longer needs cancelling.
        alertTimers.remove(alert.getToken());
        activeAlerts.add(alert);
        updateAlerts();
        manager.playAlertSound(alert.getType());
        manager.setAlertMessage(new LPAVSRenderPlayerInfo(alert.getToken(), alert.getType(), alert.getScheduledTime(), "", "", 0,
                new LPAVSImage("", 0, 0), false, false, false, false, false, true));
        manager.sendPendingMessage(false);
        manager.sendEvent(LPAVSEvent.getAlertEvent("AlertStarted", alert.getToken()), "", null);
    }

    /**
     * Stops the sounding alerts (the app, or the headset's stop key).
     */
    public void stopAlert() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each sounding alert is forgotten and reported stopped; alerts not yet due keep
                // their timers.
                for (AvsSetAlertItem alert : activeAlerts) {
                    alerts.remove(alert.getToken());
                    manager.sendEvent(LPAVSEvent.getAlertEvent("AlertStopped", alert.getToken()), "", null);
                }
                activeAlerts.clear();
                manager.setAlertMessage(null);
                updateAlerts();
            }
        });
    }

    void deleteAlert(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(alertTimers.remove(token));
                AvsSetAlertItem alert = alerts.remove(token);
                // For an unknown token alert is null and remove returns false, so only a sounding
                // alert gets AlertStopped; DeleteAlertSucceeded is sent either way.
                if (activeAlerts.remove(alert)) {
                    manager.sendEvent(LPAVSEvent.getAlertEvent("AlertStopped", token), "", null);
                }
                updateAlerts();
                manager.sendEvent(LPAVSEvent.getAlertEvent("DeleteAlertSucceeded", token), "", null);
            }
        });
    }

    private void updateAlerts() {
        // Copies are passed, so later changes here do not alter what ContextPool holds.
        ContextPool.getInstance().setAlertsState(new ArrayList<>(alerts.values()), new ArrayList<>(activeAlerts));
    }

    // ---------------------------------------------------------------------------------- common

    /**
     * A player for a stream address, or for audio written to a file of the app's cache.
     */
    private MediaPlayer prepare(String url, byte[] audio, MediaPlayer.OnPreparedListener onPrepared,
                                MediaPlayer.OnCompletionListener onCompletion) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (audio != null) {
            // Attachment audio is written to a new temporary file in the cache, one per item,
            // because the player is given a path.
            File file = File.createTempFile("avs", ".audio", context.getCacheDir());
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(audio);
            }
            url = file.getPath();
        }
        mediaPlayer.setDataSource(url);
        mediaPlayer.setOnPreparedListener(onPrepared);
        mediaPlayer.setOnCompletionListener(onCompletion);
        // prepareAsync returns at once; the listeners run later on the looper of the thread that
        // created the player, which here is the main thread.
        mediaPlayer.prepareAsync();
        return mediaPlayer;
    }

    private static void release(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}

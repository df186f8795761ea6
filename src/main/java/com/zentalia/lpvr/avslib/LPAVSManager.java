/*
 * Connects a Bluetooth headset or the phone microphone to a voice service over HTTP, as one
 * process-wide instance. Device bytes arrive through deviceListener: audio packets are decoded
 * into PCM and written to a DeviceRecorder, and command bytes start a recognition. A recognition
 * goes from sendAudioRequest through an account check to a SpeechAudioRequest whose body,
 * packetWriter, streams PCM until capture stops, is cancelled or times out. Other events queue in
 * eventQueue and are sent one per executor run. Speech, player, account, network and volume state
 * go back to the device by writing byte 4 of shared CommandCodes arrays. setProtocolType must run
 * before any path that sends device data, because btManager stays null until then.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.audio.AudioRequestBody;
import com.zentalia.lpvr.avslib.recorder.DeviceRecorder;
import com.zentalia.lpvr.avslib.recorder.MicRecorder;
import com.zentalia.lpvr.avslib.util.AvsDebugFiles;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.avslib.request.GenericEventRequest;
import com.zentalia.lpvr.avslib.request.SpeechAudioRequest;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.crypto.ByteConverter;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;
import com.score.rahasak.utils.OpusDecoder;
import com.veldenia.TrulyHandsfreeSDK.Console;

import okio.BufferedSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * AVS 管理类
 */

public class LPAVSManager implements AppStateListener, HfpLintener, TrulyHandsfreeLintener {

    /**
     * Published by the double-checked locking in getInstance; volatile so that no thread sees a
     * partly built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAVSManager instance;
    /**
     * Built in the constructor together with the player. Its convertVolume also turns a stream
     * volume index into the value that is reported to the service and stored in ContextPool.
     */
    @SuppressLint("StaticFieldLeak")
    private AvsResponseListener responseListener;
    /**
     * A plain list iterated by several dispatch methods; registerAVSListener ignores duplicates,
     * so each listener is notified once per message.
     */
    private List<AVSListener> listeners = new ArrayList<>();
    /**
     * Synchronized because deviceListener adds packets on the Bluetooth callback thread while the
     * decode executor takes them from the head. Both the start of a request and finishRecording
     * empty it.
     */
    private List<byte[]> pendingPackets = Collections.synchronizedList(new ArrayList<byte[]>());
    private List<Setting> settings = new ArrayList<>();
    /**
     * Works as a FIFO: sendEvent appends and each checkEventQueue run removes at most the head
     * entry.
     */
    private List<EventQueueEntity> eventQueue = Collections.synchronizedList(new ArrayList<EventQueueEntity>());
    /**
     * Base URL. The ping, events and directives URLs are built by appending paths to it. A value
     * saved under the preference key url_endpoint takes precedence over the resource default.
     */
    private String endpoint;
    private Context context;
    /**
     * Indexed by the LpAvsSettingsLocal constants, so the two orders must match: index 0 is en-US
     * and index 5 is ja-JP. An index outside 0..5 throws in updateLPAVSLocal.
     */
    private String[] locales = {"en-US", "en-CA", "en-GB", "en-IN", "de-DE", "ja-JP"};
    /**
     * This and the next four fields are scratch state for processPendingPackets. Only the decode
     * executor touches them, apart from resets of bufferFill when a request starts.
     */
    private int totalLength;
    private int payloadLength;
    private int copyLength;
    private int frameCount;
    /**
     * Count of encoded bytes of an unfinished frame already held in frameBuffer, carried from one
     * packet to the next; it stays in the range 0..frameByteSize-1 between packets.
     */
    private int bufferFill;
    /**
     * Number of PCM samples a decoded Opus frame must yield. The decoder is set up with the same
     * value, and at 16000 Hz mono 320 samples is 20 ms.
     */
    private int pcmFrameSize = 320;
    /**
     * Encoded bytes per frame: 320 / 8 = 40. Packets are cut into slices of exactly this size
     * before decoding.
     */
    private int frameByteSize = pcmFrameSize / 8;
    private int frameOffset;
    /**
     * Holds one encoded frame while it is assembled from one or more packets.
     */
    private byte[] frameBuffer = new byte[frameByteSize];

    private MicRecorder micRecorder;
    private SpeechAudioRequest recognizeSender;
    private GenericEventRequest eventSender;
    private LPAlexaAccount account;
    private LPAVSPlayer player;
    private AudioManager audioManager;
    private int maxVolume;
    private int lastVolume;
    private int protocolType;
    private SbcDecoder sbcDecoder;
    private OpusDecoder opusDecoder;
    /**
     * Bytes sent to the device once a request reaches the listening state in sendAudioRequest.
     * Each talk path sets it first, to START_AUDIO, START_AUDIO_BES, START_AUDIO_SPP, TALK_KEY_SPP
     * or TALK_REQUEST.
     */
    private byte[] commandBytes;
    /**
     * Cached through setPlayingMessage and set again by sendPendingMessage when playback info is
     * requested.
     */
    private LPAVSMessage playingMessage;
    /**
     * Cached alert message. sendPendingMessage sends it when there is no playback, or sends empty
     * render info if it is null.
     */
    private LPAVSMessage alertMessage;
    private LPAVSBTManager btManager;
    private LPAVSOTAManager otaManager;
    /**
     * One of the LpSpeechState values. It is changed only through setSpeechState, which notifies
     * both listeners and the device.
     */
    private int speechState;
    private AVSDebugListener debugListener;
    private int recordCounter;
    /**
     * Kept current by deviceListener.onStateChanged.
     */
    private boolean deviceConnected;
    private MediaSessionCompat mediaSession;
    private ZentaLiaAVSConnectionService connectionService;

    private SoundPool soundPool;
    private int talkStopSound, lostConnectSound, noLoginSound;
    private int alarmSound, timerSound, reminderSound;
    /**
     * Stream ids returned by SoundPool.play, kept so that the next play of the same prompt can
     * stop the previous one first instead of overlapping it.
     */
    private int noLoginStreamId, lostConnectStreamId;
    /**
     * When true, device packets are logged raw instead of being decoded to PCM. closeOpus and
     * openOpus set it after telling the device.
     */
    private boolean opusClosed;

    /**
     * Loads at priority 1 and returns the id that playSound needs. SoundPool loads asynchronously,
     * so a play issued before loading ends returns stream id 0 and is silent.
     */
    private int loadSound(int raw) {
        return soundPool.load(context, raw, 1);
    }

    /**
     * Plays at full volume on both channels with priority 0, no loop and normal rate, and returns
     * the stream id, or 0 if SoundPool could not play.
     */
    private int playSound(int sound) {
        return soundPool.play(sound, 1, 1, 0, 0, 1);
    }

    /**
     * Only the exact strings ALARM, TIMER and REMINDER play anything; any other value returns 0.
     * type must not be null, since a switch on a null String throws NullPointerException.
     */
    int playAlertSound(String type) {
        int playingSound = 0;
        switch (type) {
            case "ALARM":
                playingSound = playSound(alarmSound);
                break;
            case "TIMER":
                playingSound = playSound(timerSound);
                break;
            case "REMINDER":
                playingSound = playSound(reminderSound);
                break;
        }
        return playingSound;
    }

    /**
     * AVS接口
     */
    private LPAVSManager(@NonNull Context context) {
        // Stores the application context, so this long-lived singleton never pins an activity.
        this.context = context.getApplicationContext();
        // Registers this manager for the foreground and background callbacks, onForeground and
        // onBackground.
        BaseCoreApplication.mInstance.setAppStateListener(this);
        // 初始化身份验证
        account = new LPAlexaAccount(this.context);
        account.generateRandomString();
        // Reads the preference with the context passed in. setEndpoint writes the same key, so a
        // saved endpoint survives a restart.
        endpoint = AvsUtils.getPreferences(context).getString("url_endpoint", context.getString(R.string.alexa_api));
        // 初始化播放器
        player = new LPAVSPlayer(this.context, this);
        // 初始化网络请求
        responseListener = new AvsResponseListener(this.context, this, player);
        // 初始化音量管理
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds ContextPool with the current music volume, marked muted when the index is 0.
        // maxVolume is set only when the service exists.
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            long currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            ContextPool.getInstance().setVolumeState(responseListener.convertVolume(currentVolume), currentVolume == 0);
        }
        // Binding retries until it succeeds. Once the service connects, a valid account opens the
        // downchannel.
        bindConnectionService();
        initSbcDecoder();
        // Allows up to ten streams at once, so alert, prompt and stop sounds can overlap.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(10)
                .build();
        // Loads the six prompts once, here. Their ids are reused for the life of the singleton.
        talkStopSound = loadSound(R.raw.talk_stop_t);
        lostConnectSound = loadSound(R.raw.lostconnect);
        noLoginSound = loadSound(R.raw.no_login);
        alarmSound = loadSound(R.raw.ful_system_alerts_melodic_01_short);
        timerSound = loadSound(R.raw.ful_system_alerts_melodic_02_short);
        reminderSound = loadSound(R.raw.ful_alerts_notification_03);

        // 音量变化广播接收器(初始化)
        IntentFilter intentFilter = new IntentFilter();
        // The system volume broadcast action, given as a literal string. It is set to the highest
        // priority.
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Registered on the application context, so it receives broadcasts for as long as the
        // process runs.
        this.context.registerReceiver(new VolumeChangeReceiver(), intentFilter);
    }

    /**
     * Never used to build the instance; getInstance always goes through the Context constructor.
     */
    private LPAVSManager() {
        // prevent init
    }

    /**
     * Double-checked locking: only the first caller's context is used, and the contexts of later
     * calls are ignored.
     */
    public static LPAVSManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAVSManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化唤醒词识别
     */
    private Console trulyHandsfreeConsole;

    /**
     * Must run before sendAudioRequest in LP_AVS_PROTOCOL_TRULYHANDSFREE mode, which calls
     * clearBuffer, setRecognize and consumeRecording on trulyHandsfreeConsole. This manager is
     * passed as both listener arguments.
     */
    public void initTrulyHandsfree() {
        trulyHandsfreeConsole = new Console();
        trulyHandsfreeConsole.init(context, this, this);
    }

    /**
     * Called from setProtocolType, so every protocol change builds a new session in place of the
     * last.
     */
    void initMediaSession() {
        // Releases the previous session so that only one session from this manager handles media
        // buttons.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(context, "com.zentalia.mediabutton");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Only ACTION_UP is acted on, so a press, which delivers both down and up,
                // triggers one action.
                KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                System.out.println("keyevent === " + keyEvent);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PLAY!");
                            // In HFP mode, play and pause both start a recognition unless
                            // closePlayRecognizeSwitch is set; otherwise they toggle playback.
                            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && !closePlayRecognizeSwitch) {
                                Log.i("AVS_TAG", "hfp方式, talk键按下");
                                startRecognize();
                            } else {
                                togglePlayback();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PAUSE!");
                            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && !closePlayRecognizeSwitch) {
                                Log.i("AVS_TAG", "hfp方式, talk键按下");
                                startRecognize();
                            } else {
                                togglePlayback();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PREVIOUS!");
                            if (player != null) {
                                player.previous();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_NEXT!");
                            if (player != null) {
                                player.next();
                            }
                            break;
                    }
                }
                // Returning the superclass result keeps the default media-button handling in place
                // after the custom handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // The flag together with setActive(true) makes the session receive hardware media buttons.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }

    /**
     * Read by the media-button callback. When true, HFP play and pause keys toggle playback
     * instead of starting a recognition.
     */
    private boolean closePlayRecognizeSwitch;

    public boolean isClosePlayRcognizeSwitch() {
        return closePlayRecognizeSwitch;
    }

    /**
     * When true, finishRecording skips the talk-stop sound. No other prompt checks it.
     */
    private boolean closePromptSwitch;

    public boolean isClosePromptSwitch() {
        return closePromptSwitch;
    }

    public void setClosePlayRcognizeSwitch(boolean closePlayRecognizeSwitch) {
        this.closePlayRecognizeSwitch = closePlayRecognizeSwitch;
    }

    public void setClosePromptSwitch(boolean closePromptSwitch) {
        this.closePromptSwitch = closePromptSwitch;
    }

    /**
     * 设置协议或方式: BLE | HFP（BLE）| HFP | SPP | Truly Handsfree
     */
    public int getProtocolType() {
        return protocolType;
    }

    /**
     * Builds btManager for the chosen type: SPP gets SppManager, and BLE and HFP_BLE get
     * BleManager plus an ActionOtaManager. Every other type, including HFP and TRULYHANDSFREE,
     * gets an inline manager whose sendData discards bytes, so state pushes become no-ops.
     */
    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            btManager = new SppManager(context, this);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE ||
                getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
            otaManager = new ActionOtaManager(context);
            btManager = new BleManager(context, this);
        } else {
            btManager = new LPAVSBTManager(context, this) {
                @Override
                public void stopScan() {
                }

                @Override
                public void connect(BaseDevice device) {

                }

                @Override
                public void disconnect(BaseDevice device) {

                }

                @Override
                public void sendData(byte[] bytes) {

                }

                @Override
                public void onHeadsetReady() {

                }
            };
        }
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE ||
                getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE ||
                getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            // Only the packet-based types BLE, HFP_BLE and SPP touch the Opus decoder. It is
            // created once and kept across protocol changes.
            if (opusDecoder == null) {
                opusDecoder = new OpusDecoder();
            }
            opusDecoder.a(16000, 1, pcmFrameSize);
        }
        // Registers deviceListener on the new manager so that device bytes and connection changes
        // reach this class.
        btManager.registerListener(deviceListener);
        initMediaSession();
    }

    /**
     * Tries again a second later, on the main looper, until bindService returns true.
     */
    private void bindConnectionService() {
        // Binds with BIND_AUTO_CREATE, so the service is created if it is not already running.
        Intent connectionServiceIntent = new Intent(context, ZentaLiaAVSConnectionService.class);
        boolean bound = false;
        if (context != null) {
            bound = context.bindService(connectionServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (bound) {
            Log.i("LPAVSManager", "service bind successed!!!");
        } else {
            // The retry is posted to the main-looper handler with no retry limit; it repeats every
            // 1000 ms until bindService returns true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindConnectionService();
                }
            }, 1000);
        }
    }

    /**
     * Volatile because the capture loop in packetWriter reads it on the request thread while
     * another thread sets it. A new request sets it back to false.
     */
    private volatile boolean stopCaptureReceived;

    public void setReceivedStopCapture(boolean stopCapture) {
        this.stopCaptureReceived = stopCapture;
    }

    private void initSbcDecoder() {
        sbcDecoder = new SbcDecoder();
        sbcDecoder.init();
    }

    /**
     * When connected, this keeps the service and runs an account check on the account executor. A
     * valid token opens the downchannel; no login and failure do nothing.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZentaLiaAVSConnectionService.LocalBinder localBinder = (ZentaLiaAVSConnectionService.LocalBinder) service;
            connectionService = localBinder.getService();
            AvsExecutors.getInstance().getAccountExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    account.startAccountCheck(new AvsAccountStateCallback() {

                        @Override
                        public void onAccountNotLogin() {
                        }

                        @Override
                        public void onAccountValid(String accessToken) {
                            openDownchannelThread();
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that openDownchannelThread, closeDownchannelThread and
            // sendConnectionState become no-ops until the service binds again.
            connectionService = null;
        }
    };

    /**
     * Does nothing until the service is bound; the service connection calls it again after
     * binding.
     */
    public void openDownchannelThread() {
        if (connectionService != null) {
            connectionService.rebootDownchannel();
        }
    }

    /**
     * Lets the player react to the device going away.
     */
    void stopPlayback() {
        player.onDeviceDisconnected();
    }

    public void closeDownchannelThread() {
        if (connectionService != null) {
            connectionService.cancelDownchannel();
        }
    }

    /**
     * Volatile because the main-looper handler sets it and the packetWriter loop reads it on the
     * request thread. It is reset at the start of each request.
     */
    private volatile boolean timedOut;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    // AVS暂时无响应
                    timedOut = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void setAVSDebugListener(AVSDebugListener debugListener) {
        this.debugListener = debugListener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return this.debugListener;
    }

    boolean isDeviceConnected() {
        return deviceConnected;
    }

    private DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onDataReceived(byte[] data) {
            // Packets that start with two 0xFF bytes, which read as -1 in Java's signed byte,
            // carry audio. They are queued and decoded in arrival order.
            if (data.length > 1 && data[0] == -1 && data[1] == -1) {
                pendingPackets.add(data);
                processPendingPackets();
            } else if (Arrays.equals(CommandCodes.TALK_REQUEST, data) || Arrays.equals(CommandCodes.TALK_KEY_PRESSED, data)) {
                resetRecordCounter();
                if (getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isBes()) {
                    commandBytes = CommandCodes.START_AUDIO_BES;
                } else {
                    commandBytes = CommandCodes.START_AUDIO;
                }
                Log.i("AVS_TAG", "ble方式, talk键按下");
                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                    btManager.startRecord();
                } else {
                    sendAudioRequest();
                }
            } else if (Arrays.equals(CommandCodes.PING, data)) {
                // Answers each PING from the device with PING_ACK.
                sendBtData(CommandCodes.PING_ACK);
            } else if (Arrays.equals(CommandCodes.START_AUDIO, data) || Arrays.equals(CommandCodes.START_AUDIO_BES, data)) {
                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                    btManager.startRecord();
                }
            } else if (Arrays.equals(CommandCodes.TALK_KEY_SPP, data)) {
                commandBytes = CommandCodes.START_AUDIO_SPP;
                Log.i("AVS_TAG", "spp方式, talk键按下");
                sendAudioRequest();
            } else if (data.length == 5 && data[0] == 0x0b && data[1] == -128) {
                if (audioManager != null) {
                    int index = data[4] * maxVolume / 15;
                    if (index > maxVolume) {
                        index = maxVolume;
                    } else if (index < 0) {
                        index = 0;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_VIBRATE);
                }
            } else if (data.length >= 2 && data[0] == 0x13 && data[1] == -128) {
                // 设备按键停止闹钟
                Log.i("AVS_TAG", "按键停止闹钟");
                player.stopAlert();
            }
        }

        @Override
        public void onStateChanged(BaseDevice state) {
            // When connected, this pushes player, playback, account, speech and network state so
            // that the device matches the app. When disconnected, it stops playback.
            if (state.isConnected()) {
                deviceConnected = true;
                if (getPlayer() != null) {
                    getPlayer().onDeviceConnected();
                    getPlayer().refreshPlayerInfo();
                }
                refresh();
                sendPlayerState();
                sendPlaybackState();
                sendAccountState();
                sendSpeechState();
                sendConnectionState();
            }
            if (!state.isConnected()) {
                deviceConnected = false;
                stopPlayback();
            }
        }
    };

    /**
     * 处理设备发来的语音数据包并解码
     */
    private void processPendingPackets() {
        AvsExecutors.getInstance().getDecodeExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (pendingPackets.isEmpty()) {
                    return;
                }
                // Taking from the head keeps frames in the device's order. The emptiness check
                // above covers runs scheduled after the list was drained.
                byte[] data = pendingPackets.remove(0);
                try {
                    if (opusClosed) {
                        AvsDebugFiles.appendText(ByteConverter.toHexString(data), "closeOpus.txt");
                    } else {
                        AvsDebugFiles.appendText(ByteConverter.toHexString(data), "openOpus.txt");
                    }
                    payloadLength = data.length;
                    if (getAVSDebugListener() != null) {
                    }
                    payloadLength -= 3;
                    frameOffset = 3;
                    totalLength = bufferFill + payloadLength;
                    copyLength = 0;
                    // Example that crosses packets: bufferFill 10 and a 73-byte packet give
                    // totalLength 80 and two frames. The first frame copies 30 bytes (offset 3 to
                    // 33) and the second copies 40 (33 to 73). 80 % 40 = 0, so no bytes carry
                    // over.
                    if (totalLength >= frameByteSize) {
                        frameCount = totalLength / frameByteSize;
                        for (int i = 0; i < frameCount; i++) {
                            // Only the first slice in a packet is shortened by bufferFill;
                            // bufferFill is zeroed next, so later slices copy a full 40 bytes.
                            copyLength = frameByteSize - bufferFill;
                            System.arraycopy(data, frameOffset, frameBuffer, bufferFill, copyLength);
                            frameOffset += copyLength;
                            bufferFill = 0;
                            short[] pcm = null;
                            // SBC path. It decodes into a buffer of 160 shorts and accepts only a
                            // count of 256. Any other count clears the partial frame and drops the
                            // rest of this packet, and the finally block still schedules the next
                            // run.
                            if (getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
                                pcm = new short[frameByteSize * 4];
                                int decodeCount = sbcDecoder.decode(frameBuffer, pcm);
                                if (debugListener != null) {
                                    debugListener.decodeData(decodeCount);
                                }
                                System.out.println("sbcDecode === " + decodeCount);
                                if (128 * 2 != decodeCount) {
                                    System.out.println("error : " + ByteConverter.toHexString(frameBuffer));
                                    bufferFill = 0;
                                    return;
                                }
                            } else {
                                // Opus path. It needs exactly pcmFrameSize samples, 320 in all, or
                                // it drops the rest of the packet as the SBC path does. When
                                // opusClosed is set, pcm stays null and only the raw frame is
                                // written.
                                if (!opusClosed) {
                                    pcm = new short[frameByteSize * 8];
                                    int decodeCount = opusDecoder.a(frameBuffer, pcm);
                                    if (decodeCount != pcmFrameSize) {
                                        bufferFill = 0;
                                        return;
                                    }
                                }
                            }
                            // Frames reach a recorder only after a BLE or SPP request has created
                            // deviceRecorder. Before that they are decoded and then discarded.
                            if (deviceRecorder != null) {
                                if (opusClosed) {
                                    AvsDebugFiles.appendRaw(frameBuffer);
                                } else {
                                    deviceRecorder.write(toPcmBytes(pcm));
                                }
                            }
                        }
                        // After the loop bufferFill is 0, so this copies the leftover totalLength
                        // % 40 bytes to the start of frameBuffer.
                        copyLength = totalLength % frameByteSize;
                        System.arraycopy(data, frameOffset, frameBuffer, bufferFill, copyLength);
                        bufferFill = copyLength;
                    } else {
                        // The data does not fill a frame yet, so the whole payload is appended and
                        // decoding waits for the next packet.
                        System.arraycopy(data, frameOffset, frameBuffer, bufferFill, payloadLength);
                        bufferFill += payloadLength;
                    }
                    // On SPP, the device gets one PACKET_ACK per packet, after that packet's
                    // frames have been handled.
                    if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                        sendBtData(CommandCodes.PACKET_ACK);
                    }

                } catch (Exception e) {
                    // Any exception, for example a copy out of bounds, clears the partial frame so
                    // that the next packet starts on a frame boundary.
                    bufferFill = 0;
                    Log.i("AVS_TAG", e.toString());
                    e.printStackTrace();
                } finally {
                    // Runs even after an early return or an exception, so one bad packet does not
                    // stop the packets queued behind it.
                    processPendingPackets();
                }
            }
        });
    }

    /**
     * Pauses when playing and plays otherwise.
     */
    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    void sendAccountState() {
        if (getAccount() != null) {
            // CommandCodes arrays are shared. Byte 4 is overwritten with the current value just
            // before each send, so the array keeps the last value sent; each send takes a copy, as
            // the write happens later on another thread.
            CommandCodes.ACCOUNT_STATE[4] = (byte) getAccount().getState();
            sendBtData(CommandCodes.ACCOUNT_STATE.clone());
        }
    }

    void sendPlayerState() {
        if (getPlayer() != null) {
            CommandCodes.PLAYER_STATE[4] = (byte) getPlayer().getPlayerState();
            sendBtData(CommandCodes.PLAYER_STATE.clone());
        }
    }

    void sendPlaybackState() {
        if (getPlayer() != null) {
            CommandCodes.PLAYBACK_STATE[4] = (byte) getPlayer().getPlaybackState();
            sendBtData(CommandCodes.PLAYBACK_STATE.clone());
        }
    }

    /**
     * Skipped until the connection service is bound, because the network state comes from that
     * service.
     */
    void sendConnectionState() {
        if (connectionService != null) {
            CommandCodes.NETWORK_STATE[4] = (byte) connectionService.getNetworkState();
            sendBtData(CommandCodes.NETWORK_STATE.clone());
        }
    }

    private void refresh() {
    }

    /**
     * index is an LpAvsSettingsLocal value. The list holds exactly one Setting, and it is sent as
     * a settings-updated event with an empty dialog request id.
     */
    public void updateLPAVSLocal(int index, AvsSendEventCallback callback) {
        settings.clear();
        settings.add(new Setting(locales[index]));
        sendEvent(LPAVSEvent.getSettingsUpdated(settings), "", callback);
    }

    public LPAVSPlayer getPlayer() {
        return player;
    }

    public LPAlexaAccount getAccount() {
        return account;
    }

    public LPAVSBTManager getBtManager() {
        return btManager;
    }

    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    /**
     * Converts samples to 16-bit little-endian bytes: sample 0x1234 becomes 0x34 then 0x12. For
     * SBC only the first 128 of the 160 samples are converted, which gives 256 bytes; an Opus
     * frame of 320 samples gives 640 bytes.
     */
    private byte[] toPcmBytes(short[] pcm) {
        int pcmSize = pcm.length;
        if (getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
            pcmSize = 128;
        }

        byte[] pcmBytes = new byte[pcmSize * 2];

        for (int c = 0; c < pcmSize; c++) {
            pcmBytes[c * 2] = (byte) pcm[c];
            pcmBytes[(c * 2) + 1] = (byte) (pcm[c] >> 8);
        }

        return pcmBytes;
    }

    /**
     * Ignores null and listeners that are already registered.
     */
    public void registerAVSListener(AVSListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterAVSListener(AVSListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the live field, so changes made by a caller affect dispatch.
     */
    public List<AVSListener> getAVSListeners() {
        return listeners;
    }

    /**
     * Persists the URL so that the constructor of a later process reads it back.
     */
    void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        AvsUtils.getPreferences(this.context).edit().putString("url_endpoint", endpoint).apply();
    }

    /**
     * Lazily created with the singleton and responseListener. It is reached only after
     * construction, when instance is already set.
     */
    private SpeechAudioRequest getRecognizeSender() {
        if (recognizeSender == null) {
            recognizeSender = new SpeechAudioRequest(instance, responseListener);
        }
        return recognizeSender;
    }

    private GenericEventRequest getEventSender() {
        if (eventSender == null) {
            eventSender = new GenericEventRequest(instance, responseListener);
        }
        return eventSender;
    }

    /**
     * A null message is dropped; otherwise every registered listener gets it.
     */
    void dispatchMessage(LPAVSMessage message) {
        if (message != null) {
            for (AVSListener listener : getAVSListeners()) {
                listener.zentaLiaAVSMessageCome(message);
            }
        }
    }

    void setPlayingMessage(LPAVSMessage message) {
        this.playingMessage = message;
    }

    void setAlertMessage(LPAVSMessage message) {
        this.alertMessage = message;
    }

    /**
     * hasPlaying selects the playing message or the alert message. A missing message is replaced
     * by an empty render info, built inline here when playing and by sendEmptyRenderInfo
     * otherwise.
     */
    void sendPendingMessage(boolean hasPlaying) {
        if (hasPlaying) {
            if (playingMessage == null) {
                for (AVSListener listener : getAVSListeners()) {
                    listener.zentaLiaAVSMessageCome(new LPAVSRenderPlayerInfo("", "", "", "", "", 0, new LPAVSImage("", 0, 0), false, true, false, false, true, false));
                }
            } else {
                dispatchMessage(playingMessage);
            }
        } else {
            if (alertMessage == null) {
                sendEmptyRenderInfo();
            } else {
                dispatchMessage(alertMessage);
            }
        }
    }

    void sendEmptyRenderInfo() {
        for (AVSListener listener : getAVSListeners()) {
            listener.zentaLiaAVSMessageCome(new LPAVSRenderPlayerInfo("", "", "", "", "", 0, new LPAVSImage("", 0, 0), false, true, false, false, true, false));
        }
    }

    public int getSpeechState() {
        return speechState;
    }

    /**
     * Listeners are notified first, then the device gets the new value through SPEECH_STATE.
     */
    public void setSpeechState(int speechState) {
        this.speechState = speechState;
        Log.i("AVS_TAG", " SpeechState === " + speechState);
        for (AVSListener listener : getAVSListeners()) {
            listener.zentaLiaAVSSpeechStateChange(this.speechState);
        }
        sendSpeechState();
    }

    private void sendSpeechState() {
        CommandCodes.SPEECH_STATE[4] = (byte) speechState;
        sendBtData(CommandCodes.SPEECH_STATE.clone());
    }

    private DeviceRecorder deviceRecorder;

    /**
     * Runs when BLE or SPP capture ends. Apart from the optional stop sound, it acts only if
     * deviceRecorder exists: it tells the device to stop, moves to PROCESSING, drops undecoded
     * packets, closes the debug files and reports and resets the recorded byte count.
     */
    private void finishRecording() {
        if (!isClosePromptSwitch()) {
            soundPool.play(talkStopSound, .5f, .5f, 0, 0, 1.0f);
        }
        if (deviceRecorder != null) {
            sendStopDeviceRecordData();
            setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
            pendingPackets.clear();
            AvsDebugFiles.finishRecord();
            if (debugListener != null) {
                debugListener.StopRecord(recordedBytes);
            }
            recordedBytes = 0;
        }
    }

    /**
     * Runs when microphone capture ends. It stops device recording, moves to PROCESSING, and stops
     * micRecorder and reports the byte count only when a recorder exists.
     */
    private void stopBtRecording() {
        btManager.stopRecord();
        sendStopDeviceRecordData();
        setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
        if (micRecorder != null) {
            micRecorder.stop();
            if (debugListener != null) {
                debugListener.StopRecord(recordedBytes);
            }
            recordedBytes = 0;
        }
    }

    /**
     * All device writes pass through here, so btManager must already be set by setProtocolType.
     */
    private void sendBtData(byte[] data) {
        btManager.sendData(data);
    }

    /**
     * The device is told first and then the flag is set, so packets decoded from then on are
     * logged raw instead of being decoded.
     */
    public void closeOpus() {
        sendBtData(CommandCodes.CLOSE_OPUS);
        opusClosed = true;
    }

    public void openOpus() {
        sendBtData(CommandCodes.OPEN_OPUS);
        opusClosed = false;
    }

    private int recordedBytes = 0;

    /**
     * Sends STOP_RECORD for BLE and HFP_BLE, STOP_RECORD_SPP for SPP, and nothing for any other
     * type.
     */
    public void sendStopDeviceRecordData() {
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendBtData(CommandCodes.STOP_RECORD);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            sendBtData(CommandCodes.STOP_RECORD_SPP);
        }
    }

    /**
     * HFP_BLE only sends TALK_REQUEST to the device; a request starts here only if the device's
     * talk bytes then reach deviceListener. HFP starts device recording, and in this class
     * onHfpStart sends the request. SPP and BLE set commandBytes and send the request at once.
     */
    public void startRecognize() {
        resetRecordCounter();
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendBtData(CommandCodes.TALK_REQUEST);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            commandBytes = CommandCodes.TALK_KEY_SPP;
            sendAudioRequest();
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
            commandBytes = CommandCodes.TALK_REQUEST;
            sendAudioRequest();
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
            btManager.startRecord();
        } else {
            sendAudioRequest();
        }
    }

    /**
     * Sends the request directly with whatever commandBytes was last set, skipping the protocol
     * routing that startRecognize does.
     */
    public void startLinstening() {
        resetRecordCounter();
        sendAudioRequest();
    }

    private MediaPlayer mediaPlayer;

    /**
     * The stream type is fixed when the player is first created, voice call for HFP and HFP_BLE
     * and music otherwise. Later protocol changes do not change it.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        return mediaPlayer;
    }

    /**
     * Stop and reset come first so that the shared MediaPlayer can take a new data source. true
     * plays the talk-start sound and false the no-login sound. prepare() is synchronous, and an
     * IOException is only logged.
     */
    private void playPrompt(boolean talkStart) {
        getMediaPlayer().stop();
        getMediaPlayer().reset();
        try {
            AssetFileDescriptor afd = null;
            if (talkStart) {
                afd = context.getResources().openRawResourceFd(R.raw.talk_start_t);
            } else {
                afd = context.getResources().openRawResourceFd(R.raw.no_login);
            }
            if (afd != null) {
                getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                getMediaPlayer().prepare();
                afd.close();
                getMediaPlayer().start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for one second between stopping the previous lost-connection sound
     * and playing it again.
     */
    public void playLostConnect() {
        soundPool.stop(lostConnectStreamId);
        SystemClock.sleep(1000);
        lostConnectStreamId = playSound(lostConnectSound);
    }

    /**
     * Synchronized so that two triggers cannot both start a request. While a request is running,
     * another call restarts listening and cancels the timeout. Otherwise, after a valid account
     * check, it prepares the audio source, tells the device, arms the 8-second timeout and streams
     * packetWriter.
     */
    public synchronized void sendAudioRequest() {
        if (getRecognizeSender().isRequesting()) {
            flushRecognizeQueue();
            player.interrupt();
            player.updateState(LPAVSPlayer.STATE_LISTENING);
            if (handler.hasMessages(8)) {
                handler.removeMessages(8);
            }
        } else {
            AvsExecutors.getInstance().getAudioExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (getAVSListeners() != null) {
                        account.startAccountCheck(new AvsAccountStateCallback() {
                            @Override
                            public void onAccountNotLogin() {
                                // When not logged in, HFP plays the no-login prompt through
                                // MediaPlayer and every other type through SoundPool, stopping the
                                // previous prompt first.
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                                    playPrompt(false);
                                } else {
                                    soundPool.stop(noLoginStreamId);
                                    noLoginStreamId = playSound(noLoginSound);
                                }
                            }

                            @Override
                            public void onAccountValid(String accessToken) {
                                // FAR_FIELD is used only for TRULYHANDSFREE; every other source
                                // reports NEAR_FIELD.
                                String distance = "NEAR_FIELD";
                                player.updateState(LPAVSPlayer.STATE_LISTENING);
                                setReceivedStopCapture(false);
                                timedOut = false;
                                // Clearing the partial frame and old packets here keeps audio left
                                // from an earlier request out of this one.
                                bufferFill = 0;
                                pendingPackets.clear();
                                if (opusClosed) {
                                    AvsDebugFiles.openRawFile("closeOpus.raw");
                                    AvsDebugFiles.openTextFile("closeOpus.txt");
                                } else {
                                    AvsDebugFiles.openRawFile("openOpus.raw");
                                    AvsDebugFiles.openTextFile("openOpus.txt");
                                }
                                // BLE and SPP take audio from the device through the reused
                                // DeviceRecorder. Every other type plays the start prompt and
                                // takes audio from the Console or a new MicRecorder.
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                                    if (deviceRecorder == null) {
                                        deviceRecorder = new DeviceRecorder(context);
                                    }
                                    deviceRecorder.start();
                                } else {
                                    playPrompt(true);
                                    if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                                        distance = "FAR_FIELD";
                                        trulyHandsfreeConsole.clearBuffer();
                                        trulyHandsfreeConsole.setRecognize(true);
                                    } else {
                                        micRecorder = new MicRecorder(context);
                                        micRecorder.stop();
                                        micRecorder.start();
                                    }
                                }
                                // Sent after the recorder or source has started, so frames decoded
                                // from the device's audio have a started recorder to go to.
                                sendBtData(commandBytes);
                                setSpeechState(LpSpeechState.LP_SPEECH_STATE_LISTENING);
                                if (handler.hasMessages(8)) {
                                    handler.removeMessages(8);
                                }
                                // Message 8 fires after 8000 ms and sets timedOut, which ends any
                                // of the capture loops in packetWriter.
                                handler.sendEmptyMessageDelayed(8, 8000);
                                if (debugListener != null) {
                                    debugListener.recognizeAVS();
                                }

                                // packetWriter becomes the request body, so capture lasts as long
                                // as the body is being written.
                                getRecognizeSender().sendSpeechAudio(getEventsUrl(), accessToken, packetWriter, distance);
                            }

                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Streams PCM into the request body until the request is cancelled, a stop capture is
     * received, or the timeout fires. BLE and SPP read from deviceRecorder, TRULYHANDSFREE from
     * the Console, and every other type from micRecorder. Each branch then cancels the timeout and
     * ends capture in its own way.
     */
    private AudioRequestBody packetWriter = new AudioRequestBody() {

        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                while (deviceRecorder != null && !getRecognizeSender().isCancelled() && !stopCaptureReceived && !timedOut) {
                    byte[] pcm = deviceRecorder.read();
                    recordedBytes += pcm.length;
                    sink.write(pcm);
                    // The loop waits 10 ms after every read, so it does not spin while waiting for
                    // device audio.
                    SystemClock.sleep(10);
                }
                if (handler.hasMessages(8)) {
                    handler.removeMessages(8);
                }
                finishRecording();
                // Sets PROCESSING even when deviceRecorder was null, a case in which
                // finishRecording does not change the state.
                setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                while (!getRecognizeSender().isCancelled() && !stopCaptureReceived && !timedOut) {
                    byte[] pcm = trulyHandsfreeConsole.consumeRecording();
                    recordedBytes += pcm.length;
                    sink.write(pcm);
                    SystemClock.sleep(10);
                }
                if (handler.hasMessages(8)) {
                    handler.removeMessages(8);
                }
                if (debugListener != null) {
                    debugListener.StopRecord(recordedBytes);
                }
                recordedBytes = 0;
                // This branch only reports and resets the byte count and plays the stop sound; it
                // does not change the speech state.
                playSound(talkStopSound);
            } else {
                while (micRecorder != null && !getRecognizeSender().isCancelled() && !stopCaptureReceived && !timedOut) {
                    byte[] pcm = micRecorder.read();
                    // A null read means no audio is ready yet, so the loop waits 10 ms and tries
                    // again without writing anything.
                    if (pcm == null) {
                        SystemClock.sleep(10);
                        continue;
                    }
                    recordedBytes += pcm.length;
                    sink.write(pcm);
                }
                if (handler.hasMessages(8)) {
                    handler.removeMessages(8);
                }
                stopBtRecording();
            }
        }
    };

    /**
     * After a valid account check on the account executor, calls newCall2 on the recognize sender.
     * No login and failure do nothing.
     */
    private synchronized void flushRecognizeQueue() {
        AvsExecutors.getInstance().getAccountExecutor().execute(new Runnable() {
            @Override
            public void run() {
                account.startAccountCheck(new AvsAccountStateCallback() {
                    @Override
                    public void onAccountNotLogin() {

                    }

                    @Override
                    public void onAccountValid(String accessToken) {
                        getRecognizeSender().newCall2();
                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            }
        });
    }

    /**
     * The volume receiver calls this with a null callback.
     */
    public void sendVolumeChangedEvent(long volume, boolean muted, AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getVolumeChangedEvent(volume, muted), "", callback);
    }

    public void sendMutedEvent(long volume, boolean muted, AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getMuteEvent(volume, muted), "", callback);
    }

    public void sendExpectSpeechTimeoutEvent(AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getExpectSpeechTimedOutEvent(), "", callback);
    }

    /**
     * Each call schedules one checkEventQueue run, and each run removes at most one entry, so the
     * queue drains one run per event. An event whose account check finds no login stays in the
     * queue for a later run.
     */
    public void sendEvent(String event, String dialogRequestId, AvsSendEventCallback callback) {
        eventQueue.add(new EventQueueEntity(event, dialogRequestId, callback));
        checkEventQueue();
    }

    public void checkEventQueue() {
        AvsExecutors.getInstance().getEventExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The size check happens before the asynchronous account check, so the remove
                // below can still find the queue empty.
                if (eventQueue.size() != 0) {
                    account.startAccountCheck(new AvsAccountStateCallback() {
                        @Override
                        public void onAccountNotLogin() {

                        }

                        @Override
                        public void onAccountValid(String accessToken) {
                            EventQueueEntity entity;
                            // Another run may have taken the last entry since the size check. The
                            // exception is caught and the run ends without sending.
                            try {
                                entity = eventQueue.remove(0);
                            } catch (IndexOutOfBoundsException ex) {
                                return;
                            }
                            getEventSender().sendEvent(getEventsUrl(), accessToken, entity);
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            }
        });
    }

    private String getEndpoint() {
        return endpoint;
    }

    /**
     * Builds the endpoint followed by /ping.
     */
    String getPingUrl() {
        return getEndpoint() + "/ping";
    }

    /**
     * Builds the endpoint, then the API version resource, then /events; the directives URL below
     * follows the same pattern.
     */
    private String getEventsUrl() {
        return getEndpoint() + "/" + this.context.getString(R.string.alexa_api_version) + "/events";
    }

    String getDirectivesUrl() {
        return getEndpoint() + "/" + this.context.getString(R.string.alexa_api_version) + "/directives";
    }

    /**
     * Starts the request first and then switches listeners to record mode.
     */
    @Override
    public void onHfpStart() {
        sendAudioRequest();
        for (AVSListener listener : listeners) {
            listener.lpAvsRecorderModeRecord();
        }
    }

    /**
     * Plays the stop sound and switches listeners back to playback mode.
     */
    @Override
    public void onHfpStop() {
        playSound(talkStopSound);
        for (AVSListener listener : listeners) {
            listener.lpAvsRecorderModePlayback();
        }
    }

    /**
     * Routes through startRecognize so that the current protocol decides how listening starts.
     */
    @Override
    public void onRecognize() {
        startRecognize();
    }

    @Override
    public void onForeground() {
        Log.i("AVS_TAG", "App Foreground");
        refresh();
    }

    @Override
    public void onBackground() {
        Log.i("AVS_TAG", "App Background");
        refresh();
    }

    /**
     * Called at each talk start.
     */
    void resetRecordCounter() {
        recordCounter = 0;
    }

    /**
     * Acts only when the music volume differs from the last value sent. The device gets a 0..15
     * level: with maxVolume 25 and volume 10, 10 * 15 / 25 = 6. The service gets the convertVolume
     * value, muted at 0. lastVolume starts at 0, so a first broadcast at volume 0 sends nothing.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filters on the same action string that was registered in the constructor.
            if (TextUtils.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
                int currentVolume = 0;
                if (audioManager != null) {
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    System.out.println("广播接收 === " + currentVolume);
                }
                if (currentVolume != lastVolume) {
                    CommandCodes.VOLUME_STATE[4] = (byte) (currentVolume * 15 / maxVolume);
                    sendBtData(CommandCodes.VOLUME_STATE.clone());
                    ContextPool.getInstance().setVolumeState(responseListener.convertVolume(currentVolume), currentVolume == 0);
                    sendVolumeChangedEvent(responseListener.convertVolume(currentVolume), currentVolume == 0, null);
                    lastVolume = currentVolume;
                }
            }
        }
    }

    /**
     * Values are compared as plain ints.
     */
    public class LpAvsProtocolType {
        public static final int LP_AVS_PROTOCOL_BLE = 0;
        public static final int LP_AVS_PROTOCOL_HFP_BLE = 1;
        /**
         * HFP records through btManager.startRecord and the phone microphone, and here btManager
         * is the manager that discards sent data.
         */
        public static final int LP_AVS_PROTOCOL_HFP = 2;
        public static final int LP_AVS_PROTOCOL_SPP = 3;
        /**
         * Audio for this type comes from the Console, and the request is marked FAR_FIELD.
         */
        public static final int LP_AVS_PROTOCOL_TRULYHANDSFREE = 4;
    }

    /**
     * Each value is an index into locales and is passed to updateLPAVSLocal.
     */
    public class LpAvsSettingsLocal {
        public static final int LP_AVS_SETTINGS_EN_US = 0;
        public static final int LP_AVS_SETTINGS_EN_CA = 1;
        public static final int LP_AVS_SETTINGS_EN_GB = 2;
        public static final int LP_AVS_SETTINGS_EN_IN = 3;
        public static final int LP_AVS_SETTINGS_DE_DE = 4;
        public static final int LP_AVS_SETTINGS_JA_JP = 5;
    }

    /**
     * The value is written as byte 4 of SPEECH_STATE. Within this class only LISTENING and
     * PROCESSING are set.
     */
    public class LpSpeechState {
        public static final int LP_SPEECH_STATE_IDLE = 0;
        public static final int LP_SPEECH_STATE_LISTENING = 1;
        public static final int LP_SPEECH_STATE_PROCESSING = 2;
        public static final int LP_SPEECH_STATE_SPEAKING = 3;
        public static final int LP_SPEECH_STATE_ERROR = 4;
    }

}

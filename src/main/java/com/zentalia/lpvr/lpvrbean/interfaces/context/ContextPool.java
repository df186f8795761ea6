/*
 * Keeps one process-wide set of state context entries, each with a namespace and name header and a
 * payload, which callers read as a list through getLPAVSContexts. The private constructor builds
 * the playback, recognizer, indicator, alerts, volume and speech entries with starting values. All
 * of them except the recognizer are added to the list. The setters change the payloads of the same
 * objects the list holds, so later reads of the list show the new values without rebuilding it.
 * The pool is obtained through getInstance, which creates it on the first call.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

public class ContextPool {
    private static ContextPool mInstance;
    /**
     * Order follows the constructor's adds: playback, indicator, alerts, volume, speech.
     */
    private List<LPAVSContext> mLPAVSContexts = new ArrayList<>();
    private PlayState mPlaybackState;//用来播放远程服务音源的状态
    private RecognizerState mRecognizerState;//唤醒词
    private IndicatorState mIndicatorState;//通知
    private AlertsState mAlertsState;//闹钟
    /**
     * These two are static while the other states are instance fields; they stay null until the
     * constructor runs inside the first getInstance call.
     */
    private static VolumeState mVolumeState;//音量
    private static PlayState mSpeechState;//用来播放本地TTS文件的状态

    private ContextPool() {
        mPlaybackState = new PlayState();//播放状态
        mPlaybackState.getHeader().setNamespace("AudioPlayer");
        mPlaybackState.getHeader().setName("PlaybackState");
        mPlaybackState.getPayload().setPlayerActivity("IDLE");
        mPlaybackState.getPayload().setToken("");
        mLPAVSContexts.add(mPlaybackState);

        // 唤醒词状态只设置，不加入列表
        mRecognizerState = new RecognizerState();//唤醒词
        mRecognizerState.getHeader().setNamespace("SpeechRecognizer");
        mRecognizerState.getHeader().setName("RecognizerState");
        // The recognizer entry is kept only as a field; it is absent from getLPAVSContexts and no
        // setter here changes it.
        mRecognizerState.getPayload().setWakeword("ALEXA");

        mIndicatorState = new IndicatorState();//通知
        mIndicatorState.getHeader().setNamespace("Notifications");
        mIndicatorState.getHeader().setName("IndicatorState");
        mLPAVSContexts.add(mIndicatorState);

        mAlertsState = new AlertsState();//闹钟
        mAlertsState.getHeader().setNamespace("Alerts");
        mAlertsState.getHeader().setName("AlertsState");
        mLPAVSContexts.add(mAlertsState);

        mVolumeState = new VolumeState();//音量
        mVolumeState.getHeader().setNamespace("Speaker");
        mVolumeState.getHeader().setName("VolumeState");
        mLPAVSContexts.add(mVolumeState);


        mSpeechState = new PlayState();//本地TTS文件的状态
        mSpeechState.getHeader().setNamespace("SpeechSynthesizer");
        mSpeechState.getHeader().setName("SpeechState");
        // Speech starts as FINISHED while playback starts as IDLE; both begin with an empty token.
        mSpeechState.getPayload().setPlayerActivity("FINISHED");
        mSpeechState.getPayload().setToken("");
        mLPAVSContexts.add(mSpeechState);

    }

    public static ContextPool getInstance() {
        if (mInstance == null) {
            mInstance = new ContextPool();
        }

        return mInstance;
    }


    /**
     * 获取当前列表
     */
    public List<LPAVSContext> getLPAVSContexts() {
        // Returns the internal list itself, so changes a caller makes to it also change the pool.
        return mLPAVSContexts;
    }

    /**
     * 设置通知是否开启状态
     */
    public void setIndicatorState(boolean enabled, boolean visualIndicatorPersisted) {
        mIndicatorState.getPayload().setIsEnabled(enabled);
        mIndicatorState.getPayload().setIsVisualIndicatorPersisted(visualIndicatorPersisted);
    }

    /**
     * 保存设置保存的所有闹钟和正在活动的闹钟
     */
    public void setAlertsState(List<AvsSetAlertItem> setAlertItems,List<AvsSetAlertItem> activeAlertsItems){
        // Keeps two separate lists: every alert that has been set, and the subset currently
        // active.
        mAlertsState.getPayload().setAllAlerts(setAlertItems);
        mAlertsState.getPayload().setActiveAlerts(activeAlertsItems);
    }

    /**
     * 设置声音
     */
    public void setVolumeState(long volume, boolean mute){
        mVolumeState.getPayload().setVolume(volume);
        mVolumeState.getPayload().setMuted(mute);
    }

    /**
     * 设置speech状态
     */
    public void setSpeechState(String token,long offset, String playerActivity){
        mSpeechState.getPayload().setToken(token);
        mSpeechState.getPayload().setOffsetInMilliseconds(offset);
        mSpeechState.getPayload().setPlayerActivity(playerActivity);
    }

    /**
     * 设置播放器状态
     */
    public void setmPlaybackState(String token,long offset, String playerActivity){
        // Mirrors setSpeechState but updates the playback entry, which is the same object
        // getPlaybackState returns.
        mPlaybackState.getPayload().setToken(token);
        mPlaybackState.getPayload().setOffsetInMilliseconds(offset);
        mPlaybackState.getPayload().setPlayerActivity(playerActivity);
    }

    public PlayState getPlaybackState(){
        return mPlaybackState;
    }
}

/*
 * Bridges a Bluetooth manager from the LPAVS library to React Native JavaScript. The constructor
 * registers this module for host lifecycle callbacks, registers a broadcast receiver for
 * state-change intents, gets the Bluetooth manager and the player from the shared manager
 * instance, and attaches the device listener. Bluetooth state integers reach JavaScript three
 * ways: as the constant table from getConstants, as a callback argument from getState, and as
 * "LPVSBTManagerStateChangeNotify" events. Those events are sent on host resume and on each
 * broadcast that carries a state. Scan and connection changes from the listener go out as
 * "LPAVSMessageNoteNotify" events whose map holds a type and a message.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.UiThread;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import java.util.HashMap;
import java.util.Map;

/**
 * React Native module; JavaScript finds it by the string returned from getName and calls the
 * methods marked with ReactMethod.
 */
public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /* 共享类 */
    private final ReactApplicationContext mReactContext;
    /* 管理端 */
    private final LPAVSManager lpavsManager;
    private final LPAVSBTManager lpavsbtManager;
    /* AVS播放器 */
    private final LPAVSPlayer mZentaLiaAVSPlayer;

    /* 构造 */
    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        // This registration is what makes onHostResume run, so the current Bluetooth state is
        // pushed to JavaScript each time the host activity resumes.
        reactContext.addLifecycleEventListener(this);
        mReactContext = reactContext;
        /* 广播接收者 */
        IntentFilter btIntentFilter = new IntentFilter();
        btIntentFilter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        // The highest priority places this receiver first among receivers of an ordered broadcast
        // of this action.
        btIntentFilter.setPriority(Integer.MAX_VALUE);
        // The receiver is registered here and is not unregistered anywhere in this class; each
        // matching broadcast is forwarded through sendEvent.
        reactContext.registerReceiver(new StateChangeReceiver(), btIntentFilter);

        /* 管理端 */
        lpavsManager = LPAVSManager.getInstance(reactContext);
        /* 蓝牙管理 */
        lpavsbtManager = lpavsManager.getBtManager();
        /* AVS播放器 */
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
        // mDeviceListener is a field initializer, so it already holds its object when the
        // constructor body runs; registering it here routes scan and connection callbacks to
        // sendMessageNoteNotify.
        lpavsbtManager.registerListener(mDeviceListener);
    }

    /* 返回模块名称 */
    @Override
    public String getName() {
        return "LPAVSBTManagerRN";
    }

    /* 可以向JS代码公开的常量集 */
    @Override
    public Map<String, Object> getConstants() {
        // JavaScript reads this table as lp_ble_state, with entries such as
        // lp_ble_state_connected, which map readable names to the integer codes from LpBleState.
        final Map<String, Object> constants = new HashMap<>();

        Map<String,Integer> ble_state = new HashMap<>();
        ble_state.put("lp_ble_state_connected",LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED);
        ble_state.put("lp_ble_state_not_connected",LPAVSBTManager.LpBleState.LP_BLE_STATE_NOT_CONNECTED);
        ble_state.put("lp_ble_state_connecting",LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTING);
        ble_state.put("lp_ble_state_invalid",LPAVSBTManager.LpBleState.LP_BLE_STATE_INVALID);
        ble_state.put("lp_ble_state_nobt",LPAVSBTManager.LpBleState.LP_BLE_STATE_NOBT);
        ble_state.put("lp_ble_state_bt_unpower",LPAVSBTManager.LpBleState.LP_BLE_STATE_BT_UNPOWER);
        ble_state.put("lp_ble_state_connect_timeout",LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
        constants.put("lp_ble_state",ble_state);
        return constants;
    }

    /* 设备信息 */
    @UiThread
    @ReactMethod
    public void getDeviceInformation(final Callback callback){
        // The result arrives asynchronously through DeviceInfoCallback, and the JavaScript
        // callback is invoked from inside that delivery.
        lpavsbtManager.getDeviceInformation(new DeviceInfoCallback() {
            @Override
            public void onDeviceInfoReceived(DeviceInformation information) {
                if(information != null){
                    System.out.println(information.toString());
                }
                WritableNativeMap infoMap = new WritableNativeMap();
                // A null result still produces a map with the same three keys, each set to
                // "Unknow", so JavaScript always receives the same shape.
                if(information == null){
                    infoMap.putString("DeviceName","Unknow");
                    infoMap.putString("MainVersion","Unknow");
                    infoMap.putString("SubVersion","Unknow");
                }else{
                    infoMap.putString("DeviceName",information.getDeviceName());
                    infoMap.putString("MainVersion",information.getMainVersion());
                    infoMap.putString("SubVersion",information.getSubVersion());
                }
                // The error-first convention is used: a null error, then the information map.
                callback.invoke(null,infoMap);
            }
        });
    }
    /* 获取蓝牙状态 */
    @ReactMethod
    public void getState(final  Callback successCallback) {
        Log.i("getLpBleState",""+lpavsbtManager.getState());
        // The state integer is passed as the callback's only argument; JavaScript can compare it
        // with the lp_ble_state constants.
        successCallback.invoke(lpavsbtManager.getState());
    }

    /**
     * When the context has no active Catalyst instance, for example before the JavaScript side is
     * running, the event is dropped and not queued.
     */
    private void sendEvent(String eventName, int newState) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, newState);
        }
    }

    /**
     * Uses the same guard as sendEvent, but sends a map under the fixed event name
     * "LPAVSMessageNoteNotify".
     */
    private void sendMessageNoteNotify(WritableNativeMap writableNativeMap) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSMessageNoteNotify", writableNativeMap);
        }
    }


    /* 生命周期触发 */
    @Override
    public void onHostResume() {
        /* 发送蓝牙状态 */
        sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
    }

    /**
     * Pause and destroy do nothing, so the receiver and the device listener stay registered.
     */
    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {

    }

    /* 蓝牙状态变化广播 */
    class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the filter's action check, so only this action is handled here.
            if ("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
                // 收到广播，进行相应的处理
                int newState = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE", -1);
                // -1 is the default for a missing extra, so an intent without a state sends no
                // event.
                if (newState != -1) {
                    /* 通知js */
                    sendEvent("LPVSBTManagerStateChangeNotify", newState);
                }
            }
        }
    }

    /* 搜索监听 */
    private DeviceListener mDeviceListener = new DeviceListener() {
        // Scan start and stop are written to the log and sent to JavaScript as messages of type
        // "normal".
        @Override
        public void onStartScan() {
            Log.i("bleState","[BLE] StartScan");
            WritableNativeMap writableNativeMap = new WritableNativeMap();
            writableNativeMap.putString("type", "normal");
            writableNativeMap.putString("message", "[BLE] StartScan");
            sendMessageNoteNotify(writableNativeMap);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState","[BLE] StopScan");
            WritableNativeMap writableNativeMap = new WritableNativeMap();
            writableNativeMap.putString("type", "normal");
            writableNativeMap.putString("message", "[BLE] StopScan");
            sendMessageNoteNotify(writableNativeMap);
        }

        // A null device sends nothing. Connected is tested before connecting, so a device
        // reporting both is sent as Connected. A device that is neither is sent as a "warning"
        // with "Connect Error", and that includes an ordinary disconnect.
        @Override
        public void onStateChanged(BaseDevice device) {
            if(device != null){
                if(device.isConnected()){
                    WritableNativeMap writableNativeMap = new WritableNativeMap();
                    writableNativeMap.putString("type", "normal");
                    writableNativeMap.putString("message", "[BLE] Connected");
                    sendMessageNoteNotify(writableNativeMap);
                }else if(device.isConnecting()){
                    WritableNativeMap writableNativeMap = new WritableNativeMap();
                    writableNativeMap.putString("type", "normal");
                    writableNativeMap.putString("message", "[BLE] Connecting");
                    sendMessageNoteNotify(writableNativeMap);
                }else{
                    WritableNativeMap writableNativeMap = new WritableNativeMap();
                    writableNativeMap.putString("type", "warning");
                    writableNativeMap.putString("message", "[BLE] Connect Error");
                    sendMessageNoteNotify(writableNativeMap);
                }
            }
        }
    };


}

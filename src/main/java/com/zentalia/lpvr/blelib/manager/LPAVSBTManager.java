/*
 * Tracks a Bluetooth headset, reports its state to the app through broadcasts, and routes
 * recording audio over Bluetooth SCO. The constructor registers a receiver for adapter power and
 * connection changes and requests the HEADSET profile proxy; connection events go to a main-looper
 * Handler, which requests the proxy again or tears the device down. When the proxy arrives,
 * profileListener records the headset address and, by LPAVSManager's protocol type, calls
 * onHeadsetReady or connect, or marks the state connected. Subclasses supply the transport through
 * the abstract methods, and every state change passes through setLpBleState, which broadcasts it.
 */
package com.zentalia.lpvr.blelib.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.spp.BlePacketCodec;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class LPAVSBTManager {
    public static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    public static final String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";
    public static final String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Handler message codes; these two are public, while the two below are used only by the SCO
     * recording path.
     */
    public static final int BT_CONNECTED = 666;
    public static final int BT_DISCONNECTED = 444;
    private static final int BT_STOP_SCO = 111;
    private static final int BT_HFP = 222;
    private final AudioManager audioManager;
    protected String deviceAddress;
    protected BluetoothAdapter bluetoothAdapter;
    protected Context context;
    /**
     * Read by parseDeviceInformation; BT_DISCONNECTED sets it to null.
     */
    protected StringBuilder deviceInfoBuilder;
    protected boolean receivingDeviceInfo;
    protected boolean deviceInfoReady;
    protected int receivedLength;
    protected int expectedLength;
    protected BaseDevice connectedDevice;
    protected List<DeviceListener> listeners = new ArrayList<>();
    protected List<DeviceInfoCallback> infoCallbacks = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    private final Object lock = new Object();
    /**
     * Starts as NOT_CONNECTED; changed only through setLpBleState so each change is broadcast.
     */
    private int lpBleState = LpBleState.LP_BLE_STATE_NOT_CONNECTED;
    private BluetoothDevice bluetoothDevice;
    private BluetoothHeadset headset;
    private HfpLintener hfpListener;
    private BroadcastReceiver scoReceiver;
    /**
     * Bound to the main looper, so SCO follow-ups, HFP callbacks and connection handling all run
     * on the main thread, in the order their messages come due.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BT_STOP_SCO:
                    // Stopping SCO is asynchronous, so this polls: while isBluetoothScoOn stays
                    // true the message re-posts itself every 30 ms, and onHfpStop fires only once
                    // SCO reports off.
                    stopSco();
                    System.out.println("STOP_SCO   ========== " + audioManager.isBluetoothScoOn());
                    if (audioManager != null && audioManager.isBluetoothScoOn()) {
                        if (handler.hasMessages(BT_STOP_SCO)) {
                            handler.removeMessages(BT_STOP_SCO);
                        }
                        handler.sendEmptyMessageDelayed(BT_STOP_SCO, 30);
                    } else {
                        if (hfpListener != null) {
                            hfpListener.onHfpStop();
                        }
                    }
                    break;
                case BT_HFP:
                    if (hfpListener != null) {
                        hfpListener.onHfpStart();
                    }
                    break;
                case BT_CONNECTED:
                    // Requests the headset proxy again; the result arrives in
                    // profileListener.onServiceConnected, which picks up the newly connected
                    // device.
                    bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
                    break;
                case BT_DISCONNECTED:
                    closeProfileProxy();
                    // State becomes NOBT on every disconnect event; the teardown below runs only
                    // when connectedDevice exists and still reports connected.
                    setLpBleState(LpBleState.LP_BLE_STATE_NOBT);
                    if (connectedDevice == null || !connectedDevice.isConnected()) {
                        return;
                    } else {
                        disconnect(connectedDevice);
                        deviceAddress = "";
                        deviceInfoBuilder = null;
                        deviceInfoReady = false;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            System.out.println("onServiceConnected");
            if (profile == BluetoothProfile.HEADSET) {
                // A previously held proxy is closed before the reference is overwritten.
                if (headset != null && headset != proxy) {
                    closeProfileProxy();
                }
                headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> mDevices = headset.getConnectedDevices();
                // Each connected device overwrites bluetoothDevice, deviceAddress and
                // connectedDevice, and the protocol branch below runs once per device, so with
                // several headsets the last one wins; a null entry ends the callback at once.
                for (BluetoothDevice device : mDevices) {
                    if (device == null) {
                        return;
                    } else {
                        bluetoothDevice = device;
                        // Colons are stripped, e.g. 00:11:22:33:44:55 becomes 001122334455; an
                        // empty value is treated below as no headset.
                        deviceAddress = device.getAddress().replace(":", "");
                        System.out.println(deviceAddress);
                        // A packet codec is built only when this manager is an SppManager;
                        // otherwise connectedDevice keeps its previous value.
                        if (LPAVSBTManager.this instanceof SppManager) {
                            connectedDevice = new BlePacketCodec((SppManager) LPAVSBTManager.this, device);
                        }
                    }
                    // BLE modes hand off to the subclass and set the state to NOT_CONNECTED; SPP
                    // connects the codec directly; plain HFP is marked CONNECTED right away.
                    if (LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE ||
                            LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                        if (!TextUtils.isEmpty(deviceAddress)) {
                            onHeadsetReady();
                        }
                        setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                    } else if (LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                        if (connectedDevice != null) connect(connectedDevice);
                    } else if (LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                        setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            System.out.println("onServiceDisconnected");
            // Only the reference is dropped; the state is left unchanged.
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    protected LPAVSBTManager(@NonNull Context context, HfpLintener listener) {
        // Stores the application context, so the manager holds no reference to a caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.hfpListener = listener;

        if (getBluetoothManager() != null) {
            //初始化BluetoothAdapter
            bluetoothAdapter = getBluetoothManager().getAdapter();
        }

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // In TRULYHANDSFREE mode the state is CONNECTED from the start and no receiver or profile
        // proxy is set up.
        if (LPAVSManager.getInstance(this.context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
        } else {
            if (!isBleEnable()) {
                setLpBleState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }
            //蓝牙开关状态监听
            BluetoothStateBroadcastReceiver receiver = new BluetoothStateBroadcastReceiver();
            this.context.registerReceiver(receiver, buildStateFilter());

            // First proxy request; later ones come from BT_CONNECTED, and both land in
            // profileListener.
            bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Broadcasts on every call, even when the state is unchanged, so receivers may see repeated
     * values.
     */
    public void setLpBleState(int state) {
        lpBleState = state;
        Log.i("BLE_TAG", "BleManager : sdkBleStateChange = " + lpBleState);
        sendStateBroadcast();
    }

    public int getState() {
        return lpBleState;
    }

    private void sendStateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Receivers read the state from the BT_STATE int extra, using LpBleState values.
        intent.putExtra(BT_STATE, getState());
        context.sendBroadcast(intent);
    }

    /**
     * Forwards raw bytes to receivers of ACTION_BLE_PASS under the BLE_PASS extra without
     * interpreting them.
     */
    public void sendBLEPassBroadcast(byte[] value) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BLE_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BLE_PASS, value);
        context.sendBroadcast(intent);
    }


    public void startRecord() {
        startScoRecord();
    }

    /**
     * Starts an SCO audio link and waits for it asynchronously: any running SCO is stopped,
     * startBluetoothSco is called, and a fresh receiver watches SCO state changes. Returns at once
     * if the platform cannot run SCO outside a call.
     */
    private void startScoRecord() {

        // 当前android系统 是否支持蓝牙录音
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.i("BleManager", "系统不支持蓝牙录音");
            return;
        } else {
            Log.i("BleManager", "系统支持蓝牙录音");
        }
        // 蓝牙SCO连接建立需要时间，连接建立后会发出 SCO_AUDIO_STATE_CHANGED_ACTION Intent
        stopSco();
        //此句非常重要,是启动蓝牙holer通道
        audioManager.startBluetoothSco();
        // Drops a receiver and pending retry left from an earlier start, so only one SCO receiver
        // is registered at a time.
        unregisterScoReceiver();
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Once SCO connects, audio is routed to it, onHfpStart is scheduled 200 ms later,
                // replacing a pending one, and the receiver removes itself; any other state
                // schedules another startBluetoothSco 100 ms later, repeating until connected or
                // stopRecord.
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    audioManager.setBluetoothScoOn(true);  //打开SCO
                    Log.i("BleManager", "Routing:" + audioManager.isBluetoothScoOn());
                    if (handler.hasMessages(BT_HFP)) {
                        handler.removeMessages(BT_HFP);
                    }
                    handler.sendEmptyMessageDelayed(BT_HFP, 200);
                    unregisterScoReceiver();  //取消注册，这个点非常重要
                } else {
                    //等待100毫秒后再尝试启动SCO
                    handler.postDelayed(scoRetry, 100);
                }
            }
        };
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));

    }

    private final Runnable scoRetry = new Runnable() {
        @Override
        public void run() {
            audioManager.startBluetoothSco();
            Log.i("BleManager", "再次startBluetoothSco()");
        }
    };

    private void unregisterScoReceiver() {
        // Cancels a queued retry first, so no startBluetoothSco runs after stopping; nulling the
        // field makes a second call a no-op instead of an IllegalArgumentException from
        // unregisterReceiver.
        handler.removeCallbacks(scoRetry);
        if (scoReceiver != null) {
            context.unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
    }

    private void stopSco() {
        if (audioManager != null && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
            // 当关闭蓝牙SCO连接后，会发出 SCO_AUDIO_STATE_CHANGED_ACTION Intent
        }
    }

    /**
     * Ends any pending SCO setup, then starts the 30 ms stop-polling loop; removing a queued
     * BT_STOP_SCO first keeps only one loop running.
     */
    public void stopRecord() {
        unregisterScoReceiver();
        if (handler.hasMessages(BT_STOP_SCO)) {
            handler.removeMessages(BT_STOP_SCO);
        }
        handler.sendEmptyMessageDelayed(BT_STOP_SCO, 30);
    }


    public void closeProfileProxy() {
        if (bluetoothAdapter != null) {
            // headset is left as is; onServiceDisconnected or the next onServiceConnected replaces
            // it.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
    }

    /**
     * 构建系统状态监听广播意图过滤对象
     */
    private IntentFilter buildStateFilter() {
        IntentFilter filter = new IntentFilter();

        //本地蓝牙适配器开关广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //蓝牙连接状态
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        //设置最高优先级
        filter.setPriority(Integer.MAX_VALUE);

        return filter;
    }

    public boolean isBleEnable() {
        return bluetoothAdapter.isEnabled();
    }

    public boolean checkGPSIsOpen() {
        // Below Android M no location check is made; above it, a missing LocationManager counts as
        // off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void turnOnBlueTooth(Activity activity) {
        if (!isBleEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives in the Activity's onActivityResult with request code
            // REQUEST_ENABLE_BT.
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public BaseDevice getValidDevice() {
        return connectedDevice;
    }

    public boolean turnOffBlueTooth() {
        // True when Bluetooth is already off; otherwise the result of disable(), which reports
        // that turning off was started, not that it finished.
        return !bluetoothAdapter.isEnabled() || bluetoothAdapter.disable();
    }

    /**
     * @param bytes 明文byte
     */
    public void BLEPass(byte[] bytes) {
        // Wraps the bytes in a four-byte header, with 0 in bytes 0 and 3, command 112 in byte 1
        // and the payload length in byte 2, and sends it through sendData. A 5-byte payload gives
        // a 9-byte frame; lengths over 255 wrap, e.g. 300 is stored as 44.
        System.out.println(Arrays.toString(bytes));
        byte command = 112;
        byte[] newData = new byte[4 + bytes.length];
        newData[0] = 0;
        newData[1] = command;
        newData[2] = (byte) bytes.length;
        newData[3] = 0;
        System.arraycopy(bytes, 0, newData, 4, bytes.length);
        System.out.println(Arrays.toString(newData));
        sendData(newData);
    }

    /**
     * In BLE, HFP_BLE or SPP mode the callback gets parsed information at once when
     * deviceInfoReady is set and is otherwise queued in infoCallbacks; in any other mode it
     * receives null. A null callback is ignored.
     */
    public void getDeviceInformation(DeviceInfoCallback callback) {
        if (callback != null) {
            if ((LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE)
                    || (LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE)
                    || LPAVSManager.getInstance(context).getProtocolType() == LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                if (deviceInfoReady) {
                    DeviceInformation info = parseDeviceInformation();
                    callback.onDeviceInfoReceived(info);
                } else {
                    infoCallbacks.add(callback);
                }
            } else {
                callback.onDeviceInfoReceived(null);
            }
        }
    }

    /*
     *解析设备信息
     */
    protected DeviceInformation parseDeviceInformation() {
        DeviceInformation information = null;
        // Yields null for empty text, text lacking either brace, or anything Gson cannot parse,
        // since exceptions are swallowed. Expects deviceInfoBuilder to be non-null.
        if (TextUtils.isEmpty(deviceInfoBuilder.toString())) {
            System.out.println("空的");
        } else {
            Gson gson = new Gson();
            try {
                if (!deviceInfoBuilder.toString().contains("{") || !deviceInfoBuilder.toString().contains("}")) {
                } else {
                    // Cuts from the first '{' through the last '}', so text around one JSON object
                    // is dropped: x{"a":1}y parses {"a":1}.
                    information = gson.fromJson(deviceInfoBuilder.substring(deviceInfoBuilder.indexOf("{"), deviceInfoBuilder.lastIndexOf("}") + 1), DeviceInformation.class);
                }
            } catch (Exception e) {
            }
        }
        return information;
    }

    /**
     * This class never locks on it; it is exposed so callers can synchronize on one shared object.
     */
    public Object getLocker() {
        return lock;
    }

    public BluetoothManager getBluetoothManager() {
        // Looked up once and cached; the constructor and initialize both go through here.
        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager;
    }

    public Context getContext() {
        return context;
    }

    public boolean initialize() {
        // Returns false only when the Bluetooth system service is unavailable; it creates nothing
        // else.
        if (getBluetoothManager() == null) {
            Log.e("BLE_TAG", "BleManager : Unable to initialize BluetoothManager.");
            return false;
        }

        return true;
    }

    public void registerListener(DeviceListener listener) {
        // Null and already-registered listeners are ignored, so each listener appears at most
        // once.
        if (listener != null)
            if (!listeners.contains(listener))
                listeners.add(listener);
    }

    public void unRegisterListener(DeviceListener listener) {
        if (listener != null)
            if (listeners.contains(listener))
                listeners.remove(listener);
    }

    /**
     * Called from profileListener in BLE and HFP_BLE modes once a headset address is known.
     */
    protected abstract void onHeadsetReady();

    /**
     * Called in SPP mode with the codec built for the connected headset.
     */
    public abstract void connect(BaseDevice device);

    /**
     * BLEPass sends its framed bytes through this.
     */
    public abstract void sendData(byte[] data);

    /**
     * Called on BT_DISCONNECTED while connectedDevice still reports connected.
     */
    public abstract void disconnect(BaseDevice device);

    /**
     * Called when the adapter starts turning off.
     */
    protected abstract void stopScan();

    /**
     * Maps adapter power changes to LpBleState values and forwards connection changes to the
     * handler, removing a pending message of the same kind so a burst collapses into one.
     */
    public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理蓝牙状态改变监听器
            String action = intent.getAction();
            Log.i("action === ", action);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Log.i("blueState", "" + blueState);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            setLpBleState(LpBleState.LP_BLE_STATE_NOBT);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // The device is marked disconnected before power is gone, and scanning
                            // stops.
                            if (connectedDevice != null) {
                                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
                            }
                            stopScan();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // Clearing the address makes the BLE path in profileListener skip
                            // onHeadsetReady until a headset is seen again.
                            deviceAddress = "";
                            setLpBleState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    Log.i("连接状态 === ", "" + connectionState);
                    switch (connectionState) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            if (handler.hasMessages(BT_CONNECTED)) {
                                handler.removeMessages(BT_CONNECTED);
                            }
                            handler.sendEmptyMessage(BT_CONNECTED);
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            if (handler.hasMessages(BT_DISCONNECTED)) {
                                handler.removeMessages(BT_DISCONNECTED);
                            }
                            handler.sendEmptyMessage(BT_DISCONNECTED);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Values sent in the BT_STATE extra; only CONNECTED, NOT_CONNECTED, NOBT and BT_UNPOWER are
     * set in this class.
     */
    public class LpBleState {
        public static final int LP_BLE_STATE_CONNECTED = 0x00;
        public static final int LP_BLE_STATE_NOT_CONNECTED = 0x01;
        public static final int LP_BLE_STATE_CONNECTING = 0x02;
        public static final int LP_BLE_STATE_INVALID = 0x03;
        public static final int LP_BLE_STATE_NOBT = 0x04;
        public static final int LP_BLE_STATE_BT_UNPOWER = 0x05;
        public static final int LP_BLE_STATE_CONNECT_TIMEOUT = 0x06;
    }
}

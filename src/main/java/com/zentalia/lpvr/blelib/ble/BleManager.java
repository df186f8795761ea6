/*
 * Finds one LE device by its advertisement, opens a GATT client, requests a 185-byte MTU after
 * service discovery, then loads services to choose one write characteristic and a list of
 * notifying ones. ENABLED_NOTIFY messages on mainHandler enable those notifications one per
 * second. When the list runs out, the device gets NOTIFY_ENABLED, the 60 s timeout is cancelled
 * and listeners are told. The gatt field, connectedDevice and the notify list are shared between
 * binder-thread GATT callbacks and the main thread. Incoming notifications go three ways:
 * pass-through packets, reassembled device info frames that must pass a key check, and raw data
 * for listeners.
 */
package com.zentalia.lpvr.blelib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.blelib.command.CommandCodes;
import com.zentalia.lpvr.blelib.crypto.AesCrypto;
import com.zentalia.lpvr.blelib.crypto.ByteConverter;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpLintener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager extends LPAVSBTManager {

    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * What code for mainHandler: each one enables the next notify characteristic, or runs the
     * completion step once all are done.
     */
    public static final int ENABLED_NOTIFY = 333;

    public static final int GET_DEVICE_INFO = 777;
    /**
     * What code posted 60 s after a scan starts; it moves the state to connect-timeout only if the
     * link is not connected by then.
     */
    public static final int BT_CONNECT_TIMEOUT = 999;

    /**
     * Set when startLeScan is called and cleared in stopScan, so a second stopScan neither calls
     * the adapter nor notifies listeners again.
     */
    private boolean scanning;
    private boolean filtrate;
    private boolean firstScan = true;
    /**
     * At most one of actions, bes and sbc is true, chosen by the index of the matched service UUID
     * in loadServices. A match at index 3 leaves them as they were.
     */
    private boolean actions;
    private boolean bes;
    private boolean sbc;
    private final ArrayList<BaseDevice> scanBleDevices = new ArrayList<>();
    /**
     * Filled by loadServices and consumed in order through notifyIndex. It is cleared before every
     * reload, so a repeated load after an MTU change does not enable characteristics twice.
     */
    private List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();
    private int notifyIndex = 0;
    /**
     * Keyed by device address, and a later matching characteristic replaces an earlier one.
     * writeData does not read this map; it writes to currentWriteCharacteristic.
     */
    private Map<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<>();
    private BluetoothGattCharacteristic currentWriteCharacteristic;
    /**
     * Assigned only after a successful service discovery. Until then writeData, enableNotify and
     * disconnect(String) do nothing but log.
     */
    private BluetoothGatt gatt;
    private String currentAddress;
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENABLED_NOTIFY:
                    // Each pass enables one characteristic, and enableNotify posts the next
                    // message 1 s later. With three characteristics, indexes 0, 1 and 2 are
                    // enabled at one-second steps, and the fourth message finds notifyIndex == 3
                    // and completes.
                    if (notifyCharacteristics != null && !notifyCharacteristics.isEmpty() && notifyIndex < notifyCharacteristics.size()) {
                        enableNotify(currentAddress,notifyCharacteristics.get(notifyIndex++), true);
                    } else {
                        // This completion branch runs only if loadServices found at least one
                        // notifying characteristic; with an empty list ENABLED_NOTIFY is never
                        // posted.
                        sendData(CommandCodes.NOTIFY_ENABLED);
                        if (mainHandler.hasMessages(BT_CONNECT_TIMEOUT)) {
                            mainHandler.removeMessages(BT_CONNECT_TIMEOUT);
                        }
                        for (DeviceListener mListener : listeners) {
                            mListener.onStateChanged(connectedDevice);
                        }

                    }
                    break;
                case BT_CONNECT_TIMEOUT:
                    // Once connected, the message is dropped and returns before
                    // super.handleMessage.
                    if (getState() != LpBleState.LP_BLE_STATE_CONNECTED) {
                        setLpBleState(LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
                        break;
                    }
                    return;
            }
            super.handleMessage(msg);
        }
    };

    public void setFiltrate(boolean filtrate) {
        this.filtrate = filtrate;
    }

    public boolean isActions() {
        return actions;
    }

    public boolean isBes() {
        return bes;
    }

    public boolean isSbc() {
        return sbc;
    }

    public BleManager(@NonNull Context context, HfpLintener listener) {
        super(context,listener);
    }

    /**
     * Starts a scan only when the adapter exists, GPS is on, location permission is held and
     * deviceAddress is set. The link must also be neither connecting nor connected. Without GPS or
     * permission it retries every second through mainHandler until both hold; with a null adapter
     * it does nothing.
     */
    @Override
    protected void onHeadsetReady() {
        if (bluetoothAdapter != null) {
            if (checkGPSIsOpen() && hasLocationPermission()) {
                if (isScanning()) {
                    Log.i("Scan ==== ", "Scaning");
                    // Blocks the calling thread for 200 ms if a scan is running, then carries on
                    // and calls startLeScan again.
                    SystemClock.sleep(200);
                }
                if (!TextUtils.isEmpty(deviceAddress)) {
                    if (getState() != LpBleState.LP_BLE_STATE_CONNECTING && getState() != LpBleState.LP_BLE_STATE_CONNECTED) {
                        if (mainHandler.hasMessages(BT_CONNECT_TIMEOUT)) {
                            mainHandler.removeMessages(BT_CONNECT_TIMEOUT);
                        }
                        // Any pending timeout is removed first, so only one 60 s window is ever
                        // pending.
                        mainHandler.sendEmptyMessageDelayed(BT_CONNECT_TIMEOUT, 60000);
                        Log.i("BLE_TAG", "BleManager : StartScan");
                        firstScan = true;
                        scanning = true;
                        bluetoothAdapter.startLeScan(leScanCallback);
                        for (DeviceListener mListener : listeners) {
                            mListener.onStartScan();
                        }
                    }
                }
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onHeadsetReady();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void stopScan() {

        if (scanning && bluetoothAdapter != null) {
            Log.i("BLE_TAG", "BleManager : StopScan");
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            for (DeviceListener mListener : listeners) {
                mListener.onStopScan();
            }
        }

    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<BaseDevice> getScanBleDevice() {
        return scanBleDevices;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Writes run on the data executor, so the caller returns at once and learns nothing of the
     * result, which is only logged. Data is written only when connectedDevice is a BleDevice. The
     * 20 ms sleep holds the executor thread after each write.
     */
    @Override
    public void sendData(final byte[] data) {
        AvsExecutors.getInstance().getDataExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean sendDataResult = false;
                if (connectedDevice != null && connectedDevice instanceof BleDevice) {
                    sendDataResult = writeData(connectedDevice.getAddress(), data);
                }
                Log.e("BLE_TAG","sendDataResult === " + sendDataResult);
                SystemClock.sleep(20);
            }
        });
    }

    /**
     * The scan is stopped even for a null device. A different device that is still connected is
     * disconnected before connectedDevice is replaced. The same address is reconnected without a
     * disconnect.
     */
    @Override
    public void connect(BaseDevice device) {
        if (isScanning()) {
            stopScan();
        }
        if (device != null) {
            if (connectedDevice != null && !connectedDevice.getAddress().equals(device.getAddress()) && connectedDevice.isConnected()) {
                disconnect(connectedDevice);
            }
            connectedDevice = device;
            connect(connectedDevice.getAddress());
        }
    }

    @Override
    public void disconnect(BaseDevice device) {
        if (device != null) {
            Log.i("BLE_TAG", "BleManager : disconnect");
            disconnect(device.getAddress());
        }
    }

    /**
     * Closes the client but keeps the field, so later calls still see gatt as non-null.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Each service UUID is compared case-insensitively with BleUuids' service table; only matching
     * services are searched. Example: a device exposing the index 1 service sets bes true and the
     * other two flags false. A characteristic matching the write table becomes the write target
     * even if it can notify; otherwise it joins the notify list if it has the notify property.
     * Indicate-only characteristics are skipped. The notify list accumulates across all known
     * services.
     */
    private void loadServices(String address, List<BluetoothGattService> supportedGattServices) {
        if (supportedGattServices != null) {
            for (BluetoothGattService service : supportedGattServices) {
                String serviceUuid = service.getUuid().toString();
                Log.d("BleManager", "displayGattServices: " + serviceUuid);
                boolean knownService = false;
                for (int i = 0; i < BleUuids.getServiceUuids().length; i++) {
                    if (BleUuids.getServiceUuids()[i].toString().equalsIgnoreCase(serviceUuid)) {
                        knownService = true;
                        if (i == 0) {
                            actions = true;
                            bes = false;
                            sbc = false;
                        }

                        if (i == 1) {
                            actions = false;
                            bes = true;
                            sbc = false;
                        }

                        if (i==2) {
                            actions = false;
                            bes = false;
                            sbc = true;
                        }
                    }

                }
                if (knownService) {
                    Log.d("BleManager", "service_uuid: " + serviceUuid);
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String characteristicUuidString = characteristic.getUuid().toString();
                        int charaProp = characteristic.getProperties();
                        boolean isWriteCharacteristic = false;
                        for (UUID characteristicUuid : BleUuids.getCharacteristicUuids()) {
                            if (characteristicUuid.toString().equalsIgnoreCase(characteristicUuidString)) {
                                isWriteCharacteristic = true;
                            }
                        }
                        if (isWriteCharacteristic) {
                            Log.e("mWriteCharacteristic", characteristicUuidString);
                            writeCharacteristics.put(address, characteristic);
                            // Shared across services, so the last matching characteristic found in
                            // the whole load becomes the target of every write.
                            currentWriteCharacteristic = characteristic;
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            Log.d("notifyuuid", characteristicUuidString);
                            notifyCharacteristics.add(characteristic);
                        }
                    }
                    if (notifyCharacteristics != null && !notifyCharacteristics.isEmpty()) {
                        currentAddress = address;
                        // Runs once per known service. Removing the pending message keeps a single
                        // ENABLED_NOTIFY queued, so the loop starts 1 s after the last such
                        // service.
                        if (mainHandler.hasMessages(ENABLED_NOTIFY)) {
                            mainHandler.removeMessages(ENABLED_NOTIFY);
                        }
                        mainHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);
                        Log.e("setCharaNotification", "setCharaNotification");
                    }
                }
            }
        }
    }

    /**
     * Returns false for a missing adapter, a null address or no remote device. Otherwise it
     * returns whether connectGatt gave back a client, with autoConnect off. That client is not
     * stored; the gatt field is set later from onServicesDiscovered.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.d("BLE_TAG", "BleManager : no device");
                return false;
            }

            try {
                // Posted so listeners always hear CONNECTING on the main thread. When connect runs
                // on that thread, the posted step runs only after this method returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectedDevice != null)
                        {
                            connectedDevice.setConnectionState(BaseDevice.STATE_CONNECTING);
                            setLpBleState(LpBleState.LP_BLE_STATE_CONNECTING);
                            for (DeviceListener mListener : listeners) {
                                mListener.onStateChanged(connectedDevice);
                            }

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return device.connectGatt(context, false, gattCallback) != null;
        }
    }

    /**
     * Acts on the single gatt field whatever address is given; the address only selects the map
     * entry to drop. With gatt unset it only logs.
     */
    public void disconnect(String address) {
        if (bluetoothAdapter != null && gatt != null) {
            // Resetting the index and clearing the list make the next load start enabling
            // notifications from the first characteristic again.
            notifyIndex = 0;
            // Marked disconnected first, so the callback does not take it for a dropped link.
            if (connectedDevice != null) {
                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
            }
            gatt.disconnect();
            notifyCharacteristics.clear();
            writeCharacteristics.remove(address);
        } else {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
        }
    }

    /**
     * Spaces the steps by a fixed one-second delay rather than waiting for onDescriptorWrite,
     * which only logs. A failed enable or write therefore never stalls the loop. The enabled flag
     * affects only setCharacteristicNotification; the descriptor always gets
     * ENABLE_NOTIFICATION_VALUE.
     */
    private void enableNotify(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter != null && gatt != null) {
            boolean notifyResult = gatt.setCharacteristicNotification(characteristic, enabled);
            Log.d("BLE_TAG", "BleManager : notify" + notifyResult);

            if (characteristic.getDescriptors().size() > 0) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.getNotifyDescriptorUuid());
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            if (mainHandler.hasMessages(ENABLED_NOTIFY)) {
                mainHandler.removeMessages(ENABLED_NOTIFY);
            }
            mainHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000);

        } else {
            Log.d("BLE_TAG", "BleManager : BluetoothAdapter is null");
        }
    }

    /**
     * Returns false without touching the stack if either argument is null; otherwise it writes
     * whatever value the characteristic already holds.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        return !(gatt == null || writeCharacteristic == null) && gatt.writeCharacteristic(writeCharacteristic);
    }


    /**
     * Always writes to currentWriteCharacteristic; the address only appears in logs. It returns
     * false when gatt or the target is unset, or when setValue or the write throws.
     */
    private boolean writeData(String address, byte[] data) {
        boolean result = false;
        if (bluetoothAdapter != null && gatt != null) {
            if (currentWriteCharacteristic != null) {
                try {
                    currentWriteCharacteristic.setValue(data);
                    result = gatt.writeCharacteristic(currentWriteCharacteristic);
                    Log.i("BleManager", address + " -- write data:" + Arrays.toString(data));
                    Log.i("BleManager", address + " -- write result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
        }
        return result;
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                final BleDevice bleDevice = new BleDevice(device);
                if (!TextUtils.isEmpty(deviceAddress) && scanRecord != null) {
                    String scanRecordHex = ByteConverter.bytesToString(scanRecord, false);
                    if (scanRecordHex.contains(deviceAddress)) {
                        System.out.println(ByteConverter.bytesToString(scanRecord, false));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScan();
                                connect(bleDevice);
                            }
                        });
                    }
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("BLE_TAG", "BluetoothGattCallback : onConnectionStateChange" +
                    "\nstatus: " + status +
                    "\nnewState: " + newState +
                    "\ncurrentThread: " + Thread.currentThread().getId());
            // Callbacks are ignored while connectedDevice is null.
            if (connectedDevice != null) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // The client that went down, which before discovery is not yet the gatt field.
                    gatt.close();
                    if (connectedDevice.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
                                connect(connectedDevice);
                            }
                        });

                    } else if (connectedDevice.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
                                setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                                connect(connectedDevice);
                            }
                        });
                    }
                }
                // Posted after the retry step, so listeners first see DISCONNECTED. The CONNECTING
                // notice that connect(String) posts during the retry comes after it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener mListener : listeners) {
                            mListener.onStateChanged(connectedDevice);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("BLE_TAG", "BluetoothGattCallback：onServicesDiscovered " +
                    "\nstatus: " + status +
                    "\ncurrentThread: " + Thread.currentThread().getId());
            if (connectedDevice != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The gatt field is set only here; writes and disconnect(String) depend on it.
                    BleManager.this.gatt = gatt;
                    connectedDevice.setConnectionState(BaseDevice.STATE_CONNECTED);
                    setLpBleState(LpBleState.LP_BLE_STATE_CONNECTED);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Services are loaded here only when no MTU change was requested.
                            if (!requestLargeMtu(gatt)) {
                                notifyCharacteristics.clear();
                                notifyIndex = 0;
                                loadServices(gatt.getDevice().getAddress(), getGattServices());
                            }
                        }
                    });
                } else {
                    // A failed discovery closes the client. A device still connecting is retried;
                    // one marked connected is only reported NOT_CONNECTED and is not reconnected,
                    // unlike a dropped link.
                    gatt.close();
                    if (connectedDevice.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
                                connect(connectedDevice);
                            }
                        });

                    } else if (connectedDevice.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectedDevice.setConnectionState(BaseDevice.STATE_DISCONNECTED);
                                setLpBleState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                            }
                        });
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (DeviceListener mListener : listeners) {
                                mListener.onStateChanged(connectedDevice);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Start of a device info frame; bytes 2 and 3 hold the payload length.
            if (characteristic.getValue().length  > 6 && characteristic.getValue()[0] == 0
                    && characteristic.getValue()[1] == (byte) 0x80 &&
                    characteristic.getValue()[4] == 0x06 && characteristic.getValue()[5] == (byte) 0x80
            ) {

                receivingDeviceInfo = true;
                receivedLength = 0;
                deviceInfoReady = false;
                deviceInfoBuilder = new StringBuilder();
                expectedLength = (characteristic.getValue()[2] & 0xFF) + (characteristic.getValue()[3] & 0xFF) * 256 + 4;

            } else if (characteristic.getValue().length > 4 && characteristic.getValue()[0] == 0
                    && characteristic.getValue()[1] == 0x70) {
                sendBLEPassBroadcast(Arrays.copyOfRange(characteristic.getValue(), 4, characteristic.getValue().length));
                return;
            }
            if (receivingDeviceInfo && deviceInfoBuilder != null) {
                for (int i = 0; i < characteristic.getValue().length; i++) {
                    // Each byte becomes one char; bytes above 0x7F are sign-extended to
                    // U+FF80–U+FFFF by the cast.
                    deviceInfoBuilder.append(String.valueOf((char) characteristic.getValue()[i]));
                }
                receivedLength += characteristic.getValue().length;
                // Completion needs an exact match. A packet that overshoots is instead handed raw
                // to listeners and the partial frame is abandoned, leaving deviceInfoReady false.
                if (receivedLength == expectedLength) {
                    receivingDeviceInfo = false;
                    deviceInfoReady = true;
                    try {
                        // A device whose reported uuid does not match the expected key is disconnected.
                        if (null != parseDeviceInformation() && null != parseDeviceInformation()) {
                            if (!TextUtils.equals(AesCrypto.encrypt(context.getString(R.string.aes_key) + "\0", deviceAddress),
                                    parseDeviceInformation().getUuid())) {
                                disconnect(connectedDevice);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        disconnect(connectedDevice);
                        return;
                    }

                    System.out.println(deviceInfoBuilder.toString());
                    sendData(CommandCodes.DEVICE_INFO_RECEIVED);
                    if (!infoCallbacks.isEmpty()) {
                        // Each callback is removed before it is called. The loop is bounded by the
                        // starting size, so callbacks added during delivery wait for the next
                        // complete frame.
                        int pending = infoCallbacks.size();
                        for (int i = 0; i < pending && !infoCallbacks.isEmpty(); i++) {
                            DeviceInfoCallback callback = infoCallbacks.remove(0);
                            callback.onDeviceInfoReceived(parseDeviceInformation());
                        }
                    }
                } else if (receivedLength > expectedLength) {
                    for (DeviceListener mListener : listeners) {
                        mListener.onDataReceived(characteristic.getValue());
                    }
                    receivingDeviceInfo = false;
                }
            } else
                for (DeviceListener mListener : listeners) {
                    mListener.onDataReceived(characteristic.getValue());
                }
        }


        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("BLE_TAG", "BleManager : onMtuChanged" + mtu);
            // Services are loaded here whatever the status. The gatt field is already set, because
            // the MTU request is made only after discovery stores it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCharacteristics.clear();
                    notifyIndex = 0;
                    if (BleManager.this.gatt != null) {
                        loadServices(gatt.getDevice().getAddress(), BleManager.this.gatt.getServices());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicRead");
            Log.d("BleManager", "onCharacteristicRead:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicWrite");
            Log.i("BleManager", gatt.getDevice().getAddress() + " -- onCharacteristicWrite: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i("BluetoothGattCallback :", "onReadRemoteRssi");
        }
    };

    /**
     * Returns null before the first successful discovery; loadServices then does nothing.
     */
    private List<BluetoothGattService> getGattServices() {
        if (gatt == null) return null;
        return gatt.getServices();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestLargeMtu(final BluetoothGatt gatt) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt.requestMtu(185);
    }

}

/*
 * Android service that keeps the Alexa downchannel, a long-lived authorized GET to the directives
 * URL, open and alive. rebootDownchannel opens the stream on the downchannel executor and sends
 * SynchronizeState. When that succeeds it sets downchannelOpen and schedules message 50, which
 * cancels the stream 50 minutes later; after each open attempt, the finally block reopens it after
 * 2 s. A heartbeat thread pings while downchannelOpen is set and cancels the stream when a ping
 * fails, and the connectivity receiver cancels it when the network comes back, so both force a
 * reopen. The destroyed flag, set in onDestroy, ends the heartbeat loop and the reopening.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentalia.lpvr.avslib.util.AvsResponseUtils;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.avslib.utils.AvsUtils;
import com.zentalia.lpvr.avslib.request.OkHttpManager;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ZentaLiaAVSConnectionService extends Service {
    private LPAlexaAccount account;
    private boolean inForeground;
    private NotificationManager notificationManager;
    /**
     * True until the first connected broadcast after onCreate, so that broadcast only records the
     * state instead of cancelling a downchannel.
     */
    private boolean firstConnectPending;
    private final IBinder binder = new LocalBinder();
    private AvsResponseListener downchannelParser;
    private LPAVSManager avsManager;
    private NetBroadcastReceiver netReceiver;
    /**
     * 1 while the active network is connected and 0 otherwise; set only by the connectivity
     * receiver.
     */
    private int networkState;
    /**
     * Written from the downchannel executor and the sendEvent callback and read by the heartbeat
     * thread, hence volatile; false from the start of each reopen until SynchronizeState succeeds.
     */
    private volatile boolean downchannelOpen;
    private volatile boolean destroyed;
    /**
     * The stream currently being opened or read. Each reopen replaces it, and cancelling it is how
     * the handler, the heartbeat, the receiver and onDestroy make the stream end.
     */
    private Call downchannelCall;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==50){
                if (downchannelCall != null) {
                    downchannelCall.cancel();
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears notifications previously posted by this app before the foreground
            // notification is created.
            notificationManager.cancelAll();
        }
        firstConnectPending = true;
        netReceiver = new NetBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //设置优先级
        mFilter.setPriority(Integer.MAX_VALUE);
        // Connectivity changes are tracked for the service's whole life; onDestroy unregisters the
        // receiver.
        registerReceiver(netReceiver, mFilter);
        Log.i("ZentaLiaAVSConnection", "Launched");
        // avsManager must be set before the parser and account are built from it, and before any
        // downchannel or heartbeat work uses it.
        avsManager = LPAVSManager.getInstance(this);
        this.downchannelParser = new AvsResponseListener(this, avsManager, avsManager.getPlayer());
        account = avsManager.getAccount();
        // Heartbeat thread, until the service is destroyed. It pings only while downchannelOpen is
        // true, which is set after a successful SynchronizeState following a downchannel open.
        AvsExecutors.getInstance().getHeartbeatExecutor().execute(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    if (downchannelOpen) {
                        sendHeartbeat();
                    }
                }
            }
        });
        // Foreground mode is entered only on API 26 and above; see startForegroundMode.
        startForegroundMode();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForegroundMode();
        // Once destroyed, the cancelled downchannel is not reopened, the heartbeat thread ends and
        // the forced reconnect is dropped.
        destroyed = true;
        // Removing message 50 stops the main-thread handler from cancelling a call after
        // destruction; cancelDownchannel then ends any open stream.
        handler.removeMessages(50);
        cancelDownchannel();
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }


    void stopForegroundMode() {
        // Because inForeground is set only after startForeground, stopForeground runs only when
        // foreground mode was actually entered, and repeated calls do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && inForeground) {
            inForeground = false;
            stopForeground(true);
        }
    }

    /**
     * 开启前台模式
     */
    public void startForegroundMode() {
        // Runs only on API 26+, and only once, since inForeground is set after startForeground
        // succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inForeground) {
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(412, notification);
                inForeground = true;
            }
        }
    }

    private static final String CHANNEL_ID = "com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID";

    private Notification createNotification() {
        // On API 26+ the channel must exist before a notification can be posted on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);
        return mBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Creates the channel once, and later calls keep the existing one; IMPORTANCE_LOW means
        // the notification makes no sound.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    "LPVR_Channel_ID", NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Channel ID for LPVR");
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    //重新打开 downchannel
    void rebootDownchannel() {
        // The whole open runs on the downchannel executor, because execute and the parse below
        // block until the stream ends.
        AvsExecutors.getInstance().getDownchannelExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.i("AVS_TAG", "downchannel : rebootDownchannel");
                // Clearing the flag first pauses the heartbeat until the new stream has
                // synchronized.
                downchannelOpen = false;
                if (account != null) {
                    // If the account is not logged in, nothing is scheduled, so the downchannel
                    // stays closed until rebootDownchannel is called again.
                    account.startAccountCheck(new AvsAccountStateCallback() {
                        @Override
                        public void onAccountNotLogin() {

                        }

                        @Override
                        public void onAccountValid(final String accessToken) {
                            ResponseBody body = null;
                            try {
                                // In OkHttp a zero timeout means no timeout, so the stream can
                                // stay open indefinitely and ends only when the server closes it,
                                // an error occurs or it is cancelled.
                                OkHttpClient client = OkHttpManager.getInstance().getClient().newBuilder()
                                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                                        .readTimeout(0, TimeUnit.MILLISECONDS)
                                        .writeTimeout(0, TimeUnit.MILLISECONDS)
                                        .build();

                                Request request = new Request.Builder()
                                        .url(avsManager.getDirectivesUrl())
                                        .get()
                                        .addHeader("Authorization", "Bearer " + accessToken)
                                        .build();
                                // Stored before execute so that other threads can cancel the call
                                // while it blocks.
                                downchannelCall = client.newCall(request);
                                Response response = downchannelCall.execute();

                                // A non-2xx response is closed and still reaches the finally
                                // block, so it retries after 2 s.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    return;
                                }

                                Log.i("openDownchannel", "onResponse");
                                // SynchronizeState is sent once the response headers arrive. Its
                                // success marks the stream usable and restarts the timer: 300000 ×
                                // 10 = 3 000 000 ms, or 50 minutes.
                                avsManager.sendEvent(LPAVSEvent.getSynchronizeStateEvent(), "",new AvsSendEventCallback() {
                                    @Override
                                    public void success() {
                                        if (handler.hasMessages(50))
                                            handler.removeMessages(50);
                                        handler.sendEmptyMessageDelayed(50, 300000*10);
                                        downchannelOpen = true;
                                    }

                                    @Override
                                    public void failure() {

                                    }

                                    @Override
                                    public void complete() {

                                    }
                                });

                                if ((body = response.body()) != null) {
                                    // The parser reads directives from the open body; when it
                                    // returns or throws, the finally block closes the body and
                                    // reopens the stream.
                                    downchannelParser.parse(body, AvsResponseUtils.parseResponse(response));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Cancelling ensures the failed call is not left running before
                                // the reopen.
                                cancelDownchannel();
                                Log.i("AVS_TAG", "downchannel : exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
                            } finally {
                                if (body != null) {
                                    body.close();
                                }
                                // Waits 2 s and then queues a fresh open on the downchannel
                                // executor. This runs after every exit, including success, failure
                                // and cancellation, so the downchannel is reopened until the
                                // service is destroyed.
                                rebootDownchannelLater();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            // A failed check, such as a refresh lost to the network, is tried
                            // again in the same way.
                            rebootDownchannelLater();
                        }
                    });
                }
            }
        });
    }

    /**
     * Waits 2 s, then reopens the downchannel, unless the service has been destroyed.
     */
    private void rebootDownchannelLater() {
        // The 2 s sleep blocks the calling thread, which is the downchannel executor or whichever
        // thread delivered onFailure.
        if (!destroyed) {
            SystemClock.sleep(2000);
            rebootDownchannel();
        }
    }

    void cancelDownchannel() {
        // Does nothing when no call has been made yet or the current one is already cancelled.
        if (downchannelCall != null && !downchannelCall.isCanceled()) {
            downchannelCall.cancel();
        }
    }

    /**
     * Sends a ping; when it fails the downchannel call is cancelled.
     */
    private void sendHeartbeat() {
        if (account != null) {
            account.startAccountCheck(new AvsAccountStateCallback() {
                @Override
                public void onAccountNotLogin() {

                }

                @Override
                public void onAccountValid(String accessToken) {
                    Call pingCall = null;
                    ResponseBody body = null;
                    // Any response counts as success, whatever its status code; only an
                    // IOException counts as failure.
                    boolean pingSuccess = false;
                    try {
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat");
                        Request request = new Request.Builder()
                                .url(avsManager.getPingUrl())
                                .get()
                                .addHeader("Authorization", "Bearer " + accessToken)
                                .build();
                        pingCall = OkHttpManager.getInstance().getClient().newCall(request);
                        Response response = pingCall.execute();
                        if (response == null) {
                            return;
                        }
                        pingSuccess = true;
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat Success");
                        body = response.body();
                    } catch (IOException e) {
                        Log.i("AVS_TAG", "ZentaLiaAVSConnectionService : Sending heartbeat Failure : " + e.toString());
                    } finally {
                        if (body != null) {
                            body.close();
                        }
                        // Cancelling after the body is closed ends the ping call in every case.
                        if (pingCall != null) {
                            pingCall.cancel();
                        }
                    }
                    // After a good ping, the thread running this callback sleeps 4 minutes (60000
                    // × 4 = 240 000 ms). A failed ping cancels the downchannel, which then reopens
                    // after 2 s.
                    if (pingSuccess) {
                        SystemClock.sleep(60000 * 4);
                    } else {
                        cancelDownchannel();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Each change is pushed to avsManager so it can report the new connection state.
     */
    private void setNetworkState(int networkState) {
        this.networkState = networkState;
        avsManager.sendConnectionState();
    }

    int getNetworkState() {
        return networkState;
    }

    /**
     * In-process binding: clients receive the service object itself and call its methods directly.
     */
    public class LocalBinder extends Binder {
        public ZentaLiaAVSConnectionService getService() {
            return ZentaLiaAVSConnectionService.this;
        }
    }

    /**
     * 网络切换广播接收器
     */
    public class NetBroadcastReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //如果相等的话就说明网络状态发生了变化
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A missing manager or no active network is handled like a disconnected network.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (manager != null) {
                    networkInfo = manager.getActiveNetworkInfo();
                }
                if (networkInfo != null) {
                    if (networkInfo.isConnected()) {
                        // On a reconnect, cancelling the stream forces it to reopen over the new
                        // network; the first connected broadcast skips this.
                        if (!firstConnectPending) {
                            cancelDownchannel();
                        }
                        firstConnectPending = false;
                        setNetworkState(1);
                    } else {
                        setNetworkState(0);
                        AvsUtils.showMessage(ZentaLiaAVSConnectionService.this, "Currently there is no Internet connection, please make sure that you have opened the network");
                    }

                } else {
                    setNetworkState(0);
                    AvsUtils.showMessage(ZentaLiaAVSConnectionService.this, "Currently there is no Internet connection, please make sure that you have opened the network");
                }
            }
        }
    }
}

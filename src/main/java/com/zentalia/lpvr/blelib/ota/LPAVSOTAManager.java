/*
 * Base for OTA managers. It holds the context, callback, firmware path and upgrading flag, and
 * decides whether an upgrade is ready. deviceinfoReceived compares the device's versions with the
 * locally cached "btsmart" entry, asks a signed HTTP endpoint about the higher of the two, and
 * stores any newer remote entry. Only when that check gives no new update, and the cached entry is
 * newer and already downloaded, does it set firmwarePath and fire the can-upgrade callback, after
 * which a subclass's start() can run the upgrade with that path.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.blelib.ota.support.AwsSigningInterceptor;
import com.zentalia.lpvr.blelib.ota.support.OtaDatabase;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class LPAVSOTAManager {
    protected Context context;

    protected boolean upgrading;

    protected String firmwarePath;

    /**
     * Keyed by project name and loaded once, in the constructor; entries saved later by
     * deviceinfoReceived are not seen by this instance.
     */
    private final HashMap<String, OtaEntity> otaEntities;

    protected LPAVSOTAManagerCallback callback;

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        this.callback = callback;
    }

    public void setFirmwarePath(String firmwarePath){
      this.firmwarePath = firmwarePath;
    }

    public LPAVSOTAManager(@NonNull Context context) {
        this.context = context;
        otaEntities = OtaDatabase.getInstance(this.context).loadEntities();
    }

    public abstract void start();

    public abstract void stop();

    public void onOtaCanUpgrade(){
      if(callback != null){
        callback.lpavsOTAManagerCanUpgradeNotify();
      }
    }

    /**
     * Compares dotted versions part by part, numbers by value (10 after 9), other parts as text.
     */
    private static int compareVersion(String a, String b) {
        // Missing parts count as "0", so "1.0" equals "1". Digit-only parts compare as BigInteger,
        // so "1.10" is after "1.9" and long digit runs cannot overflow. Mixed parts fall back to
        // case-insensitive text order.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int compare = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareToIgnoreCase(q);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    public static String checkUrl = "https://api.ota-service.example/apiv1/bt/checkota";
    /**
     * Uses a blocking OkHttp execute(), so it has to run off Android's main thread.
     */
    public void deviceinfoReceived(DeviceInformation deviceInformation){
        if (deviceInformation == null) {
            return;
        }
        Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始检查固件更新...");

        String mainversion = deviceInformation.getMainVersion();
        String subversion = deviceInformation.getSubVersion();
        // The cache wins when its main version is higher, or equal with a higher sub version. For
        // example, a device on 1.2/3 with cache 1.2/4 queries with 1.2/4, so the server is asked
        // only for updates beyond what is already cached.
        OtaEntity localOtaEntity = otaEntities.get("btsmart");
        boolean hasLocalUpgrade = false;
        if (localOtaEntity != null) {
            int compareMainVer = compareVersion(localOtaEntity.getRemoteMainVersion(), mainversion);
            int compareSubVer = compareVersion(localOtaEntity.getRemoteSubVersion(), subversion);
            if (compareMainVer > 0 || compareMainVer == 0 && compareSubVer > 0) {
                hasLocalUpgrade = true;
                mainversion = localOtaEntity.getRemoteMainVersion();
                subversion = localOtaEntity.getRemoteSubVersion();
            }
        }
        System.out.println("mainversion === "+mainversion+  "   subversion === "+subversion);
        String otaCheckUrl = checkUrl+ "?project=btsmart&mainversion="+mainversion+ "&subversion="+subversion+"&qa=1";
        AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                // Credentials are read from string resources on every request, and refresh() does
                // nothing.
                return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
            }

            @Override
            public void refresh() {

            }
        };
        // The interceptor signs each request for the execute-api service in the us-east-1 region.
        AwsSigningInterceptor interceptor = new AwsSigningInterceptor(credentialsProvider, "execute-api", "us-east-1");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        Request request = new Request.Builder()
                .url(otaCheckUrl)
                .build();
        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (body == null) {
                // A null body returns before the local fallback below.
                return;
            }
            if (response.isSuccessful()) {
                String bodyText = body.string();
                System.out.println(bodyText);
                body.close();
                Gson gson = new Gson();
                OtaEntity remoteEntity = gson.fromJson(bodyText, OtaEntity.class);
                // A new remote update is stored and ends the call, so a local upgrade is never
                // offered in the same call.
                if(remoteEntity.getStatus() == 0 && remoteEntity.isHasUpdate()){
                    // 保存远程数据库
                    OtaDatabase.getInstance(context).saveEntity(remoteEntity);
                    OtaDatabase.getInstance(context).saveProject(remoteEntity.getProject());
                    List<OtaEntity> remoteEntities = new ArrayList<>();
                    remoteEntities.add(remoteEntity);
                    OtaDatabase.getInstance(context).saveEntities(remoteEntities);
                    return;
                }
            } else {
                // An unsuccessful status, a remote "no update", and an IOException all fall
                // through to the local-cache path.
                body.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!hasLocalUpgrade) {
            return;
        }
        // Reaching this point means hasLocalUpgrade is true, so localOtaEntity is non-null.
        if (localOtaEntity.isDownloadSuccess()) {
            Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始升级...");

            for(final String firmwareUrl: localOtaEntity.getFirmwareUrl()){
                // Only URLs ending in ".ota" count, in any case. With several, the callback fires
                // once per file, and firmwarePath keeps the last one.
                if (!firmwareUrl.toLowerCase().endsWith(".ota")) {
                    continue;
                }
                // 通知ota已经下载完毕可以进行升级
                setFirmwarePath(OtaDatabase.getInstance(context).getFirmwarePath(localOtaEntity.getProject() , firmwareUrl));
                onOtaCanUpgrade();
            }
        } else {
            // 保存本地数据库
            List<OtaEntity> localEntities = new ArrayList<>();
            localEntities.add(localOtaEntity);
            OtaDatabase.getInstance(context).saveEntities(localEntities);
        }
    }
}

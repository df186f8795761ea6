/*
 * Runs a firmware update over a BLE link through the ibluz library. start() connects the device,
 * and the connection listener then builds a BluzManager and an OTAUpdater, reads the device's
 * firmware version and calls startUpgrade(). Data flows both ways through the manager: OTAUpdater
 * hands outgoing packets to onSend, which sends them as custom data, and custom data the manager
 * receives is passed back to OTAUpdater.onReceive. A disconnect releases the updater and the
 * manager, so the next connection builds fresh ones. Progress, failure and success go to the base
 * class's callback, and every failure is reported as code 2.
 */
package com.zentalia.lpvr.blelib.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.zentalia.lpvr.avslib.LPAVSManager;

import java.io.IOException;
import java.io.InputStream;

public class ActionOtaManager extends LPAVSOTAManager implements OnSendOtaDataListener {
  private BluzManager bluzManager;
  private IBluzDevice bluzDevice;
  private OTAUpdater otaUpdater;
  private UpdatePartConfig partConfig;
  private String firmwareVersion;
  private String expectedModuleNum;
  private int currentProgress;
  private int maxProgress;
  /**
   * start() only connects while this is 0, and nothing in this class resets it, so one instance
   * starts at most one connection.
   */
  private int connectStarted;
  /**
   * These start empty and are overwritten from the built Update in startUpgrade before they are
   * compared.
   */
  private String fileVersion = "";
  private String moduleNum = "";

  public ActionOtaManager(@NonNull Context context) {
    super(context);
    // The listener is registered before any connect() so that onConnected cannot be missed.
    bluzDevice = initBluzDevice();
    // connectionListener is set by a field initializer, and those run before the constructor body,
    // so it is already non-null here even though it is declared further down.
    bluzDevice.setOnConnectionListener(connectionListener);
    loadUpdateConfig();
  }

  @Override
  public void start() {
    if (this.connectStarted == 0) {
      this.connectStarted++;
      Log.i("BLE_TAG"," ActionOtaManager : 开始连接ota...");
      // Connects to whatever device the shared BT manager currently holds as valid; the rest of
      // the flow continues asynchronously from onConnected.
      connectDevice(LPAVSManager.getInstance(context).getBtManager().getValidDevice().getBluetoothDevice()); //开始链接设备。
    }
  }

  @Override
  public void stop() {
    // Only suspends the transfer; the BLE link, the updater and the manager stay in place until a
    // disconnect releases them.
    if (otaUpdater != null) {
      //取消升级
      otaUpdater.suspendUpdate();
    }
  }

  private IBluzDevice initBluzDevice() {
    if (bluzDevice == null) {
      bluzDevice = BluzDeviceFactory.getDevice(context, "BLE");
    }
    return bluzDevice;
  }


  private void loadUpdateConfig() {
    // The stream is closed by try-with-resources, and both catches only print, so a missing or
    // unreadable OTA.xml leaves partConfig null instead of failing construction.
    try (InputStream inputStream = context.getAssets().open("OTA.xml")) {
      partConfig = new UpdatePartConfig(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private IBluzDevice.OnConnectionListener connectionListener = new IBluzDevice.OnConnectionListener() {
    @Override
    public void onConnected(BluetoothDevice device) {
      Log.i("ACTION_OTA_TAG"," ActionOtaManager : onConnected");
      onBluzDeviceConnected();
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
      Log.i("ACTION_OTA_TAG"," ActionOtaManager : onDisconnected");
      onBluzDeviceDisconnected();
    }
  };

  /**
   * The order matters: initOtaUpdater registers its data listener on bluzManager, so the manager
   * must exist first, and checkFirmwareVersion does nothing without an updater.
   */
  private void onBluzDeviceConnected() {
    Log.i("ACTION_OTA_TAG","setBluzDeviceChanged");
    createBluzManager();
    initOtaUpdater();
    checkFirmwareVersion();
  }

  private void createBluzManager() {
    if (bluzDevice == null) {
      bluzManager = null;
    } else {
      bluzManager = new BluzManager(context, bluzDevice, new BluzManagerData.OnManagerReadyListener() {
        @Override
        public void onReady() {
          Log.i("ACTION_OTA_TAG","BluzManager onReady: ");
          // The check covers a manager that is released on disconnect before it reports ready.
          if (bluzManager != null) {
            bluzManager.setSystemTime();

            bluzManager.setForeground(true);
          }
        }
      });
    }
  }

  private void initOtaUpdater() {
    Log.i("ACTION_OTA_TAG"," ActionOtaManager : initOtaUpdater");
    // releaseOta nulls the updater on disconnect, so every reconnect creates a new one and
    // registers its receive listener on that connection's new manager.
    if (otaUpdater == null) {
      Log.i("ACTION_OTA_TAG"," ActionOtaManager : getOtaUpdater: new one");
      otaUpdater = new OTAUpdater(context, this);
      bluzManager.setOnCustomDataListener(new BluzManagerData.OnCustomDataListener() {
        @Override
        public void onReady(byte[] data) {
          otaUpdater.onReceive(data);
        }
      });
    }
  }

  private void onBluzDeviceDisconnected() {
    Log.i("ACTION_OTA_TAG"," ActionOtaManager : setBluzDeviceDisconnected");
    // The updater is released before the manager it sends through.
    releaseOta();
    releaseManager();
  }

  private void releaseOta() {
    Log.i("ACTION_OTA_TAG"," ActionOtaManager : releaseOta");
    if (otaUpdater != null) {
      otaUpdater.release();
      otaUpdater = null;
    }
  }

  private void releaseManager() {
    Log.i("ACTION_OTA_TAG"," ActionOtaManager : releaseManager: ");
    if (bluzManager != null) {
      bluzManager.setOnGlobalUIChangedListener(null);
      bluzManager.release();
      bluzManager = null;
    }
  }

  private void connectDevice(BluetoothDevice device) {
    if (bluzDevice != null) {
      bluzDevice.connect(device);
    }
  }

  private void checkFirmwareVersion() {
    if (otaUpdater != null) {
      // On success the device's version and module number are stored and the upgrade starts at
      // once, so these fields are always set before startUpgrade compares against them.
      otaUpdater.getFirmWareVersion(new OnCheckFirmwareListener() {
        @Override
        public void onCheckFWVersionSuccess(String fileVersion, String moduleNum) {
          firmwareVersion = fileVersion;
          expectedModuleNum = moduleNum;
          startUpgrade();

        }

        @Override
        public void onCheckFWVersionError(int errorCode) {
          if(callback != null){
            callback.lpavsOTAUpgradeFailedError(2);
          }
        }
      });
    }
  }

  /**
   * Builds an Update from firmwarePath and the partition config, then refuses firmware of the same
   * version or of a foreign module number. Both refusals are thrown and caught at the end, so the
   * caller only ever sees the callback.
   */
  public void startUpgrade() {
    Update.Builder builder = new Update.Builder();
    try {
        if (firmwarePath != null && firmwarePath.length() > 0) {
            builder.addFirmware(firmwarePath);
        }
      System.out.println(firmwarePath);
      builder.listener(new OnUpdateListener() {
        @Override
        public void onUpdateProgress(int currentProgress, int maxProgress) {
          if(callback != null){
            // The second argument is a fraction, for example 50 of 200 gives 0.25; float division
            // means a zero maxProgress yields NaN or infinity rather than an exception.
            callback.lpavsOTAUpgrading(1, currentProgress / (float)maxProgress);
          }
          ActionOtaManager.this.currentProgress = currentProgress;
          ActionOtaManager.this.maxProgress = maxProgress;
          System.out.println("currentProgress === "+currentProgress+  "  maxProgress == "+maxProgress);
        }

        @Override
        public void onUpdateError(int errorCode) {
          if(callback != null){
            callback.lpavsOTAUpgradeFailedError(2);
          }
          // These codes are only logged; the callback has already received code 2 whatever the
          // code is.
          switch (errorCode) {
            case 4:
              Log.e("ACTION_OTA_TAG"," ActionOtaManager : ERROR_PART_CHEKSUM_FAIL");
              break;
            case 153:
              Log.e("ACTION_OTA_TAG"," ActionOtaManager : ERROR_UNKNOWN");
              break;
            case 2:
              Log.e("ACTION_OTA_TAG"," ActionOtaManager : ERROR_FW_MISMATCH");
              break;
            case 1:
              Log.e("ACTION_OTA_TAG"," ActionOtaManager : ERROR_FW_TOO_LARGE");
              break;
            case 3:
              Log.e("ACTION_OTA_TAG"," ActionOtaManager : ERROR_VERSION_NAME_ILLEGAL");
              break;
          }
        }

        @Override
        public void onUpdateComplete() {
          // 升级完成
          Log.i("ACTION_OTA_TAG"," ActionOtaManager : onUpdateComplete");
          onUpgradeFinished();
        }
      });

      // 读取 ota.xml 文件分区信息
      builder.partConfig(partConfig);
      Update update = builder.build();
      fileVersion = update.getFileVersion();
      moduleNum = update.getModuleNum();

      // A matching version drops the OTA link and reconnects the device through the BT manager
      // before throwing. A null firmwareVersion never matches.
      if (fileVersion.equals(firmwareVersion)) {
        // 取消升级
        bluzDevice.disconnect(LPAVSManager.getInstance(context).getBtManager().getValidDevice().getBluetoothDevice());
        LPAVSManager.getInstance(context).getBtManager().connect(LPAVSManager.getInstance(context).getBtManager().getValidDevice());
        throw new IllegalArgumentException("Can not update machine using the same version of firmware.");
      }

      System.out.println(moduleNum);
        System.out.println(expectedModuleNum);
      System.out.println("普通分区");
        // The firmware passes when its module number equals the one the device reported, or equals
        // the fixed label printed just above.
        if (!moduleNum.equals(expectedModuleNum)
                && !moduleNum.equals("普通分区")
                ) {
            // 取消升级
            throw new IllegalArgumentException("Can not update machine using firmware with different module num.");
        }

        if (otaUpdater != null) {
          upgrading = true;
          otaUpdater.startUpdate(update);
        }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Suspends a transfer that may already have started before the failure.
      if (otaUpdater != null) {
        otaUpdater.suspendUpdate();
      }
      // Every refusal above and every firmware that cannot be read or built ends here.
      if(callback != null){
        callback.lpavsOTAUpgradeFailedError(2);
      }
    }
  }

  private void onUpgradeFinished() {
    if (otaUpdater != null) {
      // The update is confirmed and the device is told to reboot before success is reported.
      otaUpdater.confirmUpdateAndReboot();
    }
    if(callback != null){
      callback.lpavsOTAUpgradeSuccess();
    }
  }

  @Override
  public void onSend(byte[] data) {
    if (bluzManager != null) {
      bluzManager.sendCustomData(data);
    }
  }
}

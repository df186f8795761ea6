/*
 * Robolectric tests of the BLE OTA flow: a signed update check against OtaCheckServer, the update
 * records kept in OtaDatabase, part limits read from OTA.xml, and a full upgrade of a simulated
 * Actions headset. setUp points LPAVSOTAManager.checkUrl at a fresh server whose latest btsmart
 * release is 2.0/1.1 with a .bin and a .ota file, and tearDown stops that server. linkedOta grants
 * location, enables Bluetooth and links a headset that carries device, so the upgrade tests can
 * see which parts it received and whether it rebooted. firmware and data build files whose part
 * bytes are predictable.
 */
package com.zentalia.lpvr.blelib.ota;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartParam;
import com.actions.ibluz.ota.data.xml.XmlPartSub;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.TestSupport;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.ota.support.OtaDatabase;
import com.zentalia.lpvr.host.ActionsOtaDevice;
import com.zentalia.lpvr.host.Headset;
import com.zentalia.lpvr.host.OtaCheckServer;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private OtaCheckServer server;
    private final List<String> events = new ArrayList<>();
    /**
     * The headset's OTA side: it reports version 1.0 of module M1 and keeps the parts written to
     * it, keyed by part id.
     */
    private final ActionsOtaDevice device = new ActionsOtaDevice("1.0", "M1");
    private Headset headset;
    /**
     * When set, the progress callback stops the upgrade at its first report.
     */
    private boolean stopAtProgress;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // The server checks request signatures with the app's access and secret keys.
        server = new OtaCheckServer(app.getString(R.string.access_key), app.getString(R.string.secret_key));
        server.latest("btsmart", "2.0", "1.1", "btsmart.bin", "btsmart.ota");
        // checkUrl is static, so each test sets it again after resetSdk.
        LPAVSOTAManager.checkUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LPAVSOTAManager otaManager() {
        LPAVSManager manager = TestSupport.manager();
        manager.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        return manager.getLpavsotaManager();
    }

    @Test
    public void signedCheckStoresTheUpdate() {
        LPAVSOTAManager ota = otaManager();
        // Null device info sends no query at all.
        ota.deviceinfoReceived(null);
        assertTrue(server.queries.isEmpty());
        ota.deviceinfoReceived(new DeviceInformation("1.0", "1.0", "headset", null, null, null, null));
        // The query carries the headset's versions with qa=1, and the request is signed with
        // AWS4-HMAC-SHA256 under the app's access key.
        assertEquals("project=btsmart&mainversion=1.0&subversion=1.0&qa=1", server.queries.get(0));
        assertTrue(server.headers.get(0).getFirst("Authorization").startsWith("AWS4-HMAC-SHA256 Credential="
                + app.getString(R.string.access_key) + "/"));
        assertTrue(server.headers.get(0).containsKey("X-Amz-Date"));
        // The reply is stored under btsmart as an update to 2.0/1.1 with both file urls.
        OtaEntity stored = OtaDatabase.getInstance(app).loadEntities().get("btsmart");
        assertTrue(stored.isHasUpdate());
        assertEquals("2.0", stored.getRemoteMainVersion());
        assertEquals("1.1", stored.getRemoteSubVersion());
        assertEquals(2, stored.getFirmwareUrl().size());
    }

    @Test
    public void downloadedNewerFirmwareCanUpgrade() {
        // A stored record of firmware 2.0/1.1 whose files were already downloaded.
        OtaEntity local = new OtaEntity();
        local.setProject("btsmart");
        local.setRemoteMainVersion("2.0");
        local.setRemoteSubVersion("1.1");
        local.setDownloadSuccess(true);
        String ota = "http://127.0.0.1/firmware/btsmart/btsmart.ota";
        local.setFirmwareUrl(Arrays.asList("http://127.0.0.1/firmware/btsmart/btsmart.bin", ota));
        OtaDatabase.getInstance(app).saveEntity(local);
        LPAVSOTAManager manager = otaManager();
        final int[] notified = {0};
        manager.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAManagerCanUpgradeNotify() {
                notified[0]++;
            }

            public void lpavsOTAUpgrading(int percent, float speed) {
            }

            public void lpavsOTAUpgradeSuccess() {
            }

            public void lpavsOTAUpgradeFailedError(int errorCode) {
            }
        });
        // The device at 1.0/1.0 is older than the stored 2.0/1.1, so the manager notifies once and
        // points firmwarePath at the stored .ota file under files/ota/btsmart.
        manager.deviceinfoReceived(new DeviceInformation("1.0", "1.0", "headset", null, null, null, null));
        // The check asks about the stored version, which is the latest: no remote update.
        assertEquals("project=btsmart&mainversion=2.0&subversion=1.1&qa=1", server.queries.get(0));
        assertEquals(1, notified[0]);
        assertEquals(OtaDatabase.getInstance(app).getFirmwarePath("btsmart", ota), manager.firmwarePath);
        assertEquals(new File(app.getFilesDir(), "ota/btsmart/btsmart.ota").getPath(), manager.firmwarePath);
    }

    @Test
    public void storedFirmwareIsUsedOnlyWhenItsVersionIsNewer() {
        OtaEntity local = new OtaEntity();
        local.setProject("btsmart");
        // Stored 10.0/1.0 against devices 9.0/2.0 and 11.0/0.5: the first is older, so the query
        // sends 10.0/1.0; the second has a higher main version, so its own 11.0/0.5 is sent even
        // though its subversion is lower.
        local.setRemoteMainVersion("10.0");
        local.setRemoteSubVersion("1.0");
        OtaDatabase.getInstance(app).saveEntity(local);
        LPAVSOTAManager manager = otaManager();
        manager.deviceinfoReceived(new DeviceInformation("9.0", "2.0", "headset", null, null, null, null));
        manager.deviceinfoReceived(new DeviceInformation("11.0", "0.5", "headset", null, null, null, null));
        assertEquals(Arrays.asList("project=btsmart&mainversion=10.0&subversion=1.0&qa=1",
                "project=btsmart&mainversion=11.0&subversion=0.5&qa=1"), server.queries);
    }

    @Test
    public void partConfigFromXmlFileAndList() throws Exception {
        // The same config is read from the asset stream and from the source file, and both must
        // give the same answers.
        for (UpdatePartConfig config : Arrays.asList(new UpdatePartConfig(app.getAssets().open("OTA.xml")),
                new UpdatePartConfig(new File("src/main/assets/OTA.xml")))) {
            assertEquals(Arrays.asList(1, 2), config.getValidPartIds());
            assertFalse(config.isValidFilePartId(3));
            assertEquals(singletonList("firmware.bin"), config.getPartFileNames(1));
            assertTrue(config.isValidFilePartFileName(2, "new.RES"));
            assertFalse(config.isValidFilePartFileName(2, "firmware.bin"));
            // Part 1 takes firmware.bin up to exactly 0x40000 bytes and is backed up; part 2
            // accepts new.RES, so the extension check ignores case, but it refuses firmware.bin.
            assertTrue(config.isValidFilePartSize(1, 0x40000));
            assertFalse(config.isValidFilePartSize(1, 0x40001));
            assertEquals(0x10000, config.getPartMaxSize(2));
            assertTrue(config.getPartNeedBackUp(1));
            assertFalse(config.getPartNeedBackUp(2));
            assertEquals("tones", config.getPartDescriptionById(2));
            assertEquals(new HashSet<>(Arrays.asList("bin", "res")), new HashSet<>(config.getAllValidFileTypes()));
        }
        // Built from a list instead: only part 15 comes out valid, any .dat file of 0x100 bytes
        // fits it, and part 16 refuses even its own b.bin.
        UpdatePartConfig listed = new UpdatePartConfig(Arrays.asList(
                new XmlPartConfig("dsp", 15, new XmlPartParam(0, "0x100"), singletonList(new XmlPartSub("dsp.dat"))),
                new XmlPartConfig("boot", 16, new XmlPartParam(1, "0x100"), singletonList(new XmlPartSub("b.bin")))));
        assertEquals(singletonList(15), listed.getValidPartIds());
        assertTrue(listed.isValidFilePart(15, 0x100, "new.dat"));
        assertFalse(listed.isValidFilePartFileName(16, "b.bin"));
    }

    @Test
    public void updateReadsFirmwareAndRefusesAPartTooLarge() throws Exception {
        UpdatePartConfig config = new UpdatePartConfig(app.getAssets().open("OTA.xml"));
        // Part 1 sits exactly at its 0x40000 limit and part 2 is 16 bytes; build reads the version
        // and module from the file header.
        Update update = new Update.Builder().partConfig(config)
                .addFirmware(firmware("2.0.1", "M7", 1, "firmware.bin", 0x40000, 2, "tones.res", 16)).build();
        assertEquals("2.0.1", update.getFileVersion());
        assertEquals("M7", update.getModuleNum());
        try {
            // 0x10001 bytes is one past part 2's 0x10000 maximum, so build must throw
            // IllegalArgumentException.
            new Update.Builder().partConfig(config).addFirmware(firmware("2.0.2", "M7", 2, "tones.res", 0x10001)).build();
            fail("a part larger than its partition was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The manager of a linked Actions BLE headset whose OTA updater runs version 1.0 of module M1,
     * its callback recording into events.
     */
    private LPAVSOTAManager linkedOta() throws Exception {
        // Location permission, an enabled GPS provider and an enabled adapter are set up before
        // the scan.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        final LPAVSOTAManager ota = otaManager();
        headset = new Headset("00:11:22:AA:BB:D0", 0, 2);
        headset.ota = device;
        headset.connectToPhone(app);
        // The test polls until a scan hears the headset and then until it is linked; 3 more
        // seconds pass before the callback is installed.
        TestSupport.await("a scan that hears the headset", headset::advertise);
        TestSupport.await("the link", headset::connected);
        TestSupport.advance(3000);
        ota.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAManagerCanUpgradeNotify() {
            }

            public void lpavsOTAUpgrading(int percent, float progress) {
                // The second argument is recorded; the upgrade test expects it to be the fraction
                // of all part bytes sent.
                events.add("progress " + progress);
                if (stopAtProgress) {
                    // Stopping from inside the callback leaves the first report as the only one.
                    ota.stop();
                }
            }

            public void lpavsOTAUpgradeSuccess() {
                events.add("success");
            }

            public void lpavsOTAUpgradeFailedError(int errorCode) {
                events.add("failed " + errorCode);
            }
        });
        return ota;
    }

    @Test
    public void upgradesTheHeadsetWithANewerFirmwareOfItsModule() throws Exception {
        LPAVSOTAManager ota = linkedOta();
        // 1.1 of M1 is newer than the device's 1.0, with parts of 1000 and 200 bytes.
        ota.setFirmwarePath(firmware("1.1", "M1", 1, "firmware.bin", 1000, 2, "tones.res", 200));
        ota.start();
        TestSupport.await("the upgrade", () -> events.contains("success"));
        // 1000 bytes in 8 chunks of at most 128, 200 in 2
        assertEquals(11, events.size());
        // The fraction counts all 1200 bytes: the first chunk gives 128/1200 and the tenth gives
        // 1.0.
        assertEquals("progress " + 128 / 1200f, events.get(0));
        assertEquals("progress 1.0", events.get(9));
        // Each part holds exactly the bytes data produced for it, and the device rebooted
        // afterwards.
        assertArrayEquals(data(1, 1000), device.parts.get(1));
        assertArrayEquals(data(2, 200), device.parts.get(2));
        assertTrue(device.rebooted);
    }

    @Test
    public void refusesTheHeadsetsOwnVersionAndRelinks() throws Exception {
        LPAVSOTAManager ota = linkedOta();
        // A firmware at the device's own version 1.0 is refused with code 2, and nothing is
        // written.
        ota.setFirmwarePath(firmware("1.0", "M1", 1, "firmware.bin", 1000));
        ota.start();
        TestSupport.await("the refusal", () -> !events.isEmpty());
        // the BLE link, the OTA link, then the BLE link again
        TestSupport.await("the link again", () -> headset.connections().size() == 3 && headset.connected());
        TestSupport.idle();
        assertEquals(singletonList("failed 2"), events);
        assertTrue(device.parts.isEmpty());
    }

    @Test
    public void refusesFirmwareOfAnotherModule() throws Exception {
        LPAVSOTAManager ota = linkedOta();
        // Module M2 differs from the device's M1, giving the same refusal.
        ota.setFirmwarePath(firmware("1.1", "M2", 1, "firmware.bin", 1000));
        ota.start();
        TestSupport.await("the refusal", () -> !events.isEmpty());
        TestSupport.idle();
        assertEquals(singletonList("failed 2"), events);
        assertTrue(device.parts.isEmpty());
    }

    @Test
    public void anUnreadableVersionOrFirmwareFailsTheUpgrade() throws Exception {
        LPAVSOTAManager ota = linkedOta();
        // After the link, the OTA side is replaced with one whose version is null, so start fails
        // on the version read; a direct startUpgrade with no firmware path set also fails with
        // code 2.
        headset.ota = new ActionsOtaDevice(null, "M1");
        ota.start();
        TestSupport.await("the failed version read", () -> !events.isEmpty());
        ((ActionOtaManager) ota).startUpgrade();
        assertEquals(Arrays.asList("failed 2", "failed 2"), events);
    }

    @Test
    public void stopSuspendsTheUpgrade() throws Exception {
        LPAVSOTAManager ota = linkedOta();
        ota.setFirmwarePath(firmware("1.1", "M1", 1, "firmware.bin", 1000));
        stopAtProgress = true;
        ota.start();
        TestSupport.await("the first progress", () -> !events.isEmpty());
        // Ten more seconds bring no further event, and no part is stored.
        TestSupport.advance(10000);
        assertEquals(1, events.size());
        assertTrue(device.parts.isEmpty());
    }

    /**
     * A firmware file of the Update stand-in's format; parts are given as id, name, size.
     */
    private String firmware(String version, String module, Object... parts) throws Exception {
        File file = File.createTempFile("firmware", ".ota", app.getCacheDir());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Layout: ASCII LPFW, UTF version and module, a count byte, then for each part an id byte,
        // a UTF name, an int size and that many bytes from data.
        out.writeBytes("LPFW");
        out.writeUTF(version);
        out.writeUTF(module);
        // parts must come in triples; the count is written as a single byte, so more than 255
        // parts would not fit.
        out.writeByte(parts.length / 3);
        for (int i = 0; i < parts.length; i += 3) {
            out.writeByte((Integer) parts[i]);
            out.writeUTF((String) parts[i + 1]);
            out.writeInt((Integer) parts[i + 2]);
            out.write(data((Integer) parts[i], (Integer) parts[i + 2]));
        }
        out.close();
        return file.getPath();
    }

    private static byte[] data(int id, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i of part id is (i × 7 + id) truncated; for id 1 this gives 1, 8, 15, and it
            // repeats every 256 bytes.
            data[i] = (byte) (i * 7 + id);
        }
        return data;
    }
}

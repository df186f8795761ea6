/*
 * Holds the UUID tables that BleManager matches against when loading GATT services, and the
 * descriptor UUID it writes to enable notifications. The getters return the arrays themselves, so
 * all callers share one instance.
 */
package com.zentalia.lpvr.blelib.ble;

import java.util.UUID;

public class BleUuids {
    private static int timeout = 10000;
    public static boolean debug = true;
    public static final byte[] header = {84, 82, 0, 0x01};

    public static String notifyDescriptorUuidString = "00002902-0000-1000-8000-00805f9b34fb";
    public static String configDescriptorUuidString = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Order matters: loadServices sets actions, bes or sbc from a match at index 0, 1 or 2. A
     * match at index 3 only marks the service as known.
     */
    private static UUID[] serviceUuids = {
            UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"),// actions
            UUID.fromString("65786365-6C70-6F69-6E74-2E636F820000"),// bes
            UUID.fromString("826f632e-746e-696f-706c-65637865ffc0"),// sbc
            UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")
    };

    public static UUID notifyDescriptorUuid = UUID.fromString(notifyDescriptorUuidString);
    public static String fixedUuidString = "d44bc439-abfd-45a2-b575-925416129601";

    public static UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public static UUID[] getCharacteristicUuids() {
        return characteristicUuids;
    }

    /**
     * Any characteristic equal to one of these, compared case-insensitively, becomes the write
     * target in whichever known service it appears; order has no effect.
     */
    private static UUID[] characteristicUuids = {
            UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("65786365-6C70-6F69-6E74-2E636F820002"),
            UUID.fromString("826f632e-746e-696f-706c-65637865ffc1"),
            UUID.fromString("2BEEA05B-1879-4BB4-8A2F-72641F82420B")
    };


    public static UUID getNotifyDescriptorUuid() {
        return notifyDescriptorUuid;
    }
}

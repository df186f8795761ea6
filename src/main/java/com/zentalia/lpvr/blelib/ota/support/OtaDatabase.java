package com.zentalia.lpvr.blelib.ota.support;

import android.content.Context;

import com.zentalia.lpvr.lpvrbean.OtaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * The stored OTA check results, by project, and where their firmware files are kept.
 */
public class OtaDatabase {
    private static OtaDatabase instance;

    private OtaDatabase(Context context) {
    }

    public static synchronized OtaDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new OtaDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public HashMap<String, OtaEntity> loadEntities() {
        return new HashMap<>();
    }

    public void saveEntity(OtaEntity entity) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void saveProject(String project) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void saveEntities(List<OtaEntity> entities) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public String getFirmwarePath(String project, String url) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }
}

/*
 * A singleton SQLite helper over ota.db, built on the application context so one instance serves
 * the whole process. Each check result is stored as Gson JSON in a table keyed by project, so
 * saving a result for a known project replaces its old row, and loading rebuilds a map from
 * project to entity. A second table keeps project names, also one row per name. Firmware paths are
 * worked out from the project and the download url and are not stored.
 */
package com.zentalia.lpvr.blelib.ota.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.gson.Gson;
import com.zentalia.lpvr.lpvrbean.OtaEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The stored OTA check results, by project, and where their firmware files are kept.
 */
public class OtaDatabase extends SQLiteOpenHelper {
    private static OtaDatabase instance;

    private final Context context;
    private final Gson gson = new Gson();

    private OtaDatabase(Context context) {
        super(context, "ota.db", null, 1);
        this.context = context;
    }

    public static synchronized OtaDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity that asks first, and the helper keeps
            // it for building file paths.
            instance = new OtaDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created only when the database file is first made, at the version 1
        // passed to the super constructor.
        db.execSQL("CREATE TABLE entity (project TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE project (name TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public HashMap<String, OtaEntity> loadEntities() {
        HashMap<String, OtaEntity> entities = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT project, json FROM entity", null);
        try {
            while (cursor.moveToNext()) {
                // Project is the primary key, so each project appears in only one row and the map
                // holds one entity per project.
                entities.put(cursor.getString(0), gson.fromJson(cursor.getString(1), OtaEntity.class));
            }
        } finally {
            cursor.close();
        }
        return entities;
    }

    public void saveEntity(OtaEntity entity) {
        ContentValues values = new ContentValues();
        values.put("project", entity.getProject());
        values.put("json", gson.toJson(entity));
        // CONFLICT_REPLACE deletes any row with the same project and inserts the new one, so one
        // call covers both insert and update.
        getWritableDatabase().insertWithOnConflict("entity", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveProject(String project) {
        ContentValues values = new ContentValues();
        values.put("name", project);
        getWritableDatabase().insertWithOnConflict("project", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveEntities(List<OtaEntity> entities) {
        SQLiteDatabase db = getWritableDatabase();
        // All the saves commit together: if one throws, endTransaction without
        // setTransactionSuccessful rolls back every row. saveEntity's own getWritableDatabase call
        // returns this same connection, so its inserts join the transaction.
        db.beginTransaction();
        try {
            for (OtaEntity entity : entities) {
                saveEntity(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The downloaded firmware of that url is kept as files/ota/&lt;project&gt;/&lt;its file name&gt;.
     */
    public String getFirmwarePath(String project, String url) {
        File folder = new File(context.getFilesDir(), "ota" + File.separator + project);
        return new File(folder, Uri.parse(url).getLastPathSegment()).getPath();
    }
}

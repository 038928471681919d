/*
 * Creates the SQLite schema the first time the database is opened: four tables, plus three delete
 * triggers that keep the link table and the category ids consistent. Recordings and tags carry
 * cloud id, modified and sync status columns, whose defaults come from SyncStatus and
 * SaveLocallyState values. Categories carry a nullable cloud id. A single lock object is handed
 * out through getLock for callers to synchronise on.
 */
package com.ls.iris.apps.recorder.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ls.iris.apps.recorder.sync.SaveLocallyState;
import com.ls.iris.apps.recorder.sync.SyncStatus;

/**
 * The record library database: categories, recordings, tags and the links between recordings and
 * tags.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "record_library.db";
    /**
     * onUpgrade runs only when this value exceeds the version stored on the device.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * One monitor for every database call in the process.
     */
    private static final Object lock = new Object();

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The helper itself never synchronises on the lock, so only callers that take it are
     * serialised.
     */
    static Object getLock() {
        return lock;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // category_cloud_id is NULL until sync assigns one, and CategorySyncHelper treats such
        // rows as new.
        db.execSQL("CREATE TABLE categories ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "category_name TEXT NOT NULL,"
                + "category_color INTEGER NOT NULL DEFAULT 0,"
                + "category_cloud_id TEXT)");
        // _data and recording_category_id are nullable. A NULL category means uncategorised, which
        // the categories_deleted trigger relies on.
        db.execSQL("CREATE TABLE recordings ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_data TEXT,"
                + "_size INTEGER,"
                + "_display_name TEXT,"
                + "mime_type TEXT,"
                + "recording_checksum TEXT,"
                + "recording_title TEXT,"
                + "recording_duration INTEGER NOT NULL DEFAULT 0,"
                + "recording_date_added INTEGER,"
                + "recording_category_id INTEGER,"
                + "recording_starred INTEGER NOT NULL DEFAULT 0,"
                + "recording_save_locally_state INTEGER NOT NULL DEFAULT " + SaveLocallyState.NONE.value + ","
                + "recording_cloud_id TEXT,"
                + "recording_cloud_modified INTEGER NOT NULL DEFAULT 0,"
                + "recording_cloud_sync_status INTEGER NOT NULL DEFAULT " + SyncStatus.NOT_SYNCED.value + ")");
        db.execSQL("CREATE TABLE tags ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "tag_label TEXT,"
                + "tag_position INTEGER NOT NULL DEFAULT 0,"
                + "tag_cloud_id TEXT,"
                + "tag_cloud_modified INTEGER NOT NULL DEFAULT 0,"
                + "tag_cloud_sync_status INTEGER NOT NULL DEFAULT " + SyncStatus.NOT_SYNCED.value + ")");
        // The link table has no foreign keys and no unique constraint, so the same pair can be
        // stored twice. Links are removed only by the triggers below.
        db.execSQL("CREATE TABLE recordings_tags ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "recording_id INTEGER NOT NULL,"
                + "tag_id INTEGER NOT NULL)");

        // A deleted category leaves its recordings uncategorised; a deleted recording or tag
        // takes its links with it.
        db.execSQL("CREATE TRIGGER categories_deleted AFTER DELETE ON categories BEGIN "
                + "UPDATE recordings SET recording_category_id=NULL WHERE recording_category_id=old._id; END");
        db.execSQL("CREATE TRIGGER recordings_deleted AFTER DELETE ON recordings BEGIN "
                + "DELETE FROM recordings_tags WHERE recording_id=old._id; END");
        db.execSQL("CREATE TRIGGER tags_deleted AFTER DELETE ON tags BEGIN "
                + "DELETE FROM recordings_tags WHERE tag_id=old._id; END");
    }

    /**
     * Raising DATABASE_VERSION without adding steps here leaves existing databases with their
     * current tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

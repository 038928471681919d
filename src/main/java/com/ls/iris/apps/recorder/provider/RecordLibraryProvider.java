/*
 * Serves categories, recordings, tags and recording-tag links from a SQLite database through the
 * Android content provider API. A static UriMatcher turns each request URI into an integer code.
 * That code is mapped to a table or join by buildSelection for writes and type lookups, and by
 * buildSelectionForMatch for queries. Every database call runs under DatabaseHelper.getLock().
 * When sync is ready, writes that do not come from the sync adapter request a sync, and deletes
 * first record the cloud ids of the rows they remove in SyncSettings. Outside a batch, each write
 * notifies observers of its URI and calls BackupManager.dataChanged; applyBatch runs all
 * operations in one transaction and notifies once per distinct URI at the end.
 */
package com.ls.iris.apps.recorder.provider;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.utils.SelectionBuilder;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.DbUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Match codes group by table: 1xx categories, 2xx recordings, 3xx tags. The codes 204, 205, 206
 * and 302 are join or grouped views that only query handles. onCreate must have set databaseHelper
 * and backupManager before any other method runs.
 */
public final class RecordLibraryProvider extends ContentProvider {

    private static final String TAG = Logger.tagFor(RecordLibraryProvider.class);

    /**
     * Built once when the class loads and shared by every instance. UriMatcher matches only the
     * authority and path, so a caller_is_syncadapter query parameter never changes the code.
     */
    private static UriMatcher uriMatcher;
    static {
        uriMatcher = buildUriMatcher();
    }

    // Local DatabaseHelper instance
    private DatabaseHelper databaseHelper;

    // Local instance of BackupManager
    private BackupManager backupManager;

    // Provides information about matching Uri to its' id
    private static UriMatcher buildUriMatcher() {
        // The root code is NO_MATCH, so any URI not added below matches as UriMatcher.NO_MATCH
        // (-1).
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "categories", 100);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "categories/*", 101);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings", 200);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings/with_categories", 204);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings/count_in_categories", 205);
        // "recordings/5/with_categories" gives 206, "recordings/5/tags" gives 207 and
        // "recordings/5" gives 201; all three share the same wildcard node for the id.
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings/*/with_categories", 206);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings/*/tags", 207);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "recordings/*", 201);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "tags", 300);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "tags/with_recordings", 302);
        matcher.addURI("com.ls.iris.apps.recorder.provider", "tags/*", 301);
        return matcher;
    }

    // Builds a SelectionBuilder according to given uri (see uriMatcher)
    private static SelectionBuilder buildSelection(Uri uri) {
        // Used by delete, update and getType. It covers only plain tables, so the join and grouped
        // codes (204, 205, 206, 302) throw UnsupportedOperationException here before any database
        // work.
        final SelectionBuilder builder = new SelectionBuilder();

        final int uriId = uriMatcher.match(uri);
        switch (uriId) {
            case 100:
                return builder.table("categories");

            case 101:
                // For "categories/7" the second path segment "7" is bound as a selection argument,
                // not concatenated into the SQL.
                final String categoryId = CategoriesContract.getCategoryId(uri);
                return builder
                        .table("categories")
                        .where(BaseColumns._ID + "=?", new String[]{categoryId});

            case 200:
                return builder.table("recordings");

            case 201:
                final String recordingId = Recordings.getRecordingId(uri);
                return builder
                    .table("recordings")
                    .where(BaseColumns._ID + "=?", new String[]{recordingId});

            // Code 207 targets the link table itself, so a delete on "recordings/5/tags" removes
            // the tag links of recording 5 but leaves the tag rows in place.
            case 207:
                final String tagRecordingId = Recordings.getRecordingId(uri);
                return builder
                        .table("recordings_tags")
                        .where("recording_id=?", new String[]{tagRecordingId});

            case 300:
                return builder.table("tags");

            case 301:
                final String tagId = Tags.getTagId(uri);
                return builder.table("tags")
                    .where(BaseColumns._ID + "=?", new String[]{tagId});

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Query-side mapping that takes the code query already matched, so the URI is not matched
     * twice. It adds the join views that buildSelection rejects.
     */
    private static SelectionBuilder buildSelectionForMatch(Uri uri, int uriId) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (uriId) {
            case 100:
                return builder.table("categories");

            case 101:
                final String categoryId = CategoriesContract.getCategoryId(uri);
                return builder
                        .table("categories")
                        .where(BaseColumns._ID + "=?", new String[]{categoryId});

            case 200:
                return builder.table("recordings");

            case 201:
                final String recordingId = Recordings.getRecordingId(uri);
                return builder
                        .table("recordings")
                        .where(BaseColumns._ID + "=?", new String[]{recordingId});

            case 204:
                // LEFT OUTER JOIN keeps recordings that have no category; their category columns
                // come back as null.
                final String tables = "recordings LEFT OUTER JOIN categories ON "
                        + "recordings.recording_category_id=categories._id";
                // Both joined tables have an _id column, so _id and recording_category_id are
                // mapped to the recordings table.
                return builder
                        .table(tables)
                        .mapTable(BaseColumns._ID, "recordings")
                        .mapTable("recording_category_id", "recordings");

            case 206:
                final String id = Recordings.getRecordingId(uri);
                final String tablesWithId = "recordings LEFT OUTER JOIN categories ON "
                        + "recordings.recording_category_id=categories._id";
                // Same join as code 204, limited to one recording. The where clause qualifies the
                // column as recordings._id because a bare _id would be ambiguous in the join.
                return builder.table(tablesWithId)
                        .mapTable(BaseColumns._ID, "recordings")
                        .mapTable("recording_category_id", "recordings")
                        .where("recordings._id=?", new String[]{id});

            case 207:
                final String tagRecordingId = Recordings.getRecordingId(uri);
                final String tagTables = "recordings_tags LEFT OUTER JOIN tags ON "
                        + "recordings_tags.tag_id=tags._id";
                // Returns the tag rows linked to one recording. _id is mapped to tags, so each
                // row's _id is a tag id and not a link id.
                return builder
                        .table(tagTables)
                        .mapTable(BaseColumns._ID, "tags")
                        .where("recordings_tags.recording_id=?", new String[]{tagRecordingId});

            case 205:
                // Plain recordings table; query adds a GROUP BY on recording_category_id for this
                // code.
                return builder.table("recordings");

            case 302:
                // The inner join keeps only recordings that have at least one link, giving one row
                // per link. The nested left join keeps a link whose tag is missing, with null tag
                // columns.
                final String tagWithRecordingsTables = "recordings INNER JOIN " +
                        "(recordings_tags LEFT OUTER JOIN tags ON " +
                        "recordings_tags.tag_id=tags._id) " +
                        "ON recordings._id = recording_id";
                return builder.table(tagWithRecordingsTables);

            case 300:
                return builder.table("tags");

            case 301:
                return builder.table("tags")
                    .where(BaseColumns._ID + "=?", new String[]{Tags.getTagId(uri)});

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Called after an update: it sets the given status column to NEEDS_UPDATE on selected rows
     * whose status is SYNCED, and rows in any other state keep theirs. The condition is added to
     * the caller's builder, so the builder is changed in place and still holds the URI and caller
     * conditions.
     */
    private static void markSyncStatus(SQLiteDatabase db, String key, SelectionBuilder sb) {
        ContentValues values = new ContentValues(1);
        values.put(key, SyncStatus.NEEDS_UPDATE.value);
        sb.where(key + "=" + SyncStatus.SYNCED.value, (String[])null);
        sb.update(db, values);
    }

    private static void collectTagCloudIds(SQLiteDatabase db, Set<String> cloudIds, Uri uri) {
        Cursor cursor;
        // Only the query runs under the lock; the cursor is read afterwards.
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "tags",
                    new String[]{"tag_cloud_id"},
                    BaseColumns._ID + "=?",
                    new String[]{Tags.getTagId(uri)},
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                // On an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // body never runs and nothing is added.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A null cloud id can enter the set; delete skips nulls when it records
                    // deletions. The set also collapses duplicates.
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs the caller's selection unchanged against tags; a null selection matches every row of
     * the table.
     */
    private static void collectTagCloudIdsWhere(SQLiteDatabase db, Set<String> cloudIds,
                                                String where, String[] whereArgs) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "tags",
                    new String[]{"tag_cloud_id"},
                    where, whereArgs,
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static void collectRecordingCloudIds(SQLiteDatabase db, Set<String> cloudIds, Uri uri) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "recordings",
                    new String[]{"recording_cloud_id"},
                    BaseColumns._ID + "=?",
                    new String[]{Recordings.getRecordingId(uri)},
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Two-step lookup: it reads tag_id from the link rows the selection picks, then reads
     * tag_cloud_id for those tags.
     */
    private static void collectTagCloudIdsForRecordingsWhere(SQLiteDatabase db, Set<String> cloudIds, String where, String[] whereArgs) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "recordings_tags",
                    new String[]{"tag_id"},
                    where, whereArgs,
                    null,
                    null,
                    null
            );
        }
        // A set, so a tag linked several times is looked up once.
        final Set<String> tagIds = new HashSet<String>();
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tagIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        // Skips the second query when no link rows matched, for example when a recording has no
        // tags.
        if (!tagIds.isEmpty()) {
            synchronized (DatabaseHelper.getLock()) {
                cursor = db.query(
                        "tags",
                        new String[]{"tag_cloud_id"},
                        SqlUtils.buildInClause(DbUtils.checkNotNull(BaseColumns._ID), tagIds),
                        null,
                        null,
                        null,
                        null
                );
            }
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        cloudIds.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Runs the caller's selection unchanged against recordings; a null selection reads every
     * recording's cloud id.
     */
    private static void collectRecordingCloudIdsWhere(SQLiteDatabase db, Set<String> cloudIds,
                                                     String where, String[] whereArgs) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "recordings",
                    new String[]{"recording_cloud_id"},
                    where, whereArgs,
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Reads the cloud id of the single category whose _id comes from the URI.
     */
    private static void collectCategoryCloudIds(SQLiteDatabase db, Set<String> cloudIds, Uri uri) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "categories",
                    new String[]{"category_cloud_id"},
                    BaseColumns._ID + "=?",
                    new String[]{CategoriesContract.getCategoryId(uri)},
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs the caller's selection unchanged against categories; a null selection reads every
     * category's cloud id.
     */
    private static void collectCategoryCloudIdsWhere(SQLiteDatabase db, Set<String> cloudIds,
                               String where, String[] whereArgs) {
        Cursor cursor;
        synchronized (DatabaseHelper.getLock()) {
            cursor = db.query(
                    "categories",
                    new String[]{"category_cloud_id"},
                    where, whereArgs,
                    null,
                    null,
                    null
            );
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    cloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The whole batch holds the lock. The insert, update and delete calls made by each
        // operation enter the same monitor again from this thread, which Java allows because
        // monitors are reentrant.
        synchronized (DatabaseHelper.getLock()) {
            try {
                // While the transaction is open, db.inTransaction() is true inside insert, update
                // and delete, so they skip their own notifications and backup calls and leave them
                // to this method.
                db.beginTransaction();
                final int numOperations = operations.size();
                final ContentProviderResult[] results = new ContentProviderResult[numOperations];
                // A set, so three inserts into "recordings" cause one notification for that URI.
                final Set<Uri> contentToNotify = new HashSet<Uri>(results.length);
                for (int i = 0; i < numOperations; i++) {
                    final ContentProviderOperation operation = operations.get(i);
                    // The results array and index let an operation refer back to results of
                    // earlier operations in the same batch.
                    final ContentProviderResult result = operation.apply(this, results, i);
                    contentToNotify.add(operation.getUri());
                    results[i] = result;
                }
                // If any operation throws, this line is never reached: endTransaction rolls
                // everything back and no notification or backup call is made.
                db.setTransactionSuccessful();
                // Notify about changes
                final ContentResolver resolver = getContext().getContentResolver();
                for (Uri uri : contentToNotify) {
                    // Batch notifications never ask for a network sync; any sync was already
                    // requested by the individual operations.
                    resolver.notifyChange(uri, null, false);
                }
                backupManager.dataChanged();
                return results;
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("Database is null");
        }
        // The selection combines the URI's own condition, such as an _id, with the caller's
        // selection and arguments.
        final SelectionBuilder builder = buildSelection(uri).where(selection, selectionArgs);
        final Context context = getContext();
        final ContentResolver resolver = context.getContentResolver();
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        final boolean callerIsSyncAdapter = SyncAdapterUris.isSyncAdapterUri(uri);
        // Changes that arrive through the sync adapter are not sent back to the network, and
        // nothing syncs until SyncSettings reports sync ready.
        final boolean syncToNetwork = syncSettings.isSyncReady() && !callerIsSyncAdapter;
        Set<String> tagCloudIds = new HashSet<String>();
        Set<String> categoryCloudIds = new HashSet<String>();
        Set<String> recordingCloudIds = new HashSet<String>();
        final int uriId = uriMatcher.match(uri);
        // Cloud ids must be read before the delete, because the rows are gone afterwards. The
        // list Where variants use only the caller's selection, while item uris and a recording's
        // tag links take the id from the uri.
        if (syncToNetwork) {
            switch (uriId) {
                case 100:
                    collectCategoryCloudIdsWhere(db, categoryCloudIds, selection, selectionArgs);
                    break;
                case 101:
                    collectCategoryCloudIds(db, categoryCloudIds, uri);
                    break;
                case 200:
                    collectRecordingCloudIdsWhere(db, recordingCloudIds, selection, selectionArgs);
                    break;
                case 201:
                    collectRecordingCloudIds(db, recordingCloudIds, uri);
                    break;
                case 300:
                    collectTagCloudIdsWhere(db, tagCloudIds, selection, selectionArgs);
                    break;
                case 301:
                    collectTagCloudIds(db, tagCloudIds, uri);
                    break;
                case 207:
                    // Link deletion uses the builder's full selection (recording id from the URI
                    // plus the caller's) so exactly the links about to be deleted are resolved to
                    // tag cloud ids.
                    collectTagCloudIdsForRecordingsWhere(db, tagCloudIds, builder.getSelection(), builder.getSelectionArgs());
                    break;
            }
        }
        int rowsDeleted;
        synchronized (DatabaseHelper.getLock()) {
            // Runs after the cloud ids were read, under the same lock as the reads.
            rowsDeleted = builder.delete(db);
        }
        switch (uriId) {
            case 100:
            case 101:
                boolean categorySyncNeeded = false;
                // Nothing is recorded or requested when no deleted row had a cloud id, or when
                // sync is not wanted.
                if (syncToNetwork && !categoryCloudIds.isEmpty()) {
                    for (String cloudId : categoryCloudIds) {
                        // Rows without a cloud id are not recorded as deleted.
                        if (cloudId != null) {
                            syncSettings.addDeletedCategory(cloudId);
                        }
                    }
                    // The notification asks for a network sync only when requestSyncWithFlags
                    // returns false. If it returns true, the change is notified with syncToNetwork
                    // false.
                    categorySyncNeeded = !SyncUtils.requestSyncWithFlags(context, 1);
                }
                // Inside applyBatch the batch sends this notification itself after the commit.
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, categorySyncNeeded);
                }
                break;
            case 201:
            case 200:
                boolean recordingSyncNeeded = false;
                if (syncToNetwork && !recordingCloudIds.isEmpty()) {
                    for (String cloudId : recordingCloudIds) {
                        if (cloudId != null) {
                            syncSettings.addDeletedRecording(cloudId);
                        }
                    }
                    recordingSyncNeeded = !SyncUtils.requestSyncWithFlags(context, 16);
                }
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, recordingSyncNeeded);
                }
                break;
            case 300:
            case 301:
            case 207:
                boolean tagSyncNeeded = false;
                if (syncToNetwork && !tagCloudIds.isEmpty()) {
                    for (String cloudId : tagCloudIds) {
                        if (cloudId != null) {
                            syncSettings.addDeletedTag(cloudId);
                        }
                    }
                    // Deleting tag links (207) counts as a tag deletion too. Tag syncs are
                    // requested after a 5000 ms delay, with flag 256.
                    tagSyncNeeded = !SyncUtils.requestSyncAfterDelayWithFlags(context, 5000L, 256);
                }
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, tagSyncNeeded);
                }
                break;
            default:
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, false);
                }
                break;
        }
        // Backup is signalled once per delete outside a batch, whatever the match code.
        if (!db.inTransaction()) {
            backupManager.dataChanged();
        }
        // Counts rows removed from the one table the builder targets.
        return rowsDeleted;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final int uriId = uriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriId) {
            // Lookup audio stream
            case 201:
                if (mimeTypeFilter.startsWith("audio")) {
                    final String recordingId = Recordings.getRecordingId(uri);
                    final SelectionBuilder builder = new SelectionBuilder();
                    builder.table("recordings")
                            .where(BaseColumns._ID + "=?", new String[]{recordingId});
                    final Cursor cursor = builder.query(db, new String[]{"mime_type"}, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                return new String[]{cursor.getString(0)};
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                break;
        }
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public String getType(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final int uriId = uriMatcher.match(uri);
        switch (uriId) {
            // Directory and item types are fixed strings; only a single recording (201) reads its
            // type from the database.
            case 100:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.categories";
            case 101:
                return "vnd.android.cursor.item/vnd.com.ls.iris.provider.categories";
            case 200:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.recordings";
            case 204:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.recordings";
            case 206:
                return "vnd.android.cursor.item/vnd.com.ls.iris.provider.recordings";
            case 201:
                final SQLiteDatabase db = databaseHelper.getWritableDatabase();
                final SelectionBuilder builder = buildSelection(uri);
                Cursor cursor;
                synchronized (DatabaseHelper.getLock()) {
                    cursor = builder.query(db, new String[]{"mime_type"}, null);
                }
                // Type value is stored in database
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            return cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Otherwise use default type
                return "audio/*";
            case 300:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.tags";
            case 301:
                return "vnd.android.cursor.item/vnd.com.ls.iris.provider.tags";
            case 302:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.recordings";
            case 207:
                return "vnd.android.cursor.dir/vnd.com.ls.iris.provider.recordings";
        }
        // Codes not listed, such as 205 or NO_MATCH, end here.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final Context context = getContext();
        if (context == null) {
            throw new RuntimeException("RecordLibraryProvider doesn't have context");
        }
        final ContentResolver resolver = context.getContentResolver();
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final int uriId = uriMatcher.match(uri);
        // The caller_is_syncadapter query parameter on the request URI decides this, not the
        // values.
        final boolean isSyncAdapter = SyncAdapterUris.isSyncAdapterUri(uri);
        final boolean syncToNetwork = SyncSettings.getInstance(context).isSyncReady() && !isSyncAdapter;
        // Only the categories, recordings, recording-tag and tags URIs accept inserts; the rest
        // throw.
        switch (uriId) {
            case 100:
                long rowId;
                synchronized (DatabaseHelper.getLock()) {
                    // insertOrThrow raises an SQLException on a constraint failure instead of
                    // returning -1.
                    rowId = db.insertOrThrow("categories", null, values);
                }
                if (rowId >= 0) {
                    final String categoryId = DbUtils.checkNotNull(Long.toString(rowId));
                    final Uri newCategoryUri = CategoriesContract.categoryUri(categoryId);
                    boolean categorySyncNeeded = false;
                    if (syncToNetwork) {
                        categorySyncNeeded = !SyncUtils.requestSyncWithFlags(context, 1);
                    }
                    // Inside applyBatch the batch notifies and signals backup after the commit.
                    if (!db.inTransaction()) {
                        resolver.notifyChange(uri, null, categorySyncNeeded);
                        backupManager.dataChanged();
                    }
                    return newCategoryUri;
                }
                break;
            case 200:
                long recordingRowId;
                synchronized (DatabaseHelper.getLock()) {
                    recordingRowId = db.insertOrThrow("recordings", null, values);
                }
                if (recordingRowId >= 0) {
                    final String recordingId = DbUtils.checkNotNull(Long.toString(recordingRowId));
                    final Uri newRecordingUri = Recordings.recordingUri(recordingId);
                    boolean recordingSyncNeeded;
                    // The && short-circuits, so no sync is requested when syncToNetwork is false,
                    // and the notification then asks for no network sync.
                    recordingSyncNeeded = syncToNetwork && !SyncUtils.requestSyncWithFlags(context, 4);
                    if (!db.inTransaction()) {
                        resolver.notifyChange(uri, null, recordingSyncNeeded);
                        backupManager.dataChanged();
                    }
                    return newRecordingUri;
                }
                break;
            case 207:
                synchronized (DatabaseHelper.getLock()) {
                    // Link rows go straight into recordings_tags from the supplied values; the
                    // link's own row id is not used.
                    db.insertOrThrow("recordings_tags", null, values);
                }
                boolean tagSyncNeeded = syncToNetwork && !SyncUtils.requestSyncWithFlags(context, 64);
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, tagSyncNeeded);
                    backupManager.dataChanged();
                }
                // Returns the URI of the linked tag from the tag_id in values, so values must
                // carry tag_id.
                return Tags.tagUri(values.getAsString("tag_id"));
            case 300:
                long tagId;
                synchronized (DatabaseHelper.getLock()) {
                    tagId = db.insertOrThrow("tags", null, values);
                }
                if (tagId >= 0) {
                    // New tags request no sync, and their notification never asks for a network
                    // sync.
                    final Uri newTagUri = Tags.tagUri(String.valueOf(tagId));
                    if (!db.inTransaction()) {
                        resolver.notifyChange(uri, null, false);
                        backupManager.dataChanged();
                    }
                    return newTagUri;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only when a table insert returned a negative row id.
        return null;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        if (context == null) {
            throw new RuntimeException("No Context in RecordLibraryProvider");
        }
        databaseHelper = new DatabaseHelper(context);
        backupManager = new BackupManager(context);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final int uriId = uriMatcher.match(uri);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Only a single recording can be opened as a file.
        switch (uriId) {
            case 201:
                final String recordingId = Recordings.getRecordingId(uri);
                final SelectionBuilder builder = new SelectionBuilder();
                builder.table("recordings").where(BaseColumns._ID + "=?", new String[]{recordingId});
                Cursor cursor;
                synchronized (DatabaseHelper.getLock()) {
                    // _data holds the recording's file location as a URI string.
                    cursor = builder.query(db, new String[]{"_data"}, null);
                }
                if (cursor != null) {
                    try {
                        // With no row the code only logs, then falls through to the
                        // RuntimeException below.
                        if (!cursor.moveToFirst()) {
                            Logger.debug(TAG, "Looks like file is missing");
                        } else {
                            final String data = cursor.getString(0);
                            if (data != null) {
                                // The mode is checked only after a path was found, and only "r" is
                                // accepted.
                                if (!mode.equals("r")) {
                                    throw new UnsupportedOperationException("Unsupported open file mode " + mode);
                                }
                                // The stored string must be an absolute, hierarchical file-scheme
                                // URI. URI.create or the File(URI) constructor throws
                                // IllegalArgumentException for anything else.
                                return ParcelFileDescriptor.open(new File(URI.create(data)), ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Reached when no row matched or its _data is null.
                throw new RuntimeException("DATA query returned null");
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final int uriId = uriMatcher.match(uri);
        // Unknown URIs are rejected here, outside the try, so this exception reaches the caller
        // instead of becoming a null cursor.
        if (uriId == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Cursor cursor = null;
        String groupBy = null;
        // With a projection such as {recording_category_id, count(*)}, code 205 yields one row per
        // category with its recording count.
        if (uriId == 205) {
            groupBy = "recording_category_id";
        }
        try {
            final SelectionBuilder builder = buildSelectionForMatch(uri, uriId);
            synchronized (DatabaseHelper.getLock()) {
                // The caller's selection is added to the URI's own condition before the query
                // runs.
                cursor = builder.where(selection, selectionArgs).query(db, projection, groupBy, null, sortOrder, null);
            }
            // Registers the cursor for this URI, so later notifyChange calls on it from the write
            // methods reach the cursor's observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            // Errors are only logged, null is returned
            Logger.debug(TAG, e.toString());
            cursor = null;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final Context context = getContext();
        if (context == null) {
            throw new RuntimeException("RecordLibraryProvider doesn't have context");
        }
        final ContentResolver resolver = context.getContentResolver();
        final SQLiteDatabase db = DbUtils.checkNotNull(databaseHelper.getWritableDatabase());
        // Join and grouped codes throw here, before anything is written.
        final SelectionBuilder builder = buildSelection(uri);
        final boolean isSyncAdapter = SyncAdapterUris.isSyncAdapterUri(uri);
        final boolean syncToNetwork = SyncSettings.getInstance(context).isSyncReady() && !isSyncAdapter;
        final int rowsUpdated;
        synchronized (DatabaseHelper.getLock()) {
            // The caller's values are written first. For recordings and tags, markSyncStatus then
            // runs a second update on the same selection.
            rowsUpdated = builder.where(selection, selectionArgs).update(db, values);
        }
        final int uriId = uriMatcher.match(uri);
        switch (uriId) {
            case 100:
            case 101:
                boolean categorySyncNeeded = false;
                if (syncToNetwork) {
                    // Category updates request a sync but leave no status mark.
                    categorySyncNeeded = !SyncUtils.requestSyncWithFlags(context, 1);
                }
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, categorySyncNeeded);
                }
                break;
            case 201:
            case 200:
            case 206:
                boolean recordingSyncNeeded = false;
                if (syncToNetwork) {
                    // A recording marked SYNCED and edited by the app becomes NEEDS_UPDATE; edits
                    // from the sync adapter leave the status alone because syncToNetwork is false.
                    markSyncStatus(db, "recording_cloud_sync_status", builder);
                    recordingSyncNeeded = !SyncUtils.requestSyncWithFlags(context, 8);
                }
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, recordingSyncNeeded);
                }
                break;
            case 207:
            case 300:
            case 301:
                boolean tagSyncNeeded = false;
                if (syncToNetwork) {
                    markSyncStatus(db, "tag_cloud_sync_status", builder);
                    // Tag and link updates mark tag_cloud_sync_status the same way and request a
                    // sync with flag 128.
                    tagSyncNeeded = !SyncUtils.requestSyncWithFlags(context, 128);
                }
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, tagSyncNeeded);
                }
                break;
            default:
                if (!db.inTransaction()) {
                    resolver.notifyChange(uri, null, false);
                }
                break;
        }
        // Backup is signalled once per update outside a batch.
        if (!db.inTransaction()) {
            backupManager.dataChanged();
        }
        // This count comes from the caller's update only, not from the status update.
        return rowsUpdated;
    }
}

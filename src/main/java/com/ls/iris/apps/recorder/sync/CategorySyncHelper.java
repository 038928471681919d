/*
 * Merges the categories table with the category list in a Drive export file. The base for the
 * merge is the JSON saved after the last successful sync, kept under a key per export file. sync
 * reads the remote list and the base, splits the local rows into those with and without a cloud
 * id, and builds the merged list in three passes: the export file's entries, then local entries
 * the file lacks, then new local rows that get a fresh cloud id. Local changes are written through
 * sync adapter uris as soon as they are decided, and the export file is rewritten only when the
 * merged list differs from what it held. On success the merged JSON becomes the new base, the
 * pending deletions are cleared and other devices are notified; a read or write failure returns
 * false and leaves the base as it was.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.io.ByteStreams;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Syncs the categories of the library with the export file of the sync folder by a three-way
 * merge of the remote list, the local table and the list as of the last successful sync.
 */
final class CategorySyncHelper {

    private static final String TAG = "CategorySyncHelper";

    private final Context context;
    private final Drive drive;
    private final Account account;
    /**
     * Collects the counts of inserts, updates, deletes and exceptions for the caller.
     */
    private final SyncResult syncResult;

    /**
     * A category as the export file holds it.
     */
    private static final class Category {
        /**
         * Two entries are the same category when their cloud ids match.
         */
        final String cloudId;
        final String name;
        final int color;

        Category(String cloudId, String name, int color) {
            this.cloudId = cloudId;
            this.name = name;
            this.color = color;
        }

        /**
         * Compares name and color only, never the cloud id. null counts as different, so an entry
         * missing from the base always counts as changed.
         */
        boolean sameAs(Category other) {
            return other != null && color == other.color && Objects.equals(name, other.name);
        }

        @Override
        public boolean equals(Object o) {
            // Also compares cloudId, so result.equals(remote) notices a changed id, name or color;
            // cloudId must not be null here.
            return o instanceof Category && cloudId.equals(((Category) o).cloudId) && sameAs((Category) o);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cloudId, name, color);
        }
    }

    /**
     * A row of the categories table.
     */
    private static final class LocalCategory {
        /**
         * The row's _id as text, used to build its uri.
         */
        final String id;
        final Category category;

        LocalCategory(String id, Category category) {
            this.id = id;
            this.category = category;
        }
    }

    CategorySyncHelper(Context context, Drive drive, Account account, SyncResult syncResult) {
        this.context = context;
        this.drive = drive;
        this.account = account;
        this.syncResult = syncResult;
    }

    /**
     * Merges, writes the result to both sides and tells the account's other devices what changed.
     */
    boolean sync(File exportFile) {
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        // One preference file holds a snapshot per export file, so each export file keeps its own
        // base.
        final SharedPreferences snapshots = context.getSharedPreferences("CategorySync", Context.MODE_PRIVATE);
        final String snapshotKey = "snapshot." + exportFile.getId();
        final ContentResolver resolver = context.getContentResolver();

        final List<Category> remote;
        final Map<String, Category> base;
        try {
            remote = readCategories(readExport(exportFile.getId()));
            final String snapshot = snapshots.getString(snapshotKey, null);
            // Without a snapshot the base is empty. On a first sync every matched entry therefore
            // counts as changed on both sides and the remote one wins, and no local row is deleted
            // for lacking a remote entry.
            base = toMap(snapshot == null ? new ArrayList<Category>() : readCategories(snapshot));
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Reading the export file failed: " + e);
            return false;
        } catch (JSONException e) {
            syncResult.stats.numParseExceptions++;
            Logger.debug(TAG, "Export file or snapshot unreadable: " + e);
            return false;
        }
        final Map<String, Category> remoteById = toMap(remote);
        // Cloud ids of categories deleted on this device since the last sync; they are left out of
        // the merged list.
        final Set<String> deleted = syncSettings.getDeletedCategories();

        final Map<String, LocalCategory> local = new LinkedHashMap<>();
        final List<LocalCategory> localNew = new ArrayList<>();
        // local is keyed by cloud id in _id order, and localNew holds the rows that have never had
        // a cloud id.
        readLocal(resolver, local, localNew);

        final Map<String, Category> merged = new LinkedHashMap<>();
        final Set<String> deletedIds = new HashSet<>();
        final Set<String> changedIds = new HashSet<>();
        // Set when the merged list gains entries the export file lacked.
        boolean added = false;

        // Categories the export file holds, in its order.
        for (Category remoteCategory : remote) {
            final String cloudId = remoteCategory.cloudId;
            if (merged.containsKey(cloudId)) {
                // A duplicate entry; the rewrite drops it.
                continue;
            }
            // The id is dropped from the rewrite and reported to other devices as deleted.
            if (deleted.contains(cloudId)) {
                deletedIds.add(cloudId);
                continue;
            }
            final LocalCategory localCategory = local.get(cloudId);
            final Category baseCategory = base.get(cloudId);
            if (localCategory == null) {
                // New elsewhere or (not normally) gone here unrecorded: the remote one stays.
                insertLocal(resolver, remoteCategory);
                merged.put(cloudId, remoteCategory);
            } else {
                // Take a base of Work/red, a local Job/red and a remote Work/red: only the local
                // side changed, so Job is kept and sent as an update. If the remote had also
                // changed, the remote entry would win and overwrite the local row.
                final boolean localChanged = !localCategory.category.sameAs(baseCategory);
                final boolean remoteChanged = !remoteCategory.sameAs(baseCategory);
                if (localChanged && !remoteChanged) {
                    merged.put(cloudId, localCategory.category);
                    if (!localCategory.category.sameAs(remoteCategory)) {
                        changedIds.add(cloudId);
                    }
                } else {
                    // This branch covers an unchanged local side and a conflict where both sides
                    // changed. The remote entry wins either way, and the local row is updated only
                    // when it differs.
                    merged.put(cloudId, remoteCategory);
                    if (!localCategory.category.sameAs(remoteCategory)) {
                        updateLocal(resolver, localCategory.id, remoteCategory);
                    }
                }
            }
        }

        // Local categories the export file lacks.
        for (LocalCategory localCategory : local.values()) {
            final String cloudId = localCategory.category.cloudId;
            if (remoteById.containsKey(cloudId)) {
                continue;
            }
            // An entry present in the base but absent from the export file was removed on another
            // device.
            if (base.containsKey(cloudId)) {
                // Deleted elsewhere; its recordings become uncategorised by the database trigger.
                resolver.delete(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.categoryUri(localCategory.id)),
                        null, null);
                syncResult.stats.numDeletes++;
            } else {
                // Has a cloud id that never reached this export file (an earlier write failed).
                merged.put(cloudId, localCategory.category);
                added = true;
            }
        }

        // Local categories without a cloud id are new.
        for (LocalCategory localCategory : localNew) {
            // The new random id is stored on the row before the entry joins the merged list, so
            // the next sync finds the row by it.
            final String cloudId = UUID.randomUUID().toString();
            final ContentValues values = new ContentValues(1);
            values.put("category_cloud_id", cloudId);
            resolver.update(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.categoryUri(localCategory.id)),
                    values, null, null);
            merged.put(cloudId, new Category(cloudId, localCategory.category.name, localCategory.category.color));
            added = true;
        }

        // The order is the export file's entries first, then the kept local entries in _id order,
        // then the new rows in _id order.
        final List<Category> result = new ArrayList<>(merged.values());
        final String json;
        try {
            json = writeCategories(result);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked rather than counted as a failed sync.
            throw new IllegalStateException(e);
        }
        // List equality compares order and each entry's id, name and color. Dropped duplicates or
        // deleted ids, added entries and local edits all cause a rewrite; otherwise no Drive write
        // is made.
        if (!result.equals(remote)) {
            try {
                // An empty File sends no metadata changes, so only the content is replaced.
                drive.files().update(exportFile.getId(), new File(),
                        new ByteArrayContent(SyncHelperBase.EXPORT_MIME_TYPE,
                                json.getBytes(StandardCharsets.UTF_8))).execute();
            } catch (IOException e) {
                syncResult.stats.numIoExceptions++;
                Logger.debug(TAG, "Writing the export file failed: " + e);
                return false;
            }
        }
        // Reached only once the export file holds the merged list, so the new base matches both
        // sides; apply writes it asynchronously.
        snapshots.edit().putString(snapshotKey, json).apply();
        // Removes every id read at the start, including ids the export file no longer held.
        syncSettings.removeDeletedCategories(deleted);

        final ParseNotificationManager notificationManager = ParseNotificationManager.getInstance(context);
        // Each kind of notification is sent only when its set is non-empty or its flag is set.
        // Kept and new entries share one fetch notification that carries no ids.
        if (!deletedIds.isEmpty()) {
            notificationManager.sendNotification(
                    SyncNotifications.createCategoriesDeleteNotification(account.name, deletedIds));
        }
        if (!changedIds.isEmpty()) {
            notificationManager.sendNotification(
                    SyncNotifications.createCategoriesUpdateNotification(account.name, changedIds));
        }
        if (added) {
            notificationManager.sendNotification(SyncNotifications.createCategoriesFetchNotification(account.name));
        }
        return true;
    }

    private String readExport(String fileId) throws IOException {
        // The stream is closed by try-with-resources, and the content is decoded as UTF-8.
        try (InputStream in = drive.files().get(fileId).executeMediaAsInputStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Rows with a cloud id go into byCloudId, the others into withoutCloudId.
     */
    private static void readLocal(ContentResolver resolver, Map<String, LocalCategory> byCloudId,
                                  List<LocalCategory> withoutCloudId) {
        // Sorted by _id so that local entries keep a stable order in the merged list.
        final Cursor cursor = resolver.query(CategoriesContract.categoriesUri,
                new String[]{BaseColumns._ID, "category_name", "category_color", "category_cloud_id"},
                null, null, BaseColumns._ID);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // A NULL category_cloud_id marks a row that sync has not yet seen.
                final String cloudId = cursor.getString(3);
                final LocalCategory category = new LocalCategory(cursor.getString(0),
                        new Category(cloudId, cursor.getString(1), cursor.getInt(2)));
                if (cloudId == null) {
                    withoutCloudId.add(category);
                } else {
                    byCloudId.put(cloudId, category);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void insertLocal(ContentResolver resolver, Category category) {
        final ContentValues values = new ContentValues(3);
        values.put("category_name", category.name);
        values.put("category_color", category.color);
        values.put("category_cloud_id", category.cloudId);
        // Written through the sync adapter uri, like every local write in this class.
        resolver.insert(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.categoriesUri), values);
        syncResult.stats.numInserts++;
    }

    private void updateLocal(ContentResolver resolver, String id, Category category) {
        final ContentValues values = new ContentValues(2);
        values.put("category_name", category.name);
        values.put("category_color", category.color);
        resolver.update(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.categoryUri(id)), values, null, null);
        syncResult.stats.numUpdates++;
    }

    private static Map<String, Category> toMap(List<Category> categories) {
        final Map<String, Category> map = new LinkedHashMap<>();
        for (Category category : categories) {
            // A later duplicate replaces the value of an earlier one but keeps the earlier
            // position, since LinkedHashMap does not reorder on re-insert.
            map.put(category.cloudId, category);
        }
        return map;
    }

    /**
     * Reads {"categories":[{"id","name","color"}]}.
     */
    private static List<Category> readCategories(String json) throws JSONException {
        // A missing key or a wrong type throws JSONException, which sync counts as a parse
        // failure.
        final JSONArray array = new JSONObject(json).getJSONArray("categories");
        final List<Category> categories = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject category = array.getJSONObject(i);
            categories.add(new Category(category.getString("id"), category.getString("name"),
                    category.getInt("color")));
        }
        return categories;
    }

    private static String writeCategories(List<Category> categories) throws JSONException {
        final JSONArray array = new JSONArray();
        for (Category category : categories) {
            array.put(new JSONObject()
                    .put("id", category.cloudId)
                    .put("name", category.name)
                    .put("color", category.color));
        }
        // Writes the same shape that readCategories reads, so the export file and the snapshot
        // share one format.
        return new JSONObject().put("categories", array).toString();
    }
}

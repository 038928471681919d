/*
 * Exercises the recordings content provider through a ContentResolver: inserts, the joined views
 * over categories and tags, MIME types, file opening, batch transactions and the sync bookkeeping
 * kept for local writes. The insert helpers return the id parsed from the URI each insert returns,
 * and that id is fed into the next URI built. single() asserts exactly one row, reads one column
 * as text and always closes the cursor. The last test writes preferences, restarts the process
 * through the NewProcess rule and then checks the flags and deleted-id sets that SyncSettings
 * reports after each kind of write.
 */
package com.ls.iris.apps.recorder.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RecordLibraryProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public NewProcess newProcess = new NewProcess();

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The id is taken from the URI that the insert returns, not from a query.
     */
    private String insertCategory(String name, int color) {
        ContentValues values = new ContentValues();
        values.put("category_name", name);
        values.put("category_color", color);
        return CategoriesContract.getCategoryId(resolver.insert(CategoriesContract.CONTENT_URI, values));
    }

    /**
     * A null categoryId inserts a recording with no category, which the joins must still return.
     */
    private String insertRecording(String title, String data, String categoryId) {
        ContentValues values = new ContentValues();
        values.put("recording_title", title);
        values.put("_data", data);
        values.put("mime_type", "audio/aac");
        values.put("recording_category_id", categoryId);
        return Recordings.getRecordingId(resolver.insert(Recordings.CONTENT_URI, values));
    }

    /**
     * The tag row is created first, then linked by inserting into the recording's tags URI.
     */
    private String insertTag(String recordingId, String label, long position) {
        ContentValues tag = new ContentValues();
        tag.put("tag_label", label);
        tag.put("tag_position", position);
        String tagId = Tags.getTagId(resolver.insert(Tags.CONTENT_URI, tag));
        ContentValues link = new ContentValues();
        link.put("recording_id", recordingId);
        link.put("tag_id", tagId);
        // Inserting the link returns the tag's own URI rather than a URI for the link row.
        assertEquals(Tags.tagUri(tagId), resolver.insert(Recordings.buildTagsUri(recordingId), link));
        return tagId;
    }

    /**
     * Every column is read with getString, so numeric values come back as text, for example "1"
     * for a count.
     */
    private static String single(Cursor cursor, int column) {
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(column);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void storesRecordingsWithCategoriesAndTagsAndServesTheJoins() throws Exception {
        String work = insertCategory("Work", 0xff0000ff);
        String memo = insertRecording("Memo", "file:/memo.aac", work);
        String plain = insertRecording("Plain", "file:/plain.aac", null);
        insertTag(memo, "Start", 1000);
        insertTag(memo, "End", 5000);

        // The item URI from buildRecordingUri serves the category columns joined in; the indices
        // below follow this projection, so colour is 2 and name is 3.
        Cursor joined = resolver.query(Recordings.buildRecordingUri(memo),
                new String[]{"_id", "recording_title", "category_color", "category_name", "recording_cloud_sync_status"},
                null, null, null);
        try {
            joined.moveToFirst();
            assertEquals(Long.parseLong(memo), joined.getLong(0));
            assertEquals("Work", joined.getString(3));
            assertEquals(0xff0000ff, joined.getInt(2));
            // A recording inserted without sync columns starts as NOT_SYNCED.
            assertEquals(SyncStatus.NOT_SYNCED.value, joined.getInt(4));
        } finally {
            joined.close();
        }
        // The join still returns the recording that has no category, as one row whose category
        // name is null.
        assertNull(single(resolver.query(Recordings.buildRecordingUri(plain), new String[]{"category_name"}, null, null, null), 0));

        // Sorting by tag_position puts the 5000 tag last, so moveToLast reads it.
        Cursor tags = resolver.query(Recordings.buildTagsUri(memo), new String[]{"tag_position", "tag_label"}, null, null, "tag_position");
        assertEquals(2, tags.getCount());
        tags.moveToLast();
        assertEquals(5000, tags.getLong(0));
        tags.close();
        // The count_in_categories path accepts the aggregate COUNT(*) in the projection; only memo
        // is in Work, so column 1 reads as "1".
        assertEquals("1", single(resolver.query(Uri.withAppendedPath(Recordings.CONTENT_URI, "count_in_categories"),
                new String[]{"recording_category_id", "COUNT(*)"}, "recording_category_id=?", new String[]{work}, null), 1));
        assertEquals("Memo", single(resolver.query(Uri.withAppendedPath(Recordings.CONTENT_URI, "with_categories"),
                new String[]{"recording_title"}, "_id=?", new String[]{memo}, null), 0));
        // with_recordings has one row per tag linked to a recording, which gives two here for
        // memo's two tags.
        assertEquals(2, resolver.query(Uri.withAppendedPath(Tags.CONTENT_URI, "with_recordings"), null, null, null, null).getCount());

        // An item's type is its own stored mime_type, while the categories directory reports a
        // vnd.android.cursor.dir type.
        assertEquals("audio/aac", resolver.getType(Recordings.recordingUri(memo)));
        assertEquals("vnd.android.cursor.dir/vnd.com.ls.iris.provider.categories", resolver.getType(CategoriesContract.CONTENT_URI));
        assertArrayEquals(new String[]{"audio/aac"}, resolver.getStreamTypes(Recordings.recordingUri(memo), "audio/*"));

        // A deleted category leaves its recordings uncategorised; a deleted recording drops its tag links
        assertEquals(1, resolver.delete(CategoriesContract.categoryUri(work), null, null));
        // The recording row survives the category delete, with its category id set to null.
        assertNull(single(resolver.query(Recordings.recordingUri(memo), new String[]{"recording_category_id"}, null, null, null), 0));
        assertEquals(1, resolver.delete(Recordings.recordingUri(memo), null, null));
        // No links remain, since memo was the only recording with tags.
        assertEquals(0, resolver.query(Uri.withAppendedPath(Tags.CONTENT_URI, "with_recordings"), null, null, null, null).getCount());
    }

    @Test
    public void opensTheRecordingFileReadOnly() throws Exception {
        File file = folder.newFile("take.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // _data holds the file URI, and the provider opens that file.
        String id = insertRecording("Take", file.toURI().toString(), null);
        // The descriptor reports the three bytes written above.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Recordings.recordingUri(id), "r")) {
            assertEquals(3, descriptor.getStatSize());
        }
        // Write mode is refused with UnsupportedOperationException, which is the only exception
        // this block catches.
        try {
            resolver.openFileDescriptor(Recordings.recordingUri(id), "w");
            fail("opened for writing");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void appliesABatchInOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(CategoriesContract.CONTENT_URI).withValue("category_name", "Home").build());
        // category_name is NOT NULL, so the second insert fails and takes the first with it
        operations.add(ContentProviderOperation.newInsert(CategoriesContract.CONTENT_URI).withValue("category_color", 1).build());
        try {
            resolver.applyBatch("com.ls.iris.apps.recorder.provider", operations);
            fail("batch applied");
        } catch (Exception expected) {
        }
        // Zero rows means the first insert, which was valid, was rolled back together with the
        // failing one.
        assertEquals(0, resolver.query(CategoriesContract.CONTENT_URI, null, null, null, null).getCount());

        // With the failing insert removed, the batch is an insert followed by an update without
        // selection, which touches every category row.
        operations.remove(1);
        operations.add(ContentProviderOperation.newUpdate(CategoriesContract.CONTENT_URI).withValue("category_color", 7).build());
        resolver.applyBatch("com.ls.iris.apps.recorder.provider", operations);
        // The update changed only the colour, so exactly one category exists and its name is still
        // Home.
        assertEquals("Home", single(resolver.query(CategoriesContract.CONTENT_URI, new String[]{"category_name"}, null, null, null), 0));
    }

    @Test
    public void localWritesRecordDeletedCloudIdsAndSyncFlagsButSyncAdapterWritesDoNot() {
        Context context = RuntimeEnvironment.getApplication();
        // Sync was set up in an earlier session
        context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("sync.enabled", true)
                .putString(context.getString(R.string.key_preference_sync_accounts), "user@example.com")
                .commit();
        // The preferences are written before the restart so that SyncSettings, read in the new
        // process, starts with sync enabled and an account set.
        newProcess.restart();
        SyncSettings settings = SyncSettings.getInstance(context);

        ContentValues synced = new ContentValues();
        synced.put("recording_cloud_id", "cloud-1");
        synced.put("recording_cloud_sync_status", SyncStatus.SYNCED.value);
        // Writes through asSyncAdapterUri count as coming from the sync adapter; the assertion
        // after the loop shows they set no sync flag.
        String first = Recordings.getRecordingId(resolver.insert(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI), synced));
        synced.put("recording_cloud_id", "cloud-2");
        String second = Recordings.getRecordingId(resolver.insert(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI), synced));
        for (String recording : new String[]{first, second}) {
            ContentValues tag = new ContentValues();
            tag.put("tag_cloud_id", "tag-" + recording);
            ContentValues link = new ContentValues();
            link.put("recording_id", recording);
            link.put("tag_id", Tags.getTagId(resolver.insert(SyncAdapterUris.asSyncAdapterUri(Tags.CONTENT_URI), tag)));
            resolver.insert(SyncAdapterUris.asSyncAdapterUri(Recordings.buildTagsUri(recording)), link);
        }
        assertEquals(0, settings.getSyncFlags());

        ContentValues title = new ContentValues();
        title.put("recording_title", "Renamed");
        // A local edit to a synced recording sets flag 8 and moves the row to NEEDS_UPDATE.
        resolver.update(Recordings.recordingUri(first), title, null, null);
        assertEquals(8, settings.getSyncFlags());
        assertEquals(String.valueOf(SyncStatus.NEEDS_UPDATE.value),
                single(resolver.query(Recordings.recordingUri(first), new String[]{"recording_cloud_sync_status"}, null, null, null), 0));

        // Dropping one recording's tag links queues only its own tags
        resolver.delete(Recordings.buildTagsUri(first), null, null);
        // The queued tag id is the cloud id, tag-<first>, and flag 256 joins 8 to give 264.
        assertEquals(java.util.Collections.singleton("tag-" + first), settings.getDeletedTags());
        assertEquals(8 | 256, settings.getSyncFlags());

        // A delete through the sync-adapter URI queues no cloud id and leaves the flags at 264.
        resolver.delete(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(second)), null, null);
        assertTrue(settings.getDeletedRecordings().isEmpty());
        assertEquals(8 | 256, settings.getSyncFlags());

        // The local delete queues cloud-1 and adds flag 16, giving 8 | 16 | 256 = 280.
        resolver.delete(Recordings.recordingUri(first), null, null);
        assertEquals(java.util.Collections.singleton("cloud-1"), settings.getDeletedRecordings());
        assertEquals(8 | 16 | 256, settings.getSyncFlags());

        ContentValues name = new ContentValues();
        name.put("category_name", "Work");
        // The category is created by the sync adapter, and only the local update after it sets
        // flag 1, giving 281.
        Uri category = resolver.insert(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.CONTENT_URI), name);
        resolver.update(CategoriesContract.categoryUri(CategoriesContract.getCategoryId(category)), name, null, null);
        assertEquals(8 | 16 | 256 | 1, settings.getSyncFlags());
    }
}

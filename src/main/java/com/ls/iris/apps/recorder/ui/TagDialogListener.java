package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.common.util.ChoiceListener;
import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.tags.Tag;

/**
 * Names the tag that was just added with its default label. The stored tag is found among the
 * recording's tags by its position and that label; of several such tags the newest is the one
 * just added.
 */
final class TagDialogListener implements ChoiceListener {

    private static final String TAG = Logger.makeTag(TagDialogListener.class);

    private final Uri tagsUri;
    private final Tag tag;
    private final ContentResolver resolver;
    private final Activity context;

    /**
     * The fragment needs no call: the rename reaches its tag loader through the tags observer.
     */
    TagDialogListener(PlayerFragment fragment, Tag tag, ContentResolver resolver, Activity context) {
        this.tagsUri = Recordings.buildTagsUri(String.valueOf(fragment.audioId));
        this.tag = tag;
        this.resolver = resolver;
        this.context = context;
    }

    /**
     * An empty or unchanged label leaves the tag as it is.
     */
    @Override
    public void onChoiceSelected(String choice) {
        String label = choice == null ? "" : choice.trim();
        String oldLabel = tag.getLabel();
        if (label.isEmpty() || label.equals(oldLabel)) {
            return;
        }

        String tagId = null;
        Cursor cursor = resolver.query(tagsUri, new String[]{BaseColumns._ID},
                "tag_position=? AND tag_label=?", new String[]{String.valueOf(tag.getPosition()), oldLabel},
                "tags." + BaseColumns._ID + " DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    tagId = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (tagId == null) {
            Logger.d(TAG, "The new tag is not stored yet: " + oldLabel);
            return;
        }

        tag.setLabel(label);
        AudioManagementService.renameTag(context, tagId, label);
    }
}

/*
 * Builds the JSON payloads that sync pushes carry, and acts on them when they come back. Each
 * create method wraps a payload in a NotificationRequest on "channel_sync". Every payload holds an
 * action, a sync_item naming recordings, tags or categories, a sync_item_status of fetch, delete
 * or update, and a sync_item_ids array. handleSyncPush is the receiving side. It maps the item
 * type to a provider URI and cloud-id column, then deletes rows, flags them NEEDS_UPDATE, or
 * requests a sync, depending on the status.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.util.DbUtils;
import com.ls.iris.common.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncNotifications {

	/**
	 * Sends an empty id array. For a recordings fetch the receiver ignores the ids and only asks
	 * for a sync with flag 2.
	 */
	static NotificationRequest createRecordingsFetchNotification(String accountName) {
		JSONObject data = buildNotificationWithIds(
				"sync_item_recordings",
				"sync_item_status_needs_fetching",
				DbUtils.nonNull(Collections.<String>emptyList()));
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	/**
	 * The ids are recording cloud ids. On receipt they go to
	 * AudioManagementService.deleteRecordings, not to a provider delete.
	 */
	static NotificationRequest createRecordingsDeleteNotification(String accountName, Collection<String> ids) {
		JSONObject data = buildNotificationWithIds("sync_item_recordings", "sync_item_status_needs_delete", ids);
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	/**
	 * Holds the three keys every payload starts with; handleSyncPush checks sync_item and
	 * sync_item_status before anything else. A JSONException is rethrown unchecked, so the create
	 * methods need no throws clause.
	 */
	private static JSONObject buildBaseNotification(String syncItem, String syncItemStatus) {
		final JSONObject data = new JSONObject();
		try {
			data.put("action", "com.ls.iris.apps.recorder.ACTION_SYNC");
			data.put("sync_item", syncItem);
			data.put("sync_item_status", syncItemStatus);
		} catch (JSONException e) {
			throw new RuntimeException("buildData() failed to build json notification");
		}
		return data;
	}

	/**
	 * Copies the ids into the JSON array in iteration order, and keeps duplicates. An empty
	 * collection still yields an empty array under sync_item_ids, and the receiver needs that key
	 * to be present.
	 */
	private static JSONObject buildNotificationWithIds(String syncItem,
													   String syncItemStatus,
													   Collection<String> ids) {
		final JSONObject data = buildBaseNotification(syncItem, syncItemStatus);
		try {
			final JSONArray cloudIdsArray = new JSONArray();
			for (String id : ids) {
				cloudIdsArray.put(id);
			}
			data.put("sync_item_ids", cloudIdsArray);
		} catch (JSONException e) {
			throw new RuntimeException("buildData() failed to build json notification");
		}
		return data;
	}

	/**
	 * Returns quietly when either routing key is absent, or when the item type or status is
	 * unknown. A missing sync_item_ids makes getJSONArray throw JSONException out to the caller.
	 */
	public static void handleSyncPush(final Context context, final JSONObject data) throws JSONException {
		if (!data.has("sync_item") || !data.has("sync_item_status")) {
			return;
		}
		final String syncItem = data.getString("sync_item");
		final Uri baseUri;
		final String syncCloudIdColumn;
		final String statusColumn;
		// Fixes the provider URI and cloud-id column per item type for the status switch below.
		// Categories get no status column, so no branch can flag category rows.
		switch (syncItem) {
			case "sync_item_recordings":
				baseUri = Recordings.recordingsUri;
				syncCloudIdColumn = "recording_cloud_id";
				statusColumn = "recording_cloud_sync_status";
				break;
			case "sync_item_tags":
				baseUri = Tags.tagsUri;
				syncCloudIdColumn = "tag_cloud_id";
				statusColumn = "tag_cloud_sync_status";
				break;
			case "sync_item_categories":
				baseUri = CategoriesContract.categoriesUri;
				syncCloudIdColumn = "category_cloud_id";
				statusColumn = null;
				break;
			default:
				Logger.warn("SyncPushHandler", "Unhandled sync_item: " + syncItem);
				return;
		}
		// Reads the ids only after the item type is known, so an unhandled type never touches the
		// array.
		final JSONArray jsonCloudIds = data.getJSONArray("sync_item_ids");
		final int idsCount = jsonCloudIds.length();
		final ArrayList<String> cloudIds = new ArrayList<>(idsCount);
		for (int i = 0; i < idsCount; i++) {
			cloudIds.add(jsonCloudIds.getString(i));
		}
		final String syncItemStatus = data.getString("sync_item_status");
		switch (syncItemStatus) {
			// Recordings go through AudioManagementService with their cloud ids. Tags and
			// categories are deleted through the sync-adapter form of their URI, with a cloud-id
			// IN (...) clause built from the list.
			case "sync_item_status_needs_delete":
				if (syncItem.equals("sync_item_recordings")) {
					AudioManagementService.deleteRecordings(context, cloudIds);
                } else {
					final Uri requestUri = SyncAdapterUris.asSyncAdapterUri(baseUri);
					context.getContentResolver().delete(
							requestUri,
							SqlUtils.inClause(syncCloudIdColumn, cloudIds),
							null);
                }
				break;
			case "sync_item_status_needs_fetching":
				// The ids in a tags fetch are recording cloud ids, as built by
				// createUploadedTagsNotification. That is why the recordings table, not the tags
				// table, is updated.
				if (syncItem.equals("sync_item_tags")) {
					// A new version of tags is available in the cloud
					// Mark the recordings as changed
					final ContentValues values = new ContentValues(1);
					values.put("recording_cloud_sync_status", SyncStatus.NEEDS_UPDATE.value);
					context.getContentResolver().update(
							Recordings.recordingsUri,
							values,
							SqlUtils.inClause("recording_cloud_id", cloudIds),
							null);
                } else if (syncItem.equals("sync_item_recordings")) {
					// Recordings and categories fetches ignore the ids and ask for a sync, with
					// flag 2 or 1. Observers of the table are notified, with syncToNetwork true,
					// only when that request returns true.
					if (SyncUtils.requestSyncWithFlags(context, 2)) {
						context.getContentResolver().notifyChange(baseUri, null, true);
					}
                } else if (syncItem.equals("sync_item_categories")) {
					if (SyncUtils.requestSyncWithFlags(context, 1)) {
						context.getContentResolver().notifyChange(baseUri, null, true);
					}
                }
				break;
			case "sync_item_status_needs_update":
				// Categories are picked out by URI here rather than by item name, because they
				// have no status column to mark.
				if (baseUri.equals(CategoriesContract.categoriesUri)) {
					if (!SyncUtils.requestSyncWithFlags(context, 1)) {
						context.getContentResolver().notifyChange(CategoriesContract.categoriesUri, null, true);
					}
                } else {
                    // For recordings and tags, the listed rows are set to NEEDS_UPDATE in their
                    // own status column. On this path statusColumn is non-null for both types.
                    if (statusColumn != null) {
					final ContentValues values = new ContentValues(1);
					values.put(statusColumn, SyncStatus.NEEDS_UPDATE.value);
					context.getContentResolver().update(
							baseUri,
							values,
							SqlUtils.inClause(syncCloudIdColumn, cloudIds),
							null);
					}
				}
				break;
			default:
				Logger.warn("SyncPushHandler", "Unhandled sync_item_status: " + syncItemStatus);
		}
	}

	static NotificationRequest createCategoriesFetchNotification(String accountName) {
		JSONObject data = buildNotificationWithIds(
				"sync_item_categories",
				"sync_item_status_needs_fetching",
				DbUtils.nonNull(Collections.<String>emptyList()));
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	static NotificationRequest createRecordingsUpdateNotification(String accountName, Collection<String> ids) {
		JSONObject data = buildNotificationWithIds("sync_item_recordings", "sync_item_status_needs_update", ids);
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	static NotificationRequest createCategoriesDeleteNotification(String accountName, Collection<String> ids) {
		JSONObject data = buildNotificationWithIds("sync_item_categories", "sync_item_status_needs_delete", ids);
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	static NotificationRequest createCategoriesUpdateNotification(String accountName, Collection<String> ids) {
		JSONObject data = buildNotificationWithIds("sync_item_categories", "sync_item_status_needs_update", ids);
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	/**
	 * Takes tag objects and sends each tag's recording cloud id, not the tag's own id. A recording
	 * with three uploaded tags therefore appears three times in the array.
	 */
	static NotificationRequest createUploadedTagsNotification(String accountName, Collection<TagVO> tagsUploaded) {
		final JSONObject data = buildBaseNotification(
				"sync_item_tags",
				"sync_item_status_needs_fetching");
		try {
			final JSONArray cloudIdsArray = new JSONArray();
			for (TagVO changedTag : tagsUploaded) {
				cloudIdsArray.put(changedTag.recordingCloudId);
			}
			data.put("sync_item_ids", cloudIdsArray);
		} catch (JSONException e) {
			throw new RuntimeException("createUploadedTagsNotification() failed to build json notification");
		}
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	static NotificationRequest createTagsUpdateNotification(String accountName, Collection<String> cloudIds) {
		JSONObject data = buildNotificationWithIds("sync_item_tags", "sync_item_status_needs_update", cloudIds);
		return new NotificationRequest(accountName, "channel_sync", data);
	}

	static NotificationRequest createTagsDeleteNotification(String accountName, Collection<String> cloudIds) {
		JSONObject data = buildNotificationWithIds("sync_item_tags", "sync_item_status_needs_delete", cloudIds);
		return new NotificationRequest(accountName, "channel_sync", data);
	}
}

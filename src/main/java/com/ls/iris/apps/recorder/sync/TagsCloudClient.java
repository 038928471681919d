/*
 * Calls Parse cloud functions that add, update, read and delete tags, and turns the replies into
 * TagVO, TagAddResult or TagsResponse values. Each call logs and returns null on a ParseException.
 * It does the same for a RuntimeException whose cause is an InterruptedException, and rethrows any
 * other RuntimeException. The two read methods share parseTagsResponse. The write methods return
 * null for empty input without making a call, which is the same result a failed call gives.
 */
package com.ls.iris.apps.recorder.sync;

import com.ls.iris.common.util.Logger;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TagsCloudClient {

	/**
	 * Sends the tag maps as given, under the "tags" parameter. A null reply is turned into a
	 * ParseException, so it takes the same logged, null-returning path as a failed call.
	 */
	public static TagsResponse updateTags(ArrayList<Map<String, Object>> tags) {
		if (!tags.isEmpty()) {
			final Map<String, Object> params = new HashMap<>();
			params.put("tags", tags);
			try {
				final Map<String, Object> tagsResponse = ParseCloud.callFunction("update_tags", params);
				if (tagsResponse == null) {
					throw new ParseException(new Exception("Result is null, but no exception was thrown"));
				}
				return new TagsResponse(tagsResponse);
			} catch (ParseException pe) {
				Logger.warn("TagsCloudUtils", "updateTags(): " + pe);
			} catch (RuntimeException re) {
				final Throwable cause = re.getCause();
				if (cause instanceof InterruptedException) {
					Logger.warn("TagsCloudUtils", "updateTags() Interrupted: " + re);
				} else {
					throw re;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the ids into a list under "recording_ids". An empty collection still makes the call,
	 * and parseTagsResponse logs and returns null for a null reply.
	 */
	public static Set<TagVO> getTagsForRecordings(Collection<String> recordingCloudIds) {
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("recording_ids", new ArrayList<>(recordingCloudIds));
		try {
			final Map<String, Object> response = ParseCloud.callFunction("get_tags_for_recordings", parameters);
			return parseTagsResponse(response);
		} catch (ParseException pe) {
			Logger.warn("TagsCloudUtils", "getTagsForRecordings(): " + pe);
			return null;
		} catch (RuntimeException re) {
			final Throwable cause = re.getCause();
			if (cause instanceof InterruptedException) {
				Logger.warn("TagsCloudUtils", "getTagsForRecordings() Interrupted: " + re);
				return null;
			} else {
				throw re;
			}
		}
	}

	/**
	 * All or nothing: if any tag lacks id, recording_cloud_id, data, position or updatedAt, the
	 * whole result is null. A missing type is allowed and stays null. updatedAt is stored as epoch
	 * milliseconds via Date.getTime.
	 */
	public static Set<TagVO> parseTagsResponse(Map<String, ?> response) {
		final Set<TagVO> tags;
		if (response != null) {
			final ArrayList<Map<String, Object>> resultTags = (ArrayList<Map<String, Object>>) response.get("tags");
			tags = new HashSet<>();
			for (Map<String, Object> tagMap : resultTags) {
				final String cloudId = (String) tagMap.get("id");
				final String recordingCloudId = (String) tagMap.get("recording_cloud_id");
				final String data = (String) tagMap.get("data");
				final String type = (String) tagMap.get("type");
				final Integer position = (Integer) tagMap.get("position");
				final Date updatedAt = (Date) tagMap.get("updatedAt");
				if (cloudId == null || recordingCloudId == null || data == null || position == null || updatedAt == null) {
					Logger.warn("TagsCloudUtils", "getTagsFromResponse(): Server returned invalid data: " + resultTags);
					return null;
				}
				tags.add(new TagVO(
						null,
						cloudId,
						recordingCloudId,
						data,
						type,
						position,
						updatedAt.getTime()));
			}
		} else {
			tags = null;
			Logger.warn("TagsCloudUtils", "getTagsFromResponse(): tagsResponse is null");
		}
		return tags;
	}

	/**
	 * Same flow as getTagsForRecordings, but sends tag cloud ids under "tags" and calls get_tags.
	 */
	public static Set<TagVO> getTags(Set<String> cloudIds) {
		final Map<String, Object> params = new HashMap<>();
		params.put("tags", new ArrayList<>(cloudIds));
		try {
			final Map<String, ?> response = ParseCloud.callFunction("get_tags", params);
			return parseTagsResponse(response);
		} catch (ParseException pe) {
			Logger.warn("TagsCloudUtils", "getTags(): " + pe);
			return null;
		} catch (RuntimeException re) {
			final Throwable cause = re.getCause();
			if (cause instanceof InterruptedException) {
				Logger.warn("TagsCloudUtils", "getTags() Interrupted: " + re);
				return null;
			} else {
				throw re;
			}
		}
	}

	/**
	 * Each tag is sent with its localId in the "id" field. A null type is sent as the string
	 * "null". A null localId throws before the try block, so it is not caught here and no request
	 * is sent. The reply must pair every RequestTagId with a CloudTagId, and one incomplete pair
	 * discards the whole result.
	 */
	public static Set<TagAddResult> addTags(Set<TagVO> tags) {
		final Set<TagAddResult> result;
		if (!tags.isEmpty()) {
			final List<Map<String, Object>> tagsList = new ArrayList<>();
			for (TagVO tag : tags) {
				final Map<String, Object> tagMap = new HashMap<>();
				final String localIdString = tag.localId;
				if (localIdString == null) {
					throw new RuntimeException("TagVO localId must not be null");
				}
				tagMap.put("id", localIdString);
				tagMap.put("recording_cloud_id", tag.recordingCloudId);
				tagMap.put("data", tag.data);
				tagMap.put("position", tag.position);
				tagMap.put("type", tag.type != null ? tag.type : "null");
				tagsList.add(tagMap);
			}

			final Map<String, Object> params = new HashMap<>();
			params.put("tags", tagsList);
			try {
				final Map<String, Object> tagsResponse = ParseCloud.callFunction("add_tags", params);
				if (tagsResponse == null) {
					throw new ParseException(new Exception("Result is null, but no exception was thrown"));
				}
				final ArrayList<Map<String, String>> resultTags = (ArrayList<Map<String, String>>) tagsResponse.get("tags");
				result = new HashSet<>();
				for (Map<String, String> map : resultTags) {
					final String localId = map.get("RequestTagId");
					final String cloudId = map.get("CloudTagId");
					if (localId == null || cloudId == null) {
						Logger.warn("TagsCloudUtils", "addTags(): Server returned invalid data: "
								+ tags.toString());
						return null;
					}
					result.add(new TagAddResult(localId, cloudId));
				}
			} catch (ParseException pe) {
				Logger.warn("TagsCloudUtils", "updateTags(): " + pe);
				return null;
			} catch (RuntimeException re) {
				final Throwable cause = re.getCause();
				if (cause instanceof InterruptedException) {
					Logger.warn("TagsCloudUtils", "uploadTags() Interrupted: " + re);
					return null;
				} else {
					throw re;
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Sends the tag cloud ids as a list under "tags" and wraps the raw reply in a TagsResponse. An
	 * empty set returns null without a call.
	 */
	public static TagsResponse deleteTags(Set<String> cloudIds) {
		if (!cloudIds.isEmpty()) {
			final Map<String, Object> params = new HashMap<>();
			params.put("tags", new ArrayList<>(cloudIds));
			try {
				final Map<String, Object> response = ParseCloud.callFunction("delete_tags", params);
				if (response == null) {
					throw new ParseException(new Exception("Result is null, but no exception was thrown"));
				}
				return new TagsResponse(response);
			} catch (ParseException apiException) {
				Logger.warn("TagsCloudUtils", "deleteTags(): " + apiException.toString());
			} catch (RuntimeException re) {
				final Throwable cause = re.getCause();
				if (cause instanceof InterruptedException) {
					Logger.warn("TagsCloudUtils", "deleteTags() Interrupted: " + re);
				} else {
					throw re;
				}
			}
		}
		return null;
	}
}

// Stand-in for Parse: the in-process server that keeps saved objects (copies of their data) by class name and object id, matches queries, keeps each installation's push inbox and runs the tag cloud functions.
package com.parse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One per process, shared by every client object. Rows are kept per class ("_Installation" for
 * installations, "Tag" for the tags of the cloud functions) in the order they were created, so
 * other classes and the queries over them sit beside the installations. Nothing handed in or out
 * is shared with the caller: rows, parameters and results are copies.
 */
final class ParseBackend {

    private static final ParseBackend instance = new ParseBackend();
    private static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String INSTALLATION = "_Installation";
    private static final String TAG = "Tag";

    private final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();
    /**
     * Pushes not delivered as a broadcast: JSON strings by installation object id, oldest first.
     */
    private final Map<String, List<String>> inboxes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastUpdatedAt;

    /**
     * One constraint of a ParseQuery: the row's value at key equals value (or, on a list, the list
     * contains it), or with equal false the opposite.
     */
    static final class Constraint {

        final String key;
        final Object value;
        final boolean equal;

        Constraint(String key, Object value, boolean equal) {
            this.key = key;
            this.value = value;
            this.equal = equal;
        }

        boolean matches(Map<String, Object> row) {
            final Object field = row.get(key);
            final boolean found;
            if (field instanceof List && !(value instanceof List)) {
                boolean contained = false;
                for (Object item : (List<?>) field) {
                    contained |= same(item, value);
                }
                found = contained;
            } else {
                found = same(field, value);
            }
            return found == equal;
        }

        private static boolean same(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return a == null ? b == null : a.equals(b);
        }
    }

    private ParseBackend() {
    }

    static ParseBackend get() {
        return instance;
    }

    /**
     * Creates the row when objectId is null (the server picks a new 10-character id) and merges
     * the given keys into it otherwise, as a Parse server does. The stored values are copies, so
     * the client may go on changing its lists and maps. Returns the object id.
     */
    synchronized String save(String className, String objectId, Map<String, Object> data) {
        final Map<String, Map<String, Object>> rows = rows(className);
        String id = objectId;
        if (id == null) {
            do {
                id = newObjectId();
            } while (rows.containsKey(id));
        }
        Map<String, Object> row = rows.get(id);
        if (row == null) {
            row = new HashMap<>();
            rows.put(id, row);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            row.put(entry.getKey(), copy(entry.getValue()));
        }
        return id;
    }

    /**
     * The object ids of the rows of the class that match every constraint, in the order the rows
     * were created.
     */
    synchronized List<String> find(String className, Collection<Constraint> constraints) {
        final List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows(className).entrySet()) {
            boolean matches = true;
            for (Constraint constraint : constraints) {
                matches &= constraint.matches(row.getValue());
            }
            if (matches) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }

    /**
     * Appends a push (its JSON string) to the inbox of the installation with that object id.
     */
    synchronized void deliver(String installationId, String json) {
        List<String> inbox = inboxes.get(installationId);
        if (inbox == null) {
            inbox = new ArrayList<>();
            inboxes.put(installationId, inbox);
        }
        inbox.add(json);
    }

    /**
     * Runs a cloud function. Throws IllegalArgumentException for an unknown function and for
     * parameters of the wrong shape (ClassCastException where a value has the wrong type); a call
     * that fails changes nothing.
     */
    synchronized Map<String, Object> callFunction(String name, Map<String, ?> params) {
        final Map<String, Object> request = params != null ? asMap(copy(params)) : new HashMap<String, Object>();
        if ("add_tags".equals(name)) {
            return addTags(request);
        } else if ("get_tags".equals(name)) {
            return tagsResponse(existingTags(list(request, "tags")));
        } else if ("get_tags_for_recordings".equals(name)) {
            return getTagsForRecordings(request);
        } else if ("update_tags".equals(name)) {
            return updateTags(request);
        } else if ("delete_tags".equals(name)) {
            return deleteTags(request);
        }
        throw new IllegalArgumentException("Invalid function: \"" + name + "\"");
    }

    /**
     * {"tags":[{"id":localId,"recording_cloud_id","data","position","type"}]} →
     * {"tags":[{"RequestTagId":localId,"CloudTagId":newObjectId}]}.
     */
    private Map<String, Object> addTags(Map<String, Object> request) {
        final List<String> requestIds = new ArrayList<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list(request, "tags")) {
            final Map<String, Object> tag = asMap(item);
            requestIds.add(string(tag, "id", true));
            final Map<String, Object> row = new HashMap<>();
            row.put("recording_cloud_id", string(tag, "recording_cloud_id", true));
            row.put("data", string(tag, "data", true));
            row.put("position", position(tag));
            row.put("type", string(tag, "type", false));
            rows.add(row);
        }
        final List<Object> results = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("updatedAt", nextUpdatedAt());
            final Map<String, Object> result = new HashMap<>();
            result.put("RequestTagId", requestIds.get(i));
            result.put("CloudTagId", save(TAG, null, rows.get(i)));
            results.add(result);
        }
        final Map<String, Object> response = new HashMap<>();
        response.put("tags", results);
        return response;
    }

    /**
     * {"recording_ids":[recordingCloudIds]} → {"tags":[tag]} with every tag of those recordings.
     */
    private Map<String, Object> getTagsForRecordings(Map<String, Object> request) {
        final List<Object> recordingIds = list(request, "recording_ids");
        final List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows(TAG).entrySet()) {
            if (recordingIds.contains(row.getValue().get("recording_cloud_id"))) {
                ids.add(row.getKey());
            }
        }
        return tagsResponse(ids);
    }

    /**
     * {"tags":[{"id":cloudId,"data","position","type"}]} → {"tags":[tag]} with the updated tags.
     * Only the keys given are changed; ids that are not (or no longer) in the cloud are skipped.
     */
    private Map<String, Object> updateTags(Map<String, Object> request) {
        final List<String> ids = new ArrayList<>();
        final List<Map<String, Object>> changes = new ArrayList<>();
        for (Object item : list(request, "tags")) {
            final Map<String, Object> tag = asMap(item);
            final String id = string(tag, "id", true);
            final Map<String, Object> change = new HashMap<>();
            if (tag.containsKey("data")) {
                change.put("data", string(tag, "data", true));
            }
            if (tag.containsKey("position")) {
                change.put("position", position(tag));
            }
            if (tag.containsKey("type")) {
                change.put("type", string(tag, "type", false));
            }
            if (rows(TAG).containsKey(id)) {
                ids.add(id);
                changes.add(change);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            changes.get(i).put("updatedAt", nextUpdatedAt());
            save(TAG, ids.get(i), changes.get(i));
        }
        return tagsResponse(ids);
    }

    /**
     * {"tags":[cloudIds]} → {"deleted":number of tags removed}.
     */
    private Map<String, Object> deleteTags(Map<String, Object> request) {
        int deleted = 0;
        for (String id : existingTags(list(request, "tags"))) {
            rows(TAG).remove(id);
            deleted++;
        }
        final Map<String, Object> response = new HashMap<>();
        response.put("deleted", deleted);
        return response;
    }

    /**
     * The given cloud ids that are Tag rows, each once, in the given order.
     */
    private List<String> existingTags(List<Object> cloudIds) {
        final List<String> ids = new ArrayList<>();
        for (Object id : cloudIds) {
            if (!(id instanceof String)) {
                throw new IllegalArgumentException("Tag ids must be strings: " + cloudIds);
            }
            if (rows(TAG).containsKey(id) && !ids.contains(id)) {
                ids.add((String) id);
            }
        }
        return ids;
    }

    /**
     * {"tags":[{"id","recording_cloud_id","data","type","position":Integer,"updatedAt":Date}]}.
     */
    private Map<String, Object> tagsResponse(List<String> ids) {
        final List<Object> tags = new ArrayList<>();
        for (String id : ids) {
            final Map<String, Object> row = rows(TAG).get(id);
            final Map<String, Object> tag = new HashMap<>();
            tag.put("id", id);
            tag.put("recording_cloud_id", row.get("recording_cloud_id"));
            tag.put("data", row.get("data"));
            tag.put("type", row.get("type"));
            tag.put("position", row.get("position"));
            tag.put("updatedAt", copy(row.get("updatedAt")));
            tags.add(tag);
        }
        final Map<String, Object> response = new HashMap<>();
        response.put("tags", tags);
        return response;
    }

    /**
     * Strictly increasing over the process, so every create or update is newer than the last one.
     */
    private Date nextUpdatedAt() {
        lastUpdatedAt = Math.max(System.currentTimeMillis(), lastUpdatedAt + 1);
        return new Date(lastUpdatedAt);
    }

    private Map<String, Map<String, Object>> rows(String className) {
        Map<String, Map<String, Object>> rows = classes.get(className);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            classes.put(className, rows);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Expected an object, got: " + value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key) {
        final Object value = map.get(key);
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("Expected an array at \"" + key + "\", got: " + value);
        }
        return (List<Object>) value;
    }

    private static String string(Map<String, Object> map, String key, boolean required) {
        final Object value = map.get(key);
        if (value == null && !required) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Expected a string at \"" + key + "\", got: " + value);
        }
        return (String) value;
    }

    /**
     * Any whole number is accepted and kept as an Integer, as Parse hands small numbers back.
     */
    private static Integer position(Map<String, Object> map) {
        final Object value = map.get("position");
        if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
                || ((Number) value).longValue() != ((Number) value).intValue()) {
            throw new IllegalArgumentException("Expected an integer at \"position\", got: " + value);
        }
        return ((Number) value).intValue();
    }

    /**
     * Copies of the rows of a class, in the order they were created, each with its "objectId".
     */
    synchronized List<Map<String, Object>> rowCopies(String className) {
        final List<Map<String, Object>> copies = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows(className).entrySet()) {
            final Map<String, Object> copy = asMap(copy(row.getValue()));
            copy.put("objectId", row.getKey());
            copies.add(copy);
        }
        return copies;
    }

    /**
     * The pushes in the inboxes of the installations whose app_uuid is the given one, oldest
     * installation first, each inbox oldest push first.
     */
    synchronized List<String> inboxCopy(String appUuid) {
        final List<String> pushes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows(INSTALLATION).entrySet()) {
            final List<String> inbox = inboxes.get(row.getKey());
            if (inbox != null && appUuid != null && appUuid.equals(row.getValue().get("app_uuid"))) {
                pushes.addAll(inbox);
            }
        }
        return pushes;
    }

    private String newObjectId() {
        final StringBuilder id = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof List) {
            final List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Map) {
            final Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}

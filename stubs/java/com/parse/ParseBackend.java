// Stand-in for Parse: the in-process server that keeps saved objects (copies of their data) by class name and object id.
package com.parse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One per process, shared by every client object. Rows are kept per class ("_Installation" for
 * installations), so other classes and the queries over them sit beside the installations.
 */
final class ParseBackend {

    private static final ParseBackend instance = new ParseBackend();
    private static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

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
        Map<String, Map<String, Object>> rows = classes.get(className);
        if (rows == null) {
            rows = new HashMap<>();
            classes.put(className, rows);
        }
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
        return value;
    }
}

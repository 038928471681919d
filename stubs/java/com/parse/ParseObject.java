// Stand-in for Parse: a client object whose keys are saved to the in-process backend, now, in the background, or eventually.
package com.parse;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseObject {

    /**
     * Objects whose save is left for later by saveEventually(), in the order they were left. Guarded by itself.
     */
    private static final Set<ParseObject> eventually = new LinkedHashSet<>();

    private final String className;
    private final Map<String, Object> data = new HashMap<>();
    private String objectId;

    ParseObject(String className) {
        this.className = className;
    }

    /**
     * A null value is kept as a null key value (the real library would reject it).
     */
    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key may not be null.");
        }
        synchronized (this) {
            data.put(key, value);
        }
    }

    public Object get(String key) {
        synchronized (this) {
            return data.get(key);
        }
    }

    /**
     * The id the backend gave this object at its first save, else null.
     */
    synchronized String getObjectIdInternal() {
        return objectId;
    }

    /**
     * Blocking save of every key. A successful save also retries the saves left for later.
     */
    public void save() throws ParseException {
        saveNow();
        retryEventually();
    }

    /**
     * Saves on Parse's background thread and reports to the callback on the main thread: null on
     * success, else the failure.
     */
    public void saveInBackground(final SaveCallback callback) {
        Parse.inBackground(this::save, callback == null ? null : callback::done);
    }

    /**
     * Save eventually: the object is queued and saved on the background thread; while that cannot
     * succeed (Parse not initialized yet) it stays queued and is retried by Parse.initialize and by
     * every later successful save. The object's latest keys are what gets saved.
     */
    public final void saveEventually() {
        synchronized (eventually) {
            eventually.add(this);
        }
        retryEventually();
    }

    private synchronized void saveNow() throws ParseException {
        Parse.checkInit();
        objectId = ParseBackend.get().save(className, objectId, data);
    }

    static void retryEventually() {
        synchronized (eventually) {
            if (eventually.isEmpty()) {
                return;
            }
        }
        Parse.BACKGROUND.execute(() -> {
            final List<ParseObject> pending;
            synchronized (eventually) {
                pending = new ArrayList<>(eventually);
            }
            for (ParseObject object : pending) {
                try {
                    object.saveNow();
                    synchronized (eventually) {
                        eventually.remove(object);
                    }
                } catch (ParseException | RuntimeException e) {
                    // Stays queued for the next retry.
                }
            }
        });
    }
}

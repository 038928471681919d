// Stand-in for Parse: a query over one class of the in-process backend, with equal and not-equal constraints on keys.
package com.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only what push targets need: the constraints are kept here and matched by the backend. As in the
 * real library a later constraint on a key replaces the earlier one on that key.
 */
public class ParseQuery<T extends ParseObject> {

    private final String className;
    private final Map<String, ParseBackend.Constraint> constraints = new LinkedHashMap<>();

    ParseQuery(String className) {
        this.className = className;
    }

    /**
     * On a list field this matches when the list contains the value.
     */
    public ParseQuery<T> whereEqualTo(String key, Object value) {
        return where(key, value, true);
    }

    /**
     * On a list field this matches when the list does not contain the value; a row without the key
     * matches any non-null value.
     */
    public ParseQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, value, false);
    }

    private synchronized ParseQuery<T> where(String key, Object value, boolean equal) {
        if (key == null) {
            throw new IllegalArgumentException("key may not be null.");
        }
        constraints.remove(key);
        constraints.put(key, new ParseBackend.Constraint(key, ParseBackend.copy(value), equal));
        return this;
    }

    String getClassName() {
        return className;
    }

    synchronized List<ParseBackend.Constraint> getConstraints() {
        return new ArrayList<>(constraints.values());
    }
}

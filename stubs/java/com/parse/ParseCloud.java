// Stand-in for Parse: calls the cloud functions, which the in-process backend runs on its Tag rows (add_tags, get_tags, get_tags_for_recordings, update_tags, delete_tags).
package com.parse;

import java.util.Map;

public final class ParseCloud {

    private ParseCloud() {
    }

    /**
     * Blocking. The result is the function's response map (mutable ArrayLists and HashMaps, dates
     * as java.util.Date); an unknown function, parameters of the wrong shape or Parse not being
     * initialized fail with a ParseException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        Parse.checkInitForCall();
        try {
            return (T) ParseBackend.get().callFunction(name, params);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new ParseException(e);
        }
    }
}

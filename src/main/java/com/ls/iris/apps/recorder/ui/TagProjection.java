package com.ls.iris.apps.recorder.ui;

/**
 * Columns of a recording's tags (recordings/&lt;id&gt;/tags) that PlayerFragment reads, in the order
 * it reads them.
 */
final class TagProjection {

    /**
     * 0: the tag's position in milliseconds.
     */
    static final String[] PROJECTION = {
            "tag_position"
    };

    private TagProjection() {
    }
}

package com.ls.iris.apps.recorder.sync;

import java.util.Map;
import java.util.Set;

/**
 * The answer of the update_tags and delete_tags cloud functions.
 */
final class TagsResponse {

    private final Map<String, Object> response;

    TagsResponse(Map<String, Object> response) {
        this.response = response;
    }

    /**
     * The tags as stored after an update, or null when the answer holds none.
     */
    Set<TagVO> getTags() {
        return response.get("tags") == null ? null : TagsCloudClient.parseTagsResponse(response);
    }
}

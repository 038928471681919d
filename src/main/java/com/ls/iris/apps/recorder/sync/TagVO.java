package com.ls.iris.apps.recorder.sync;

import java.util.Arrays;

/**
 * A tag as the cloud sees it: its local and cloud ids, the cloud id of its recording, its label
 * (data), type, position in ms and last update in ms.
 */
final class TagVO {

    final String localId;
    final String cloudId;
    final String recordingCloudId;
    final String data;
    final String type;
    final int position;
    final long updatedAt;

    TagVO(String localId, String cloudId, String recordingCloudId, String data, String type, int position, long updatedAt) {
        this.localId = localId;
        this.cloudId = cloudId;
        this.recordingCloudId = recordingCloudId;
        this.data = data;
        this.type = type;
        this.position = position;
        this.updatedAt = updatedAt;
    }

    private Object[] values() {
        return new Object[]{localId, cloudId, recordingCloudId, data, type, position, updatedAt};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagVO && Arrays.equals(values(), ((TagVO) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return Arrays.toString(values());
    }
}

package com.ls.iris.apps.recorder.sync;

/**
 * The cloud id a newly added tag got, paired with the local id it was sent under.
 */
final class TagAddResult {

    final String localId;
    final String cloudId;

    TagAddResult(String localId, String cloudId) {
        this.localId = localId;
        this.cloudId = cloudId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagAddResult && localId.equals(((TagAddResult) o).localId) && cloudId.equals(((TagAddResult) o).cloudId);
    }

    @Override
    public int hashCode() {
        return 31 * localId.hashCode() + cloudId.hashCode();
    }
}

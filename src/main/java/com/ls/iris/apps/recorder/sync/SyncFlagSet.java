package com.ls.iris.apps.recorder.sync;

/**
 * The pending sync flags as one bit set. Writers come from provider binder threads, the sync
 * thread and the UI, so every change is made under the set's monitor and returns the new value.
 */
final class SyncFlagSet {

	private int flags;

	private SyncFlagSet(int flags) {
		this.flags = flags;
	}

	static SyncFlagSet fromFlags(int flags) {
		return new SyncFlagSet(flags);
	}

	synchronized int addFlags(int added) {
		flags |= added;
		return flags;
	}

	synchronized int removeFlags(int removed) {
		flags &= ~removed;
		return flags;
	}
}

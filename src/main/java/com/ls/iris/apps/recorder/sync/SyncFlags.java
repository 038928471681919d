package com.ls.iris.apps.recorder.sync;

/**
 * Tests on the pending sync flags (1 categories, 2 recordings from remote, 4 locally added
 * recordings, 8 modified recordings, 16 deleted recordings, 32 convert to remote-only, 64 tag links
 * added, 128 tags modified, 256 tags deleted).
 */
final class SyncFlags {

	private SyncFlags() {
	}

	static boolean hasFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}
}

/*
 * Gets each added Tag and a single onStopped notice.
 */
package com.ls.iris.engines.soundprocessing;

import com.ls.iris.engines.soundprocessing.tags.Tag;

public interface TagListener
{
	void onTagAdded(Tag tag);
	void onStopped();
}

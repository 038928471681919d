package com.ls.iris.engines.soundprocessing.tags;

import com.ls.iris.common.sortedset.SortedVector;

/**
 * The tags of one take, kept in position order, at most one per position.
 */
public final class TagsCollection2 extends SortedVector<Tag>
{
	private static final long serialVersionUID = 1L;

	/**
	 * False when a tag at the same position is already there.
	 */
	public boolean addTag(Tag tag)
	{
		return addSorted(tag);
	}
}

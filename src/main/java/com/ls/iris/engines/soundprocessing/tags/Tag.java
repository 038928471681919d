package com.ls.iris.engines.soundprocessing.tags;

/**
 * A labelled mark in a recording. Tags are ordered, and equal, by their position.
 */
public final class Tag implements Comparable<Tag>
{
	/**
	 * Milliseconds from the start of the recording.
	 */
	private final long position;
	private String label;

	public Tag(long position)
	{
		this.position = position;
	}

	public long getPosition()
	{
		return position;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	@Override
	public int compareTo(Tag other)
	{
		return Long.compare(position, other.position);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Tag && ((Tag) o).position == position;
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf(position).hashCode();
	}
}

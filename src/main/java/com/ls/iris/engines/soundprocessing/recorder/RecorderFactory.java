package com.ls.iris.engines.soundprocessing.recorder;

/**
 * The formats a take can be written in. Each name is a value of the format preference.
 */
public enum RecorderFactory
{
	AAC("aac", "aac", "audio/aac"),
	WAV("wav", "wav", "audio/x-wav");

	public final String formatName;
	public final String extension;
	public final String mimeType;
	/**
	 * Wildcard that the names of this format's files match.
	 */
	public final String filePattern;

	RecorderFactory(String formatName, String extension, String mimeType)
	{
		this.formatName = formatName;
		this.extension = extension;
		this.mimeType = mimeType;
		this.filePattern = "*." + extension;
	}

	public static RecorderFactory forName(String formatName)
	{
		for (RecorderFactory factory : values())
		{
			if (factory.formatName.equals(formatName))
			{
				return factory;
			}
		}
		throw new IllegalArgumentException("Unknown recording format: " + formatName);
	}
}

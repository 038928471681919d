package com.ls.iris.engines.soundprocessing.util;

import android.os.Build;
import android.os.StatFs;

/**
 * Free space of the file system holding a directory, over StatFs. The counts are re-read on every
 * getAvailableBlocks call, so a long recording sees the space shrink.
 */
public class StorageStats
{
	private final String dirPath;
	private final StatFs statFs;

	public StorageStats(String dirPath)
	{
		this.dirPath = dirPath;
		statFs = new StatFs(dirPath);
	}

	/**
	 * Blocks free to the app.
	 */
	public long getAvailableBlocks()
	{
		statFs.restat(dirPath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return statFs.getAvailableBlocksLong();
		}

		return statFs.getAvailableBlocks();
	}

	/**
	 * In bytes.
	 */
	public long getBlockSize()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return statFs.getBlockSizeLong();
		}

		return statFs.getBlockSize();
	}
}

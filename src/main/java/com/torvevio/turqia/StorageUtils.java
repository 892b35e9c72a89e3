/*
 * One check that external storage is mounted read-write before the cache directory on it is used.
 */
package com.torvevio.turqia;

import android.os.Environment;

public class StorageUtils
{
	/**
	 * True when external storage, where the cache directory lies, is mounted for reading and
	 * writing.
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

/*
 * Mutable record owned by AudioCacheMap. Its defaults are the answer for an unknown URI: empty
 * path, not available, NONE and progress 0.
 */
package com.torvevio.turqia;

/**
 * One entry of the cache map: where the file lies, whether it is there to play, and how its
 * download stands.
 */
public class CacheItem
{
	public String localPath = "";
	public boolean available;
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	
	/**
	 * What the map gives for a URI it does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}

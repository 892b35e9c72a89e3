/*
 * In AudioCacheMap, queries on an unknown URI return defaults and never add it, setters create the
 * entry, and only setStatus reaches the listener given to setListener.
 */
package com.torvevio.turqia;

/**
 * The cache calls that AudioCacheService answers for bound clients and that AudioCacheMap holds.
 */
public interface IAudioCache
{
	boolean isCached(String from_uri);
	boolean contains(String from_uri);
	String getLocalPath(String from_uri);
	String getCachedName(String from_uri);
	String getCacheDirectory();
	CacheStatus getStatus(String from_uri);
	String generatePath(String from_uri);
	CacheItem getItem(String from_uri);
	void setProgress(String from_uri, int progress);
	void setAvailable(String from_uri, boolean available);
	void setStatus(String from_uri, CacheStatus status);
	void setLocalPath(String from_uri, String localPath);
	void setProgressAndStatus(String from_uri, int progress, CacheStatus status);
	void setListener(AudioCacheListener listener);
}

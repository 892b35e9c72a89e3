/*
 * Single callback that AudioCacheMap calls with the URI and the new status each time setStatus
 * runs.
 */
package com.torvevio.turqia;

/**
 * Told by the cache map whenever an entry's status changes.
 */
public interface AudioCacheListener
{
	void onStatusChange(String from_uri, CacheStatus status);
}

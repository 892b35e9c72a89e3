/*
 * Parcelled by name, so saved files depend on the constants' names and not their order.
 */
package com.torvevio.turqia;

/**
 * State of one cache entry, from NONE (unknown URI) through a download to its end.
 */
public enum CacheStatus
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}

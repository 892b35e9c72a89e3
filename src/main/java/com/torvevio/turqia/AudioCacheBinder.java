/*
 * Gives a bound client the AudioCacheService instance itself. Calls then run as plain Java calls
 * in the same process, with no marshalling.
 */
package com.torvevio.turqia;

import android.os.Binder;

/**
 * What a client that binds AudioCacheService gets: the service itself, in this process.
 */
public class AudioCacheBinder extends Binder
{
	private final AudioCacheService service;
	
	public AudioCacheBinder(AudioCacheService service)
	{
		this.service = service;
	}
	
	public AudioCacheService getService()
	{
		return service;
	}
}

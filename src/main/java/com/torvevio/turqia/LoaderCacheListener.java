/*
 * Takes the service from the receiver, so it behaves exactly like a ServiceCacheListener for that
 * service.
 */
package com.torvevio.turqia;

/**
 * Put on a map that AudioCacheLoader brought back; it serves the receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener
{
	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}

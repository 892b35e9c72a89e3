/*
 * Each change is broadcast first and then forwarded to the client's listener. service.listener is
 * read on every call, so a listener set later still hears later changes.
 */
package com.torvevio.turqia;

/**
 * Put on the service's map: broadcasts each status change and hands it on to the listener that a
 * bound client set with setListener.
 */
public class ServiceCacheListener implements AudioCacheListener
{
	final AudioCacheService service;
	
	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChange(String from_uri, CacheStatus status)
	{
		service.broadcastStatusChange(from_uri, status);
		
		if (service.listener != null)
			service.listener.onStatusChange(from_uri, status);
	}
}

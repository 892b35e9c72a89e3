/*
 * Built with the URI and the path being removed, and run by DeleteFileTask on the main thread once
 * File.delete has returned.
 */
package com.torvevio.turqia;

/**
 * Ends a deleteItem: the entry is marked unavailable and READY and DELETED is broadcast, or the
 * failure is broadcast as an error.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String from_uri;
	private final String localPath;
	
	public DeleteCallback(AudioCacheService service, String from_uri, String localPath)
	{
		this.service = service;
		this.from_uri = from_uri;
		this.localPath = localPath;
	}
	
	public void onResult(boolean deleted)
	{
		if (deleted)
		{
			service.setAvailable(from_uri, false);
			// Availability is cleared before the status is set and before DELETED is broadcast.
			service.setStatus(from_uri, CacheStatus.READY);
			service.broadcastDeleted(from_uri, localPath);
		}
		else
			service.broadcastErrorMessage(localPath, "Could not delete " + localPath);
	}
}

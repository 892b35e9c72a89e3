package com.torvevio.turqia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader replies onto the cache map and relays them; URIs not in the map are ignored.
 * cacheMap is used without a null check, and onDestroy unregisters this receiver before nulling
 * the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// This is a plain if rather than else-if. Each action matches only one branch, so the
		// effect is the same.
		if ("com.torvevio.turqia.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (from_uri != null && from_uri.length() > 0 && service.cacheMap.contains(from_uri))
			{
				String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cacheMap.setStatus(from_uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(from_uri, to_path);
			}
		}
		
		if ("com.torvevio.turqia.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (from_uri != null && from_uri.length() > 0 && service.cacheMap.contains(from_uri))
			{
				String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// Marked available before the status turns DOWNLOADED, so anything reacting to the
				// status sees a usable entry.
				service.cacheMap.setAvailable(from_uri, true);
				service.cacheMap.setStatus(from_uri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(from_uri, to_path, autoplay);
			}
		}
		else if ("com.torvevio.turqia.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (from_uri != null && from_uri.length() > 0 && service.cacheMap.contains(from_uri))
			{
				// Only the status changes; no CANCELLED broadcast is relayed for downloads.
				service.cacheMap.setStatus(from_uri, CacheStatus.CANCELLED);
			}
		}
		else if ("com.torvevio.turqia.FileDownloader.broadcast.ERROR".equals(action))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (from_uri != null && from_uri.length() > 0 && service.cacheMap.contains(from_uri))
			{
				service.cacheMap.setStatus(from_uri, CacheStatus.ERROR);
				String error_message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				
				if (error_message != null && error_message.length() > 0)
					service.broadcastFileError(error_message);
				else
					service.broadcastError();
			}
		}
	}
}

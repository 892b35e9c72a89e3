package com.torvevio.turqia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. Only a reply for service.loadingFileName is acted on; any
 * other is ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.torvevio.turqia.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.loadingFileName))
			{
				service.cacheFileName = filename;
				// The loaded map replaces the old one wholesale. cacheFileName now names it, so
				// later setCurrentItem calls compare against this file.
				service.cacheMap = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

				if (filename.equals(service.queuedItem))
					service.queuedItem = "";
				
				// The new map has no listener yet, so one is attached before LOADED is announced.
				service.cacheMap.setListener(new LoaderCacheListener(this));
				
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.torvevio.turqia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.loadingFileName))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.torvevio.turqia.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.loadingFileName))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}

}

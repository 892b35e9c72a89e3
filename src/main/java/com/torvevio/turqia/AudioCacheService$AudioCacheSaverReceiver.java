package com.torvevio.turqia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies for service.savingFileName. Saved, cancelled and error all end
 * the save and then load any queued file. A failed save still completes the switch started by
 * setCurrentItem.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.torvevio.turqia.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.savingFileName))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				
				if (service.queuedItem != null && service.queuedItem.length() > 0)
				{
					service.loadCache(service.queuedItem);
					// loadCache clears the queue only when it starts a load. Clearing here also
					// drops the item when loadCache skips it, so it is not retried.
					service.queuedItem = "";
				}
			}
		}
		else if ("com.torvevio.turqia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.savingFileName))
			{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				
				if (service.queuedItem != null && service.queuedItem.length() > 0)
				{
					service.loadCache(service.queuedItem);
					service.queuedItem = "";
				}
			}
		}
		else if ("com.torvevio.turqia.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename != null && filename.equals(service.savingFileName))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				
				if (service.queuedItem != null && service.queuedItem.length() > 0)
				{
					service.loadCache(service.queuedItem);
					service.queuedItem = "";
				}
			}
		}
	}
}

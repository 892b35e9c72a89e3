/*
 * Runs one request at a time on the IntentService worker thread. It resolves the requested name in
 * the app's private files, unmarshals the bytes into a pooled Parcel, and rebuilds the map through
 * AudioCacheMap.CREATOR. Both replies carry EXTRA_FILENAME, so a receiver can match the answer to
 * the file it asked for.
 */
package com.torvevio.turqia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the app's private file EXTRA_FILENAME, as AudioCacheSaver wrote it, into a new map off the
 * main thread and broadcasts LOADED with it, or ERROR when the file can't be read. A name with no
 * file yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent reply = new Intent("com.torvevio.turqia.AudioCacheLoader.broadcast.LOADED");
		File file = getFileStreamPath(filename);
		// Obtained before the try so that the finally block can recycle it whether parsing
		// succeeds or throws.
		Parcel parcel = Parcel.obtain();
		
		try
		{
			AudioCacheMap map = new AudioCacheMap();
			
			if (file.exists())
			{
				byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				// Rewinds to the start so that CREATOR reads the entry count first, just as
				// writeToParcel put it.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			
			reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		}
		catch (Exception e)
		{
			// Any failure, including a corrupt or truncated file, changes only the action. No map
			// extra is attached, because the putExtra above is never reached.
			reply.setAction("com.torvevio.turqia.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(reply);
	}
}

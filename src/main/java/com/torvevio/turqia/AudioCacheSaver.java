/*
 * Mirrors AudioCacheLoader. The map arrives as a parcelable extra, is written into a pooled
 * Parcel, and the marshalled bytes replace the private file's contents. The reply carries
 * EXTRA_FILENAME on both success and ERROR.
 */
package com.torvevio.turqia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the EXTRA_AUDIO_CACHE map, as its Parcel, to the app's private file EXTRA_FILENAME off the
 * main thread, then broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent reply = new Intent("com.torvevio.turqia.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		
		// MODE_PRIVATE truncates earlier contents. If the file can't be opened, for example
		// because a directory has that name, the catch turns the reply into ERROR.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (Exception e)
		{
			reply.setAction("com.torvevio.turqia.AudioCacheSaver.broadcast.ERROR");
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

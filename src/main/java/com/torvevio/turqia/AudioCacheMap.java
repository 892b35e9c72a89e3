/*
 * Keeps one CacheItem per source URI and answers the IAudioCache calls from that table. Reads
 * never add entries: an unknown URI reads as the defaults of a fresh CacheItem. Every setter goes
 * through item(), which creates the entry on first use, and only setStatus reaches the listener.
 * The Parcel form is a count followed by five fields per entry, in the same order on the write and
 * read sides; the listener is never written.
 */
package com.torvevio.turqia;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by source URI. It travels to AudioCacheSaver and back from AudioCacheLoader as a
 * Parcelable; the listener stays behind.
 */
public class AudioCacheMap
	implements
		IAudioCache,
		Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;
	
	/**
	 * The entry of a URI, added when the map does not hold it yet.
	 */
	private CacheItem item(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		
		if (item == null)
		{
			item = new CacheItem();
			items.put(from_uri, item);
		}
		
		return item;
	}
	
	private void statusChanged(String from_uri, CacheStatus status)
	{
		if (listener != null)
			listener.onStatusChange(from_uri, status);
	}

	@Override
	public boolean isCached(String from_uri) {
		return getItem(from_uri).available;
	}

	@Override
	public boolean contains(String from_uri) {
		return items.containsKey(from_uri);
	}

	@Override
	public String getLocalPath(String from_uri) {
		return getItem(from_uri).localPath;
	}

	@Override
	public String getCachedName(String from_uri) {
		return new File(getLocalPath(from_uri)).getName();
	}

	@Override
	public String getCacheDirectory() {
		// Always under the external storage root, whatever the map holds; StorageUtils.isAvailable
		// checks that this storage is mounted.
		return new File(Environment.getExternalStorageDirectory(), "com.torvevio.turqia").getPath();
	}

	@Override
	public CacheStatus getStatus(String from_uri) {
		return getItem(from_uri).status;
	}

	@Override
	public String generatePath(String from_uri) {
		return new File(getCacheDirectory(), Uri.encode(from_uri)).getPath();
	}

	@Override
	public CacheItem getItem(String from_uri) {
		CacheItem item = items.get(from_uri);
		// For an unknown URI this is a new object on each call, so changing it alters nothing. For
		// a known URI it is the live entry, and changing its status field directly bypasses the
		// listener.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setProgress(String from_uri, int progress) {
		item(from_uri).progress = progress;
	}

	@Override
	public void setAvailable(String from_uri, boolean available) {
		item(from_uri).available = available;
	}

	@Override
	public void setStatus(String from_uri, CacheStatus status) {
		item(from_uri).status = status;
		// Called after the field is stored, so a listener that calls getStatus sees the new value.
		// It fires even when the status has not changed.
		statusChanged(from_uri, status);
	}

	@Override
	public void setLocalPath(String from_uri, String localPath) {
		item(from_uri).localPath = localPath;
	}

	@Override
	public void setProgressAndStatus(String from_uri, int progress, CacheStatus status) {
		// Progress is stored first, so it is already in place when setStatus notifies the
		// listener.
		setProgress(from_uri, progress);
		setStatus(from_uri, status);
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first; CREATOR loops exactly that many times.
		dest.writeInt(items.size());
		
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.localPath);
			dest.writeInt(item.available ? 1 : 0);
			// Stored as the enum name, so a saved name that no longer matches a constant makes
			// valueOf throw on load, which AudioCacheLoader reports as ERROR.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			
			for (int count = source.readInt(); count > 0; count--)
			{
				// Uses item(), so a key that appears twice in the parcel ends up as one entry
				// holding the later values.
				CacheItem item = map.item(source.readString());
				item.localPath = source.readString();
				item.available = source.readInt() != 0;
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
			}
			
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

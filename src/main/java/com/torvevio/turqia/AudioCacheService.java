/*
 * Keeps a map of remote audio URIs to local cached files inside an Android service and answers
 * cache queries by delegating to that map. Downloads, deletions and saving or loading the map to a
 * named file are handed to other services or an async task, whose result broadcasts come back
 * through three registered receivers. The receivers update the shared map and the saving/loading
 * flags, then rebroadcast the outcome under this service's own action names. Switching cache files
 * is done in order: the current map is saved first, and only when the saver reports back is the
 * queued file loaded.
 */
package com.torvevio.turqia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the IAudioCache for bound clients (via AudioCacheBinder) and also accepts
 * started-service intents carrying the ACTION_* constants below.
 */
public class AudioCacheService extends Service
	implements 
		IAudioCache
{
	/**
	 * True from the moment a save is started until the saver's SAVED, CANCELLED or ERROR reply for
	 * savingFileName arrives.
	 */
	boolean saving;
	/**
	 * True from the moment a load is started until the loader's reply for loadingFileName arrives.
	 */
	boolean loading;
	/**
	 * Name of the file the current cacheMap was loaded from; empty until the first LOADED reply,
	 * which setCurrentItem treats as "no cache loaded yet".
	 */
	String cacheFileName;
	/**
	 * File name of the save in progress, or empty; saveCache skips a second request for the same
	 * name and the saver receiver ignores replies for any other name.
	 */
	String savingFileName;
	/**
	 * File name of the load in progress, or empty; used the same way as savingFileName, for loads.
	 */
	String loadingFileName;
	/**
	 * Cache file to load once the pending save of the current one finishes; empty when nothing is
	 * waiting.
	 */
	String queuedItem = "";
	/**
	 * Backing map for every IAudioCache call; replaced wholesale when a load completes and set to
	 * null in onDestroy, which is why each delegate checks for null.
	 */
	IAudioCache cacheMap;
	/**
	 * Stored by setListener but not read anywhere in this class.
	 */
	AudioCacheListener listener;
		
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();
	
	/**
	 * Starts with an empty AudioCacheMap so queries work before any cache file has been loaded.
	 */
	public AudioCacheService()
	{
		super();

        cacheFileName = "";
		cacheMap = new AudioCacheMap();
	}
			
    @Override
    public void onCreate()
    {
    	// Makes sure a usable map exists even if the constructor's one was replaced by the shared
    	// EMPTY instance.
    	if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    		cacheMap = new AudioCacheMap();

    	// The map reports changes through this listener, which is given the service itself.
    	cacheMap.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only once; the null checks keep a repeated
        // onCreate from registering a second copy.
        if (downloaderReceiver == null)
        {
        	IntentFilter downloadFilter = new IntentFilter("com.torvevio.turqia.FileDownloader.broadcast.DOWNLOADED");
        	downloadFilter.addAction("com.torvevio.turqia.FileDownloader.broadcast.DOWNLOADING");
        	downloadFilter.addAction("com.torvevio.turqia.FileDownloader.broadcast.CANCELLED");
        	downloadFilter.addAction("com.torvevio.turqia.FileDownloader.broadcast.ERROR");
        	downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	downloaderReceiver = new FileDownloaderReceiver(this);
        	
        	if (downloaderReceiver != null)
        		this.registerAppReceiver(downloaderReceiver, downloadFilter);
        }
        
        if (saverReceiver == null)
        {
        	IntentFilter saverFilter = new IntentFilter("com.torvevio.turqia.AudioCacheSaver.broadcast.SAVED");
        	saverFilter.addAction("com.torvevio.turqia.AudioCacheSaver.broadcast.CANCELLED");
        	saverFilter.addAction("com.torvevio.turqia.AudioCacheSaver.broadcast.ERROR");
        	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	saverReceiver = new AudioCacheSaverReceiver(this);
        	
        	if (saverReceiver != null)
        	{
        		this.registerAppReceiver(saverReceiver, saverFilter);
        		// Registering the saver receiver also resets the save state, so no reply is
        		// expected from an earlier save.
        		this.saving = false;
        		this.savingFileName = "";
        	}
        }
        
        if (loaderReceiver == null)
        {
        	IntentFilter loaderFilter = new IntentFilter("com.torvevio.turqia.AudioCacheLoader.broadcast.LOADED");
        	loaderFilter.addAction("com.torvevio.turqia.AudioCacheLoader.broadcast.CANCELLED");
        	loaderFilter.addAction("com.torvevio.turqia.AudioCacheLoader.broadcast.ERROR");
        	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	loaderReceiver = new AudioCacheLoaderReceiver(this);
        	
        	if (loaderReceiver != null)
        	{
        		this.registerAppReceiver(loaderReceiver, loaderFilter);
        		this.loading = false;
        		this.loadingFileName = "";
        	}
        }
    }
    
    /**
     * Registers for the helper services' broadcasts, choosing the registerReceiver overload by
     * platform version.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
    	// RECEIVER_NOT_EXPORTED exists only from API 33 (Tiramisu); on older versions the
    	// two-argument overload is used, which has no export flag.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		this.registerReceiver(receiver, filter);
    }
    
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the map is dropped, so no late broadcast can reach a
        // null cacheMap through them.
        if (downloaderReceiver != null)
        {
        	this.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (saverReceiver != null)
        {
        	this.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	this.saving = false;
    		this.savingFileName = "";
        }
        
        if (loaderReceiver != null)
        {
        	this.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	this.loading = false;
    		this.loadingFileName = "";
        }
        
        // savingFileName was just cleared, so the duplicate check in saveCache cannot block this
        // final save; if no cache file was ever loaded, cacheFileName is empty and nothing is
        // saved.
        this.saveCache(this.cacheFileName);

        // The listener is detached before the field is cleared, so the map no longer holds a
        // ServiceCacheListener for this service.
        if (cacheMap != null)
        	cacheMap.setListener(null);
        
        cacheMap = null;
    }

	/**
	 * This and the following IAudioCache methods forward to cacheMap and fall back to a neutral
	 * value (false, "", NONE or an empty item) when the map is gone.
	 */
	@Override
	public final boolean isCached(String from_uri) {
		if (cacheMap != null)
			return cacheMap.isCached(from_uri);
		
		return false;
	}

	@Override
	public final boolean contains(String from_uri) {
		if (cacheMap != null)
			return cacheMap.contains(from_uri);
		
		return false;
	}

	@Override
	public final String getLocalPath(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getLocalPath(from_uri);
		
		return "";
	}

	@Override
	public final String getCachedName(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getCachedName(from_uri);
		
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getCacheDirectory();
		
		return "";
	}

	@Override
	public final CacheStatus getStatus(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getStatus(from_uri);
		
		return CacheStatus.NONE;
	}

	@Override
	public final String generatePath(String from_uri) {
		if (cacheMap != null)
			return cacheMap.generatePath(from_uri);
		
		return "";
	}

	@Override
	public final CacheItem getItem(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getItem(from_uri);
		
		return CacheItem.empty();
	}

	@Override
	public final void setProgress(String from_uri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(from_uri, progress);
	}

	@Override
	public final void setAvailable(String from_uri, boolean available) {
		if (cacheMap != null)
			cacheMap.setAvailable(from_uri, available);
	}

	@Override
	public final void setStatus(String from_uri, CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(from_uri, status);
	}

	@Override
	public final void setLocalPath(String from_uri, String localPath) {
		if (cacheMap != null)
			cacheMap.setLocalPath(from_uri, localPath);
	}

	@Override
	public final void setProgressAndStatus(String from_uri, int progress,
			CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(from_uri, progress, status);
	}

	/**
	 * Keeps the listener on the service only; it is not passed on to cacheMap.
	 */
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * Actions accepted by onStartCommand when this service is started with an intent.
	 */
	public static final String ACTION_START = "com.torvevio.turqia.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.torvevio.turqia.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SAVE_CACHE = "com.torvevio.turqia.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.torvevio.turqia.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.torvevio.turqia.AudioCache.action.SET_ITEM";
	public static final String ACTION_DELETE = "com.torvevio.turqia.AudioCache.action.DELETE";
	
	// intent extras
	public static final String EXTRA_FROM_URI = "com.torvevio.turqia.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.torvevio.turqia.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.torvevio.turqia.extra.FILE";
	public static final String EXTRA_FILENAME = "com.torvevio.turqia.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.torvevio.turqia.extra.AUDIO_CACHE";
	public static final String EXTRA_AUTOPLAY = "com.torvevio.turqia.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.torvevio.turqia.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.torvevio.turqia.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.torvevio.turqia.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "com.torvevio.turqia.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvevio.turqia.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Actions this service sends out; each broadcast carries CATEGORY_DEFAULT plus some of the
	 * extras above.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.torvevio.turqia.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADED = "com.torvevio.turqia.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.torvevio.turqia.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.torvevio.turqia.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.torvevio.turqia.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_SAVED = "com.torvevio.turqia.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.torvevio.turqia.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvevio.turqia.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.torvevio.turqia.AudioCache.broadcast.DELETED";
	
	/**
	 * Returns true whenever the URI is non-empty, storage is available and the entry is cached,
	 * even if nothing is done because the local path is empty; returns false otherwise.
	 */
	public final boolean deleteItem(String from_uri)
	{
		if (cacheMap != null && from_uri != null && from_uri.length() > 0 && StorageUtils.isAvailable() && cacheMap.isCached(from_uri))
		{
			String localPath = cacheMap.getLocalPath(from_uri);
			
			if (localPath != null && localPath.length() > 0)
			{
				// An existing file is removed on a background task, and DeleteCallback gets the
				// URI and path for the follow-up work; this method returns before the deletion
				// finishes.
				if (new File(localPath).exists())
				{
					DeleteFileTask task = new DeleteFileTask(new DeleteCallback(this, from_uri, localPath));
					task.execute(localPath);
				}
				else
				{
					// When the file is already gone, the entry is only marked unavailable and
					// reset to READY, with no task started.
					cacheMap.setAvailable(from_uri, false);
					cacheMap.setStatus(from_uri, CacheStatus.READY);
				}
			}

			return true;
		}
		
		return false;
	}
	
	/**
	 * Hands the whole map and the target name to AudioCacheSaver; the outcome arrives later
	 * through AudioCacheSaverReceiver.
	 */
	private void saveCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			if (this.cacheMap != null && !fileName.equals(savingFileName))
			{
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				// The map travels as an intent extra, so cacheMap must actually be an
				// AudioCacheMap, or this cast throws.
				saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cacheMap);
				saveIntent.putExtra(EXTRA_FILENAME, fileName);
				// The flags are set before startService so the receiver can match the saver's
				// reply against savingFileName.
				this.saving = true;
				this.savingFileName = fileName;
				startService(saveIntent);
			}
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file; the map is replaced only when a matching
	 * LOADED reply reaches AudioCacheLoaderReceiver.
	 */
	final void loadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			if (this.cacheMap != null && !fileName.equals(loadingFileName))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, fileName);
				this.loading = true;
				this.loadingFileName = fileName;
				startService(loadIntent);
				
				// Once a load for the queued file has been started, it is no longer queued, so the
				// saver's reply will not start it a second time.
				if (fileName.equals(queuedItem))
					queuedItem = "";
			}
	}
	
	/**
	 * Switches to another cache file. Example: with "a" loaded, setCurrentItem("b") queues "b" and
	 * saves "a"; the saver's reply for "a" calls loadCache("b"); LOADED "b" then sets
	 * cacheFileName to "b" and replaces the map.
	 */
	public final void setCurrentItem(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// With nothing loaded there is nothing to save, so the load starts at once.
			if (cacheFileName == null || cacheFileName.length() == 0) // no cache loaded yet
				loadCache(fileName);
			else
			{
				if (!fileName.equals(cacheFileName))
				{
					// The queued file is loaded only after the current map has been saved, so
					// changes made to it are written out first.
					this.queuedItem = fileName;
					saveCache(cacheFileName);
				}
				else
					queuedItem = "";
			}
		}
	}

	/**
	 * Dispatches on the intent action; SET_ITEM and START do nothing here, and any other action is
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// A missing or empty file name falls back to the default cache file; LOAD_CACHE below
			// does the same.
			if (fileName == null || fileName.length() == 0)
				fileName = "com.torvevio.turqia_cache.dat";
			
			saveCache(fileName);				
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			if (fileName == null || fileName.length() == 0)
				fileName = "com.torvevio.turqia_cache.dat";
			
			loadCache(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			
			downloadAudio(from_uri, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteItem(from_uri);
		}
		
		// Not sticky: if the process is killed, the system does not restart the service until it
		// is explicitly started again.
		return START_NOT_STICKY; 
	}
	
	/**
	 * Only an entry in DOWNLOADING state produces a cancel request to FileDownloader; other
	 * states, QUEUED included, cause no action here.
	 */
	public final void cancelDownload(String from_uri)
	{
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			CacheStatus status = cacheMap.getStatus(from_uri);
			
			if (status == CacheStatus.QUEUED)
			{
			}
			else if (status == CacheStatus.DOWNLOADING)
			{
		        // FileDownloader picks out the transfer by URI; the resulting CANCELLED broadcast
		        // sets the entry's status in FileDownloaderReceiver.
		        Intent cancelDownloadIntent = new Intent(FileDownloader.ACTION_CANCEL, null, this, FileDownloader.class);
		        cancelDownloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
		        this.startService(cancelDownloadIntent);
			}
		}
	}
	
	/**
	 * Returns true if the file is already present or a download was started, and false if the map
	 * is missing, the URI is empty or storage is unavailable.
	 */
	public final boolean downloadAudio(String from_uri, boolean overwrite, boolean autoplay)
	{
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			// Unless overwrite is set, a cached entry whose file still exists is answered at once
			// with ALREADY_IN_CACHE and no download is made.
			if (!overwrite)
			{
				if (cacheMap.isCached(from_uri))
				{
					String localPath = cacheMap.getLocalPath(from_uri);
					
					// A cached entry whose file has been deleted falls through and is downloaded
					// again.
					if (new File(localPath).exists())
					{
						cacheMap.setStatus(from_uri, CacheStatus.READY);
			        	Intent downloadedIntent = new Intent();
			        	downloadedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
			        	downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	downloadedIntent.putExtra(EXTRA_FROM_URI, from_uri);
			        	downloadedIntent.putExtra(EXTRA_TO_PATH, localPath);
			        	downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			        	
			        	sendBroadcast(downloadedIntent);

			        	return true;
					}
				}
			}
			
			// Storage is checked only here, so an answer from the cache above works even without
			// storage.
			if (StorageUtils.isAvailable())
			{
				// The entry is QUEUED until the downloader's DOWNLOADING broadcast moves it to
				// DOWNLOADING.
				cacheMap.setStatus(from_uri, CacheStatus.QUEUED);
				
				File directory = new File(cacheMap.getCacheDirectory());
				directory.mkdirs();
				
				// The path is generated and stored in the map before the downloader starts, so
				// TO_PATH is read back from the map.
				String path = cacheMap.generatePath(from_uri);

				cacheMap.setLocalPath(from_uri, path);
				
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
				downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getLocalPath(from_uri));
				downloadIntent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				// The downloader always gets overwrite=false; the caller's overwrite flag only
				// decides whether the cache check above is skipped.
				downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
				
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
			
				// downloader will take it from here
				this.startService(downloadIntent);
				
				return true;
			}
		}

		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this service.
		return new AudioCacheBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	/* BROADCASTER */
	final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay)
	{
    	// Sent after FileDownloader reports DOWNLOADED; carries the autoplay flag given in the
    	// original download request.
    	Intent downloadedIntent = new Intent();
    	downloadedIntent.setAction(BROADCAST_DOWNLOADED);
    	downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	downloadedIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
    	downloadedIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
    	downloadedIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
    	
    	sendBroadcast(downloadedIntent);
	}
	
	/**
	 * Sent when FileDownloader reports a transfer has started, once the entry is set to
	 * DOWNLOADING.
	 */
	final void broadcastDownloading(String from_uri, String to_path)
	{
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
		downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
		
		sendBroadcast(downloadingIntent);
	}
	
	/* BROADCASTER */
	final void broadcastDeleted(String from_uri, String to_path)
	{
    	Intent deletedIntent = new Intent();
    	deletedIntent.setAction(BROADCAST_DELETED);
    	deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	deletedIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
    	deletedIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
    	
    	sendBroadcast(deletedIntent);    		

	}
	
	/**
	 * Tells clients that the cache file named here was written.
	 */
	final void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		
    	sendBroadcast(savedIntent);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		
    	sendBroadcast(loadedIntent);		
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		
    	sendBroadcast(cancelledIntent);		
	}
	
	/**
	 * Puts its single argument in EXTRA_FILE; FileDownloaderReceiver calls it with the
	 * downloader's error message.
	 */
	final void broadcastFileError(String file)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(AudioCacheService.EXTRA_FILE, file);
		
    	sendBroadcast(errorIntent);		
	}
	
	/**
	 * Like broadcastFileError but carries both the file and a separate message extra.
	 */
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		errorIntent.putExtra(AudioCacheService.EXTRA_FILE, file);
		
    	sendBroadcast(errorIntent);		
	}
	
	/**
	 * Error with an empty EXTRA_FILE, used when no file name or message is available.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
		
    	sendBroadcast(errorIntent);			
	}

	/**
	 * The URI goes in EXTRA_FILE and the status as its enum name, so receivers can rebuild it with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		statusIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
		
    	sendBroadcast(statusIntent);		
	}

	/**
	 * Applies FileDownloader broadcasts to the map and rebroadcasts them under this service's
	 * action names.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service)
		{
			super();
		
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		
			// Only URIs already in the map are updated; broadcasts for unknown URIs are dropped.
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
		
			// This if starts its own chain, separate from the DOWNLOADING check; since the actions
			// differ, at most one branch runs for each intent.
			if ("com.torvevio.turqia.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0 && service.cacheMap.contains(from_uri))
				{
					String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// Availability is set before the status, so anything reacting to DOWNLOADED
					// sees the entry as available.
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
				
					// A non-empty message is sent as the file extra of the error broadcast;
					// otherwise a bare error is sent.
					if (error_message != null && error_message.length() > 0)
						service.broadcastFileError(error_message);
					else
						service.broadcastError();
				}
			}
		}
	}

	/**
	 * Ends a save started by saveCache and then starts any queued load.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			super();
		
			this.service = service;
		}
	
		/**
		 * All three outcomes clear the save state and load queuedItem, so a switch of cache file
		 * goes ahead even if the save failed or was cancelled.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torvevio.turqia.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// Replies for any file other than the pending save are ignored.
				if (filename != null && filename.equals(service.savingFileName))
				{
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFileName = "";
				
					// queuedItem is cleared here as well as inside loadCache, so it is empty even
					// if loadCache declined to start a load.
					if (service.queuedItem != null && service.queuedItem.length() > 0)
					{
						service.loadCache(service.queuedItem);
						service.queuedItem = "";
					}
				}
			}
			else if ("com.torvevio.turqia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// A cancelled save still rebroadcasts CANCELLED with the file name before the
				// queued load starts.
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
				// A failed save sends a generic error without the file name.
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

	/**
	 * Ends a load started by loadCache; on success the loaded map replaces the current one.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			super();
		
			this.service = service;
		}
	
		/**
		 * Only LOADED changes cacheFileName or cacheMap; on CANCELLED or ERROR the previous map
		 * and file name stay in place.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		
			if ("com.torvevio.turqia.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// Replies for a file other than the pending load are ignored.
				if (filename != null && filename.equals(service.loadingFileName))
				{
					service.cacheFileName = filename;
					// The old map is dropped without saving; setCurrentItem saves it before
					// queuing the load.
					service.cacheMap = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

					// Clears the queue if the loaded file was the queued one, so it is not loaded
					// a second time.
					if (filename.equals(service.queuedItem))
						service.queuedItem = "";
				
					// The new map gets a LoaderCacheListener built from this receiver, not the
					// ServiceCacheListener set in onCreate.
					service.cacheMap.setListener(new LoaderCacheListener(this));
				
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("com.torvevio.turqia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// A cancelled load clears the loading state and rebroadcasts CANCELLED with the
				// file name.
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

				// A failed load clears the loading state and sends a generic error without the
				// file name.
				if (filename != null && filename.equals(service.loadingFileName))
				{
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}

	}
}

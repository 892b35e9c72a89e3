/*
 * Download intents are handled in order on the IntentService worker, while onStartCommand runs on
 * the main thread. currentUri and cancelled are the only state the two threads share, hence
 * volatile. A response is rejected before any file is opened when its code is 400 or higher or its
 * content type starts with an unacceptable prefix. Every broadcast carries EXTRA_FROM_URI and the
 * default category, built by reply().
 */
package com.torvevio.turqia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time off the main thread,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A failed or cancelled transfer
 * leaves no file. Without EXTRA_OVERWRITE a file already at EXTRA_TO_PATH is kept and reported
 * DOWNLOADED.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.torvevio.turqia.FileDownloader.action.CANCEL";
	
	/**
	 * The URI being fetched, and whether a CANCEL for it arrived.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A CANCEL acts here, as it arrives on the main thread; queued behind the transfer it does
	 * nothing more.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String uri = currentUri;
		
		// Matches only the URI being transferred right now. A cancel for a queued or unknown URI
		// is ignored, and that queued request still runs later.
		if (ACTION_CANCEL.equals(intent.getAction()) && uri != null && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))
			cancelled = true;
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Its turn in the queue ends here without touching currentUri or cancelled.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		
		String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// Built up front because both the already-present case and a finished transfer send it,
		// passing on the path and the autoplay flag.
		Intent downloaded = reply("DOWNLOADED", from_uri).putExtra(AudioCacheService.EXTRA_TO_PATH, to_path)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		File file = new File(to_path);
		
		// An existing file without overwrite is neither opened nor checked; it counts as
		// downloaded and no request is made.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
		{
			sendBroadcast(downloaded);
			return;
		}
		
		currentUri = from_uri;
		// Reset before the request so that a cancel from an earlier transfer doesn't carry over. A
		// cancel sent while this request still waited in the queue was already dropped, because
		// currentUri did not match it yet.
		cancelled = false;
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			
			int code = connection.getResponseCode();
			
			// For example, a 404 response throws here, so nothing is written and the catch sends
			// ERROR with "HTTP 404" and the reason phrase as its message.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			
			String type = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			
			// Prefix match: an entry of text/html rejects text/html; charset=utf-8. With no
			// content type or no list, every type is accepted.
			if (type != null && unacceptableMimeTypes != null)
				for (String unacceptable : unacceptableMimeTypes)
					if (type.startsWith(unacceptable))
						throw new IOException("Unacceptable content type " + type);
			
			// Sent only after the checks pass, so a rejected response goes straight to ERROR
			// without DOWNLOADING.
			sendBroadcast(reply("DOWNLOADING", from_uri).putExtra(AudioCacheService.EXTRA_TO_PATH, to_path));
			
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;
				
				// The flag is tested before each read, so a cancel takes effect at the next buffer
				// boundary; a read that is already blocked must return first.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			
			// The streams are closed by now, so the partial file can be deleted.
			if (cancelled)
			{
				file.delete();
				sendBroadcast(reply("CANCELLED", from_uri));
			}
			else
				sendBroadcast(downloaded);
		}
		catch (IOException e)
		{
			// Deletes whatever is at to_path, including a file that existed before this request
			// when overwrite was set.
			file.delete();
			sendBroadcast(reply("ERROR", from_uri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
			
			// Cleared on every outcome, so a later CANCEL for this URI matches nothing.
			currentUri = null;
		}
	}
	
	private Intent reply(String event, String from_uri)
	{
		// The event name is appended to a fixed prefix, for example giving the action ending in
		// broadcast.DOWNLOADED.
		Intent reply = new Intent("com.torvevio.turqia.FileDownloader.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
		return reply;
	}
}

/*
 * Drives AudioCacheService through started intents and through direct calls on the bound instance.
 * A local HttpServer on a free port serves "audio of <path>" bodies, answers /missing with 404,
 * gives /page an HTML type, and stalls /slow halfway until the release latch opens. await repeats
 * hosting started intents, idling the main looper and checking a condition until it holds or ten
 * seconds pass. Broadcasts are collected in order, so assertions can check sequences.
 */
package com.torvevio.turqia;

import static com.torvevio.turqia.AudioCacheService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each job of AudioCacheService as an app uses it. The test is the host: it runs every intent that
 * is started in the service class that the intent names, one instance a class, and idles the main
 * looper for broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	/**
	 * Keyed by class name, so every intent for a class reaches the same instance; startService
	 * puts the service under test in here, so intents addressed to it reach that instance.
	 */
	final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
	/**
	 * Incremented for each delivered intent, so every startCommand gets a fresh id.
	 */
	int startId;
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Synchronized because server handler threads append while the test thread reads the size.
	 */
	final List<String> fetches = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * tearDown opens it too, so a stalled /slow handler cannot hold up server.stop.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Downloads are refused without mounted storage, so every test starts with it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
				BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED })
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Collects every matching broadcast; delivery happens only when the main looper is idled.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		controller = startService();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Extra threads keep a stalled /slow response from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			fetches.add(path);
			if (path.startsWith("/missing"))
			{
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = ("audio of " + path).getBytes(UTF_8);
			// The HTML type is what downloadErrorsLeaveNoFile expects to end in ERROR for
			// /page.mp3.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length covers the whole body, so the client keeps reading until the
			// second half is sent.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// The slow file is held half sent until the test releases it.
				int half = body.length / 2;
				out.write(body, 0, half);
				out.flush();
				if (path.startsWith("/slow"))
					release.await(10, TimeUnit.SECONDS);
				out.write(body, half, body.length - half);
			}
			catch (InterruptedException e)
			{
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	/** Creates an AudioCacheService as Android does and binds it as a client. */
	ServiceController<AudioCacheService> startService()
	{
		ServiceController<AudioCacheService> created = Robolectric.buildService(AudioCacheService.class).create();
		hosted.put(AudioCacheService.class.getName(), created);
		// onBind is called directly and the binder unwrapped, as a client in the same process
		// would.
		service = ((AudioCacheBinder) created.get().onBind(new Intent(app, AudioCacheService.class))).getService();
		return created;
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Intent command(String action, String extra, String value)
	{
		// An explicit component names the class that runStartedServices will instantiate.
		return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
	}

	/** The host's part: each started intent runs in the service class that it names. */
	void runStartedServices() throws Exception
	{
		Intent intent;
		// Runs until the queue is empty, so intents started while earlier ones were handled also
		// run in this pass.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (!hosted.containsKey(name))
				hosted.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			hosted.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	void await(BooleanSupplier condition) throws Exception
	{
		// Polls every 10 ms for up to ten seconds, then fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			runStartedServices();
			// Idling delivers pending broadcasts and other main-thread posts, such as AsyncTask
			// results, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
		}
		fail("timed out");
	}

	List<String> received(String action, String extra)
	{
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				values.add(intent.getStringExtra(extra));
		return values;
	}

	void download(String uri, CacheStatus end) throws Exception
	{
		app.startService(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
		await(() -> service.getStatus(uri) == end);
	}

	@Test
	public void startAndBindAnswersForUnknownUri()
	{
		List<Class<?>> receivers = new ArrayList<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			receivers.add(wrapper.getBroadcastReceiver().getClass());
		assertTrue(receivers.contains(AudioCacheService.FileDownloaderReceiver.class));
		assertTrue(receivers.contains(AudioCacheService.AudioCacheSaverReceiver.class));
		assertTrue(receivers.contains(AudioCacheService.AudioCacheLoaderReceiver.class));
		assertSame(controller.get(), service);
		// Reads of an unknown URI give CacheItem's defaults and do not add the URI.
		assertEquals(CacheStatus.NONE, service.getStatus("http://unknown/"));
		assertEquals(CacheStatus.NONE, service.getItem("http://unknown/").status);
		assertEquals("", service.getItem("http://unknown/").localPath);
		assertEquals("", service.getLocalPath("http://unknown/"));
		assertFalse(service.isCached("http://unknown/"));
		assertFalse(service.contains("http://unknown/"));
	}

	@Test
	public void downloadFetchesFilesAndTellsEachChange() throws Exception
	{
		String a = url("/a.mp3"), b = url("/b.mp3");
		List<String> heard = new ArrayList<>();
		service.setListener((uri, status) -> {
			if (uri.equals(a))
				heard.add(status.name());
		});
		// Started without waiting, so a is queued ahead of b and the DOWNLOADING order shows one
		// transfer at a time.
		app.startService(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, a));
		download(b, CacheStatus.DOWNLOADED);
		await(() -> service.getStatus(a) == CacheStatus.DOWNLOADED);

		for (String uri : new String[] { a, b })
		{
			assertTrue(service.isCached(uri));
			String path = uri.substring(uri.lastIndexOf('/'));
			assertEquals("audio of " + path, new String(Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()), UTF_8));
		}
		assertEquals(List.of(a, b), received(BROADCAST_DOWNLOADING, EXTRA_FROM_URI));
		assertEquals(2, received(BROADCAST_DOWNLOADED, EXTRA_FROM_URI).size());
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (a.equals(intent.getStringExtra(EXTRA_FILE)))
				statuses.add(intent.getStringExtra(EXTRA_STATUS));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		// The client listener hears the same sequence that was broadcast.
		assertEquals(statuses, heard);
	}

	@Test
	public void downloadStartsNothingWithoutUriOrStorage()
	{
		// An empty URI and unmounted storage are both refused before any intent is started.
		assertFalse(service.downloadAudio("", false, false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.downloadAudio(url("/a.mp3"), false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadErrorsLeaveNoFile() throws Exception
	{
		for (String uri : new String[] { url("/missing.mp3"), url("/page.mp3") })
		{
			download(uri, CacheStatus.ERROR);
			assertFalse(new File(service.getLocalPath(uri)).exists());
			assertFalse(service.isCached(uri));
		}
		assertEquals(2, received(BROADCAST_ERROR, EXTRA_FILE).size());
	}

	@Test
	public void cachedFileIsNotFetchedAgainUnlessGone() throws Exception
	{
		String a = url("/a.mp3");
		download(a, CacheStatus.DOWNLOADED);
		// Already cached: true is returned, but nothing is started and ALREADY_IN_CACHE is sent
		// instead.
		assertTrue(service.downloadAudio(a, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(a), received(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI));

		assertTrue(service.downloadAudio(a, true, false));
		await(() -> service.getStatus(a) == CacheStatus.DOWNLOADED);
		// Even with the second flag set, the file on disk is reused, so there is still only one
		// fetch.
		assertEquals(1, fetches.size());

		// With the file gone, the next download fetches again, so the cache checks the disk and
		// not only the map.
		new File(service.getLocalPath(a)).delete();
		download(a, CacheStatus.DOWNLOADED);
		assertEquals(2, fetches.size());
		assertTrue(new File(service.getLocalPath(a)).exists());
	}

	@Test
	public void cancelStopsTransferAndLeavesNoFile() throws Exception
	{
		String slow = url("/slow.mp3");
		// Waits only for DOWNLOADING, because the /slow handler is holding back the rest of the
		// body.
		download(slow, CacheStatus.DOWNLOADING);
		File file = new File(service.getLocalPath(slow));
		// Makes sure the first half reached the file, so that its later removal shows something.
		await(() -> file.length() > 0);
		service.cancelDownload(slow);
		// Delivers the CANCEL to the downloader's onStartCommand while its worker is still blocked
		// in read.
		runStartedServices();
		// Lets the blocked read return so that the loop sees the flag and stops.
		release.countDown();
		await(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void deleteRemovesFile() throws Exception
	{
		String a = url("/a.mp3");
		download(a, CacheStatus.DOWNLOADED);
		String path = service.getLocalPath(a);
		app.startService(command(ACTION_DELETE, EXTRA_FROM_URI, a));
		await(() -> received(BROADCAST_DELETED, EXTRA_FROM_URI).contains(a));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(a));
		assertEquals(CacheStatus.READY, service.getStatus(a));
		// A URI with no entry cannot be deleted.
		assertFalse(service.deleteItem(url("/unknown.mp3")));
	}

	@Test
	public void savedCacheLoadsInFreshService() throws Exception
	{
		String a = url("/a.mp3");
		download(a, CacheStatus.DOWNLOADED);
		String path = service.getLocalPath(a);
		app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
		await(() -> received(BROADCAST_SAVED, EXTRA_FILENAME).contains("com.torvevio.turqia_cache.dat"));
		assertTrue(app.getFileStreamPath("com.torvevio.turqia_cache.dat").exists());

		// A fresh instance can get the entry only from the saved file.
		controller.destroy();
		startService();
		app.startService(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("com.torvevio.turqia_cache.dat"));
		assertTrue(service.isCached(a));
		assertEquals(path, service.getLocalPath(a));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(a));

		// The loaded map goes on telling status changes.
		broadcasts.clear();
		service.setStatus(a, CacheStatus.READY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(a), received(BROADCAST_STATUS_CHANGE, EXTRA_FILE));
	}

	@Test
	public void unreadableCacheFileGivesError() throws Exception
	{
		// A directory in place of the file makes reading it fail.
		assertTrue(app.getFileStreamPath("broken.dat").mkdirs());
		app.startService(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "broken.dat"));
		await(() -> received(BROADCAST_ERROR, EXTRA_FILE).contains(""));
		assertTrue(received(BROADCAST_LOADED, EXTRA_FILENAME).isEmpty());
	}

	@Test
	public void setCurrentItemSavesCurrentThenLoadsNew() throws Exception
	{
		service.setCurrentItem("first.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("first.dat"));
		// Changes the map loaded from first.dat, so the switch must save it.
		service.setAvailable("http://x/a.mp3", true);

		service.setCurrentItem("second.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("second.dat"));
		// Switching saves the current file before loading the next one, and second.dat starts as
		// an empty map.
		assertEquals(List.of("first.dat"), received(BROADCAST_SAVED, EXTRA_FILENAME));
		assertFalse(service.isCached("http://x/a.mp3"));

		service.setCurrentItem("first.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).size() == 3);
		assertTrue(service.isCached("http://x/a.mp3"));
	}

	@Test
	public void askingForCurrentFileDropsPendingSwitch() throws Exception
	{
		service.setCurrentItem("first.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("first.dat"));
		service.setCurrentItem("second.dat");
		// Asking for the current file again before the switch finishes drops the pending load,
		// leaving no intent queued.
		service.setCurrentItem("first.dat");
		await(() -> received(BROADCAST_SAVED, EXTRA_FILENAME).contains("first.dat"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failedSaveStillSwitches() throws Exception
	{
		service.setCurrentItem("first.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("first.dat"));
		// A directory under that name makes the save fail, yet the switch still goes on to load
		// second.dat.
		assertTrue(app.getFileStreamPath("first.dat").mkdirs());
		service.setCurrentItem("second.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("second.dat"));
		assertEquals(List.of(""), received(BROADCAST_ERROR, EXTRA_FILE));
	}

	@Test
	public void destroySavesCurrentFileThenAnswersNeutral() throws Exception
	{
		String a = url("/a.mp3");
		service.setCurrentItem("current.dat");
		await(() -> received(BROADCAST_LOADED, EXTRA_FILENAME).contains("current.dat"));
		download(a, CacheStatus.DOWNLOADED);
		controller.destroy();
		await(() -> app.getFileStreamPath("current.dat").exists());
		// After destroy the service answers with defaults and refuses downloads and deletes.
		assertFalse(service.isCached(a));
		assertEquals("", service.getLocalPath(a));
		assertEquals(CacheStatus.NONE, service.getStatus(a));
		assertFalse(service.downloadAudio(a, false, false));
		assertFalse(service.deleteItem(a));

		startService();
		// A new instance reading the same file gets the entry back.
		service.setCurrentItem("current.dat");
		await(() -> service.isCached(a));
	}
}

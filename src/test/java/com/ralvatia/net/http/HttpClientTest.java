/*
 * Checks the HTTP client against a loopback HttpServer started fresh before each test and stopped
 * after it. The server records every request in seen as method, raw query and body, answers
 * "hello" with status 200, sends a 10000-byte pattern for /big and status 404 for /missing, and
 * delays one second when the query is slow=1. Async calls report through Recorder or
 * DownloadRecorder, whose latch lets the test thread block until a callback ends the call. Sync
 * calls and the network check are asserted directly.
 */
package com.ralvatia.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Written on a server pool thread and read on the test thread, so volatile makes the latest
	 * request visible after the latch wait.
	 */
	private volatile String seen;
	private final byte[] big = new byte[10000];

	@Before
	public void startServer() throws IOException {
		// Each byte is its index truncated to a byte, so the pattern repeats every 256 bytes and a
		// misplaced chunk changes the file.
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which base then reads back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A GET with params a and b gives "GET a=1&b=x+y ": the trailing space stands for the
			// empty body, and a request without a query shows "null".
			seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String path = exchange.getRequestURI().getPath();
			if ("slow=1".equals(exchange.getRequestURI().getRawQuery())) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			byte[] body = path.equals("/big") ? big : "hello".getBytes("UTF-8");
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// A cached pool serves each exchange on its own thread, so a sleeping slow=1 request does
		// not hold up a second request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The socket is closed on return, so the port is released and nothing listens on it when the
	 * URL is used.
	 */
	private static String refusedUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/**
	 * LinkedHashMap keeps a before b, so the encoded string has a fixed order, and "x y" checks
	 * that a space is sent as "+".
	 */
	private static Map<String, String> params() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "x y");
		return params;
	}

	/** Holds the error an async call reports and lets the test wait for the call to end. */
	private static class Callbacks {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Exception error;

		public void onThrowException(Exception e) {
			error = e;
			done.countDown();
		}

		void await() throws InterruptedException {
			// Waits at most ten seconds, so a call that never reports fails instead of hanging the
			// run.
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
		}
	}

	/** Records a response as its status and body. */
	private static class Recorder extends Callbacks implements HttpClient.ResponseLisenter {
		volatile String body;

		@Override
		public void onResponse(HttpResponse response) {
			try {
				body = response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
				// A failed body read is kept as the error, and the latch is still counted down so
				// await() returns.
				error = e;
			}
			done.countDown();
		}
	}

	@Test
	public void httpGetSendsEncodedQueryAndReportsRefusedConnection() throws Exception {
		Recorder ok = new Recorder();
		HttpClient.httpGet(base + "/get", params(), ok);
		ok.await();
		assertEquals("200 hello", ok.body);
		assertEquals("GET a=1&b=x+y ", seen);

		Recorder refused = new Recorder();
		HttpClient.httpGet(refusedUrl(), null, refused);
		refused.await();
		assertTrue(refused.error instanceof IOException);

		Recorder unencoded = new Recorder();
		HttpClient.httpGet(base + "/a b", null, unencoded);
		unencoded.await();
		// A raw space in the path makes the failure arrive through onThrowException instead of
		// being thrown to the caller.
		assertTrue(unencoded.error instanceof IllegalArgumentException);
	}

	@Test
	public void httpPostSendsFormBody() throws Exception {
		Recorder ok = new Recorder();
		HttpClient.httpPost(base + "/post", params(), ok);
		ok.await();
		assertEquals("200 hello", ok.body);
		// The raw query is "null" here because the parameters travel only in the form-encoded
		// body.
		assertEquals("POST null a=1&b=x+y", seen);

		Recorder unencoded = new Recorder();
		HttpClient.httpPost(base + "/a b", params(), unencoded);
		unencoded.await();
		assertTrue(unencoded.error instanceof IllegalArgumentException);
	}

	/** Records a download's callbacks. */
	private static class DownloadRecorder extends Callbacks implements HttpClient.FileDownloadLisenter {
		final List<Long> positions = new ArrayList<Long>();
		final List<Integer> lengths = new ArrayList<Integer>();
		/**
		 * -2 marks a callback that never ran, apart from any length a real callback could pass.
		 */
		long startLength = -2;
		long completeLength = -2;

		@Override
		public void onStart(File file, long totalLength) {
			startLength = totalLength;
		}

		@Override
		public void onDownloading(File file, long pos, int readLength) {
			positions.add(pos);
			lengths.add(readLength);
		}

		@Override
		public void onComplete(File file, long totalLength) {
			completeLength = totalLength;
			done.countDown();
		}
	}

	@Test
	public void downloadStreamsBodyWithOffsetsAndRejectsOtherStatus() throws Exception {
		File file = tmp.newFile("big.bin");
		DownloadRecorder ok = new DownloadRecorder();
		HttpClient.download(base + "/big", file.getPath(), ok);
		ok.await();
		assertEquals(null, ok.error);
		assertArrayEquals(big, Files.readAllBytes(file.toPath()));
		assertEquals(big.length, ok.startLength);
		assertEquals(big.length, ok.completeLength);
		// More than one onDownloading call shows the body is written in chunks rather than in one
		// piece.
		assertTrue(ok.positions.size() > 1);
		// Each position must equal the sum of earlier lengths; chunks of 4096, 4096 and 1808 would
		// give positions 0, 4096 and 8192 and end at 10000.
		long offset = 0;
		for (int i = 0; i < ok.positions.size(); i++) {
			assertEquals(offset, ok.positions.get(i).longValue());
			offset += ok.lengths.get(i);
		}
		assertEquals(big.length, offset);

		DownloadRecorder missing = new DownloadRecorder();
		HttpClient.download(base + "/missing", tmp.getRoot() + "/missing.bin", missing);
		missing.await();
		assertTrue(missing.error instanceof RuntimeException);
		assertTrue(missing.error.getMessage().contains("404"));
		// completeLength still at -2 shows onComplete was never called for the 404 response.
		assertEquals(-2, missing.completeLength);
	}

	@Test
	public void httpGetSyncReturnsBodyAndThrowsRefusedConnection() throws Exception {
		assertEquals("hello", HttpClient.httpGetSync(base + "/sync", params()));
		assertEquals("GET a=1&b=x+y ", seen);
		try {
			HttpClient.httpGetSync(refusedUrl(), null);
			fail("no exception");
		} catch (IOException expected) {
		}
	}

	@Test
	public void httpGetSyncWaitsForItsOwnResultWhenAnotherCallSharesTheUrl() throws Exception {
		final String url = base + "/shared";
		final Map<String, String> slow = new LinkedHashMap<String, String>();
		slow.put("slow", "1");
		// The first call is held one second by slow=1; after 300 ms a second call to the same URL
		// starts, and each must return its own "hello" within the time limits.
		FutureTask<String> first = new FutureTask<String>(() -> HttpClient.httpGetSync(url, slow));
		new Thread(first).start();
		Thread.sleep(300);
		assertEquals("hello", HttpClient.httpGetSync(url, null));
		assertEquals("hello", first.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void isNetworkConnectedFollowsActiveNetwork() {
		// The application context's connectivity manager starts with an active network, a null
		// context gives false, and clearing the active network info makes the check false.
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(HttpClient.isNetworkConnected(context));
		assertFalse(HttpClient.isNetworkConnected(null));
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(HttpClient.isNetworkConnected(context));
	}
}

/*
 * Runs HTTP GET and POST requests and file downloads on a shared pool of worker threads, reports
 * each outcome through listener callbacks, and also offers a blocking GET and a
 * network-availability check. Each request builds its URL or form body from a key/value map, runs
 * it with a fresh DefaultHttpClient, and shuts that client down after the callback returns, so
 * listeners must consume the response inside onResponse. download and httpGetSync reuse the GET
 * path with their own listeners: one streams the body to a file, the other stores the body text
 * and wakes the waiting caller.
 */
package com.ralvatia.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	/**
	 * At most five requests queued through httpGet, httpPost or download run at once; later ones
	 * wait in the pool's queue.
	 */
	public static final int DEFAULT_MAX_CONNECT_COUNT = 5;

	/**
	 * Charset for query strings and form bodies; being a mutable static, a change affects every
	 * request built afterwards, while the sync listener decodes responses as utf-8 regardless.
	 */
	public static String DEFAULT_ENCODING = "UTF-8";

	/**
	 * The session Threads are handed to this pool as plain Runnables, so their run() executes on a
	 * pool thread and the Thread objects themselves are never started.
	 */
	private static ExecutorService connectThreadPool = Executors
			.newFixedThreadPool(DEFAULT_MAX_CONNECT_COUNT);

	/**
	 * Builds a GET whose query string is the URL-encoded params; with null params the URL is used
	 * unchanged. An exception thrown by onResponse itself also ends up in onThrowException. The
	 * response can be read only until onResponse returns; then the connection is shut down.
	 */
	private static Thread createHttpGetSessionThread(final String url,
			final Map<String, String> params, final ResponseLisenter lisenter) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> list = new LinkedList<BasicNameValuePair>();
				String r_url = url;
				// Each map entry becomes one name=value pair in the map's iteration order; for
				// example {q=a b} gives url?q=a+b.
				if (params != null) {
					Iterator<String> iter = params.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = params.get(key);
						BasicNameValuePair nvp = new BasicNameValuePair(key,
								value);
						list.add(nvp);
					}
					String param = URLEncodedUtils.format(list, DEFAULT_ENCODING);
					// The URL is expected to carry no query yet; whenever params is non-null a '?'
					// is appended, so an empty map yields url followed by a bare '?'.
					r_url += "?" + param;
				}
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpGet getMethod = new HttpGet(r_url);
					HttpResponse response = client.execute(getMethod);
					lisenter.onResponse(response);
				} catch (Exception e) {
					e.printStackTrace();
					lisenter.onThrowException(e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Sends params as a form-encoded request body; with null params the POST has no body. As with
	 * GET, the response can be read only until onResponse returns.
	 */
	private static Thread createHttpPostSessionThread(final String url,
			final Map<String, String> params, final ResponseLisenter lisenter) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> list = new LinkedList<BasicNameValuePair>();
				HttpPost httpPost;
				// An unparsable URL makes the HttpPost constructor throw IllegalArgumentException;
				// the listener is told and no request is sent.
				try {
					httpPost = new HttpPost(url);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					lisenter.onThrowException(e);
					return;
				}
				if (params != null) {
					Iterator<String> iter = params.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = params.get(key);
						BasicNameValuePair nvp = new BasicNameValuePair(key,
								value);
						list.add(nvp);
					}
					HttpEntity httpEntity;
					try {
						httpEntity = new UrlEncodedFormEntity(list,
								DEFAULT_ENCODING);
						httpPost.setEntity(httpEntity);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						lisenter.onThrowException(e);
					}
				}
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(httpPost);
					lisenter.onResponse(response);
				} catch (Exception e) {
					e.printStackTrace();
					lisenter.onThrowException(e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

	public static void httpGet(final String url,
			final Map<String, String> params, final ResponseLisenter lisenter) {
		connectThreadPool
				.execute(createHttpGetSessionThread(url, params, lisenter));
	}

	public static void httpPost(final String url,
			final Map<String, String> params, final ResponseLisenter lisenter) {
		connectThreadPool
				.execute(createHttpPostSessionThread(url, params, lisenter));
	}

	public static void download(final String url, final String path,
			final FileDownloadLisenter lisenter) {
		// Null params fetch the URL as given; the wrapping listener turns any status other than
		// 200 into a RuntimeException carrying the code, delivered to the caller's
		// onThrowException.
		Thread thread = createHttpGetSessionThread(url, null,
				new ResponseLisenter() {
					@Override
					public void onThrowException(Exception e) {
						e.printStackTrace();
						lisenter.onThrowException(e);
					}

					@Override
					public void onResponse(HttpResponse httpResponse) {
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity httpEntity = httpResponse.getEntity();
							InputStream in = null;
							OutputStream out = null;
							try {
								in = httpEntity.getContent();
								// A negative value here means the server sent no length, and that
								// value is what onStart and onComplete receive.
								long length = httpEntity.getContentLength();
								byte[] buf = new byte[1024 * 4];
								int size = 0;
								long pos = 0;
								File file = new File(path);
								lisenter.onStart(file, length);
								System.out.println("开始下载文件["+path+"]...");
								out = new FileOutputStream(file);
								// onDownloading gets the offset before the chunk is written: a
								// 10000-byte body read in full 4096-byte chunks gives (0,4096),
								// (4096,4096), (8192,1808).
								while ((size = in.read(buf)) > 0) {
									lisenter.onDownloading(file, pos, size);
									out.write(buf, 0, size);
									pos += size;
								}
								System.out.println("文件["+path+"]下载完成...");
								lisenter.onComplete(file, length);
							} catch (Exception e) {
								e.printStackTrace();
								// Goes through the wrapper's own onThrowException, which forwards
								// to the caller's listener.
								onThrowException(e);
							} finally {
								// Streams are closed here, before onResponse returns and the GET
								// thread shuts the connection manager down; close errors are only
								// printed.
								try {
									if (out != null) {
										out.close();
									}
									if (in != null) {
										in.close();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							onThrowException(new RuntimeException("服务器错误："
									+ httpResponse.getStatusLine()
											.getStatusCode()));
						}
					}
				});
		connectThreadPool.execute(thread);
	}

	public static interface ResponseLisenter {
		public void onThrowException(Exception e);

		public void onResponse(HttpResponse response);
	}

	public static interface FileDownloadLisenter {
		public void onStart(File file, long totalLength);

		public void onDownloading(File file, long pos, int readLength);

		public void onComplete(File file, long totalLength);

		public void onThrowException(Exception e);
	}

	/**
	 * Returns false for a null context or when no network is active; otherwise reports whether the
	 * active network is available.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * Blocks the caller until the GET ends, then returns the body decoded as utf-8 or rethrows the
	 * exception the request produced, including one from an unparsable URL.
	 */
	public static String httpGetSync(String url, Map<String, String> params) throws Exception {
		HttpResponseSyncLisenter lisenter = new HttpResponseSyncLisenter(url, Thread.currentThread());
		Thread thread = createHttpGetSessionThread(url, params, lisenter);
		// the listener notifies on url once the request has finished or failed
		synchronized (url) {
			// Starting the thread while holding the url monitor means the listener's notifyAll
			// cannot run until wait() releases it, so the wake-up is not lost. This thread is
			// started directly, so the pool's limit of five does not apply.
			// Another call waiting on the same url String, or a spurious wake-up, can wake this one
			// early, so it waits until done.
			thread.start();
			while (!lisenter.done) {
				url.wait();
			}
		}
		Exception ex = lisenter.getException();
		if(ex!=null){
			throw ex;
		}
		return lisenter.getContent();
	}
	
	public static class HttpException extends Exception{

		public HttpException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Holds the outcome of one synchronous GET: onResponse reads the entity into content before
	 * the connection is shut down, and either callback sets done and wakes threads waiting on
	 * syncObject, which httpGetSync sets to the url string.
	 */
	private static class HttpResponseSyncLisenter implements HttpClient.ResponseLisenter{
		private Object syncObject;
		@SuppressWarnings("unused")
		private Thread callThread;
		private HttpResponse httpResponse;
		private Exception exception;
		private String content;
		/** Set under syncObject once the result or the error is stored. */
		private boolean done;
		public HttpResponseSyncLisenter(Object syncObject, Thread callThread) {
			this.syncObject = syncObject;
			this.callThread = callThread;
		}

		@Override
		public void onResponse(HttpResponse response) {
			this.httpResponse = response;
			try {
				// A failure while reading the body goes through onThrowException, so done is still
				// set and the waiting caller is released.
				this.content = EntityUtils.toString(response.getEntity(), "utf-8");
			} catch (Exception e) {
				onThrowException(e);
				return;
			}
			synchronized (this.syncObject) {
				this.done = true;
				this.syncObject.notifyAll();
			}
		}

		@Override
		public void onThrowException(Exception e) {
			this.exception = e;
			synchronized (this.syncObject) {
				this.done = true;
				this.syncObject.notifyAll();
			}
		}

		public String getContent() {
			return content;
		}

		public HttpResponse getHttpResponse() {
			return httpResponse;
		}

		public void setHttpResponse(HttpResponse httpResponse) {
			this.httpResponse = httpResponse;
		}

		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}
	}
}

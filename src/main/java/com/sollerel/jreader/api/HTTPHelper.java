/*
 * Keeps one pooled Apache HTTP client for the whole app, builds GET and POST requests with shared
 * headers and query parameters, runs them, and turns the response body into a reader or a file on
 * disk. Callers usually take default parameters, build a request with getDefaultHTTPGet or
 * getDefaultHTTPPost, optionally add headers or a body, then execute it. Execution lazily creates
 * the shared client under a lock and wraps a fixed set of network failures in HandledIOException.
 * Any other IOException is rethrown as is. A status other than 200 releases the body and throws
 * HttpResponseException, and the GET path also records request details in AcraHelper first.
 */
package com.sollerel.jreader.api;

import android.content.Context;
import android.util.Log;

import com.sollerel.jreader.exception.HandledIOException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;

/**
 * Single-constant enum used as a process-wide singleton, so the client and connection manager
 * below exist once per process.
 */
public enum HTTPHelper {

	INSTANCE;

	public static final String USER_AGENT = "JReader";
	public static final int IO_BUFFER_SIZE = 1024;

	/**
	 * Sent on every request built by getDefaultHTTPGet or getDefaultHTTPPost. setHeader replaces
	 * any earlier header with the same name.
	 */
	private final BasicHeader HEADER_USER_AGENT = new BasicHeader("User-Agent", "JReader; accept gzip;");
	private final BasicHeader HEADER_ACCEPT_GZIP = new BasicHeader("Accept-Encoding", "gzip");
	private final BasicHeader HEADER_REFERER = new BasicHeader("Referer", "JReader");

	private static final String TAG = "HTTPHelper";

	/**
	 * Null until the first getDefaultHttpClient call, then reused. It is assigned together with
	 * threadSafeClientConnManager inside the same synchronized method, so the two are set as a
	 * pair.
	 */
	private static DefaultHttpClient defaultHttpClient;
	private ThreadSafeClientConnManager threadSafeClientConnManager;

	/**
	 * Passed to DefaultHttpRequestRetryHandler with requestSentRetryEnabled true, so a request may
	 * be retried up to twice even after it was fully sent.
	 */
	private static final int HTTP_CLIENT_MAX_RETRIES = 2;

	// //////////////////////////////
	// Default HTTP routines
	// //////////////////////////////

	public final synchronized DefaultHttpClient getDefaultHttpClient() {
		// Reuse path: pooled connections whose keep-alive has expired are closed before the shared
		// client is handed out again.
		if (defaultHttpClient != null) {
			threadSafeClientConnManager.closeExpiredConnections();
			return defaultHttpClient;
		}
		
		// Throwaway client used only for its default params. The client that is stored and
		// returned is built below on top of the pooled manager.
		final DefaultHttpClient client = new DefaultHttpClient();
		// The same verifier is also installed as the process-wide default for HttpsURLConnection
		// further down, which affects HTTPS outside this class too.
		final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		
		final SchemeRegistry registry = new SchemeRegistry();
		final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		// Maps "https" to port 443 and "http" to port 80 for the pooled connection manager.
		registry.register(
				new Scheme("https", socketFactory, 443));
		registry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		this.threadSafeClientConnManager = new ThreadSafeClientConnManager(
				client.getParams(), registry);
		final HttpParams httpParams = client.getParams();
		// 5000 ms limit for opening a connection. No read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		client.setParams(httpParams);
		defaultHttpClient = new DefaultHttpClient(threadSafeClientConnManager,
				client.getParams());
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		
		// The retry handler is attached to the stored client only after construction, so every
		// caller of this method gets it.
		defaultHttpClient
				.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
						HTTP_CLIENT_MAX_RETRIES, true));
		return defaultHttpClient;
	}

	/**
	 * Builds a new mutable list on each call so callers can append to it. For example it returns
	 * client=JReader, output=json, ck=<current millis>, and ck differs between calls.
	 */
	public final List<NameValuePair> getDefaultHTTPGetParams() {
		List<NameValuePair> httpGetParams = new LinkedList<NameValuePair>();
		httpGetParams.add(new BasicNameValuePair("client", USER_AGENT));
		httpGetParams.add(new BasicNameValuePair("output", "json"));
		httpGetParams.add(new BasicNameValuePair("ck", String.valueOf(System
				.currentTimeMillis())));

		return httpGetParams;
	}

	public final HttpGet getDefaultHTTPGet(String strURL,
			List<NameValuePair> httpGetParams, String authToken) {

    // Appends parameters as a UTF-8 form-encoded query, e.g. [client=JReader, output=json] gives
    // "?client=JReader&output=json". A '?' is always added, so strURL is expected to have no query
    // part yet.
    if (httpGetParams != null && (!httpGetParams.isEmpty())) {
      strURL += ('?' +
          URLEncodedUtils.format(httpGetParams, "utf-8"));
    }

		HttpGet httpGet = new HttpGet(strURL);
		httpGet.setHeader(HEADER_USER_AGENT);
		httpGet.setHeader(HEADER_ACCEPT_GZIP);
		httpGet.setHeader(HEADER_REFERER);
    // Authorization is added only for a non-empty token, as "GoogleLogin auth=<token>". A null or
    // empty token sends the request without it.
    if (authToken != null && authToken.length() > 0) {
      BasicHeader HEADER_AUTHORIZATION = new BasicHeader("Authorization", "GoogleLogin auth=" + authToken);
      httpGet.setHeader(HEADER_AUTHORIZATION);
    }

		return httpGet;
	}

	/**
	 * A null or empty name or value is silently ignored. Otherwise the header replaces any
	 * existing header of that name. The same request is returned for chaining.
	 */
	public final HttpGet addHTTPGetHeader(HttpGet httpGet, String headerName,
			String headerValue) {

		if (headerName != null && headerName.length() > 0 && headerValue != null
        && headerValue.length() > 0) {
			httpGet.setHeader(new BasicHeader(headerName, headerValue));
		}
		return httpGet;
	}

	/**
	 * Returns the response only for status 200. The caller then owns the entity and must read or
	 * consume it so the pooled connection is released.
	 */
	public HttpResponse executeGet(HttpGet httpGet) throws IOException, HandledIOException {

		HttpResponse httpResponce = null;
		int responceStatus = 0;

		final HttpClient httpClient = getDefaultHttpClient();

		try {
			httpResponce = httpClient.execute(httpGet);
		} catch (IOException e) {
			String mgs = e.getMessage();
			// Known connectivity and protocol failures become HandledIOException, which lets
			// callers tell them apart from other I/O errors. Messages are lower-cased with
			// Locale.US so matching does not depend on the device locale.
			if (e instanceof ClientProtocolException 
					|| e instanceof MalformedChunkCodingException 
					|| e instanceof FileNotFoundException
					|| e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof SSLProtocolException
					|| e instanceof ConnectTimeoutException 
					|| e instanceof HttpHostConnectException 
					|| e instanceof NoHttpResponseException 
					|| e instanceof SSLPeerUnverifiedException) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && mgs.toLowerCase(Locale.US).contains("unable to resolve host \"www.google.com\"")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && mgs.toLowerCase(Locale.US).contains("connection to https://www.google.com refused")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection reset by peer")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof IOException && mgs.toLowerCase(Locale.US).contains("ssl handshake failure: i/o error during system call")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection timed out")) {
				throw new HandledIOException(e);
			}
			else {
				// Any IOException not matched above propagates unchanged.
				throw e;
			}
		}

		// Only 200 counts as success. For example 204 or 304 also lead to HttpResponseException.
		responceStatus = httpResponce.getStatusLine().getStatusCode();
		if (responceStatus != HttpStatus.SC_OK) {
			HttpEntity httpEntity = httpResponce.getEntity();
			
			StringBuilder stringBuilder = new StringBuilder();
			// Builds a diagnostic text: the full URL with query, each request header except
			// Authorization, and the visible text of the body.
			stringBuilder.append("\n").append("Url: ").append(httpGet.getURI().toString());
			if (httpGet.getAllHeaders() != null && httpGet.getAllHeaders().length > 0) {
				stringBuilder.append("\n\n").append("Headers: ");
				for (Header header: httpGet.getAllHeaders()) {
					// the auth token stays on the device
					if ("Authorization".equals(header.getName())) {
						continue;
					}
					stringBuilder.append("\n");
					stringBuilder.append(header.getName()).append(": ").append(header.getValue()).append("; ");
				}
			}
			if (httpEntity != null) {
				// Reads the body through executeGetReader so a gzip body is decoded. Jsoup then
				// strips markup and keeps only the page text.
				String html = Util.readerToString(executeGetReader(httpResponce));
				org.jsoup.nodes.Document doc = Jsoup.parse(html);
				stringBuilder.append("\n\n").append("Entity text: ").append(doc.text());
			}
			// Stored under the key GET_DATA before the exception is thrown, so the details are
			// attached to any report sent afterwards.
			AcraHelper.INSTANCE.putCustomData("GET_DATA", stringBuilder.toString());
			
			if (httpEntity != null) {
				// Finishes the entity so the pooled connection can be reused.
				httpEntity.consumeContent();
			}
			// Both the status code and the message carry the code, e.g. a 404 gives message "404".
			throw new HttpResponseException(responceStatus, String
					.valueOf(responceStatus));
		}

		return httpResponce;
	}

	/**
	 * Decodes gzip only when the first Content-Encoding header is "gzip" in any letter case;
	 * otherwise the raw stream is used. InputStreamReader is given no charset, so the platform
	 * default applies.
	 */
	public Reader executeGetReader(HttpResponse httpResponce) 
			throws IOException {
		
		InputStream inputStream;

		HttpEntity httpEntity = httpResponce.getEntity();

		Header contentEncoding = httpResponce
				.getFirstHeader("Content-Encoding");
		if (contentEncoding != null
				&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(httpEntity.getContent());
		} else {
			inputStream = httpEntity.getContent();
		}

		// Rejects an entity that has no content stream instead of returning a reader over null.
		if (inputStream == null) {
			throw new IOException("InputStream cannot be null");
		}
		
		return new BufferedReader(new InputStreamReader(inputStream));
	}

	/**
	 * Runs the GET, including its status check and failure mapping, and then wraps the body as in
	 * the overload above.
	 */
	public Reader executeGetReader(HttpGet httpGet) throws IOException, HandledIOException {
		HttpResponse httpResponce = executeGet(httpGet);
		return executeGetReader(httpResponce);
	}

	/**
	 * Parameter order is client, ck, T and output. T is present only for a non-empty postToken.
	 */
	public final List<NameValuePair> getDefaultHTTPPostParams(String postToken) {
		List<NameValuePair> httpPostParams = new LinkedList<NameValuePair>();
		httpPostParams.add(new BasicNameValuePair("client", USER_AGENT));
		httpPostParams.add(new BasicNameValuePair("ck", String
				.valueOf(System.currentTimeMillis())));
		if (postToken != null && postToken.length() > 0)
			httpPostParams.add(new BasicNameValuePair("T", postToken));
		httpPostParams.add(new BasicNameValuePair("output", "json"));

		return httpPostParams;
	}

	public final HttpPost getDefaultHTTPPost(String strURL,
			List<NameValuePair> httpPostParams, String authToken) {

		// POST parameters also go into the URL query string, not the body. A body is set
		// separately through setHTTPPostEntity.
		if (httpPostParams != null && !httpPostParams.isEmpty()) {
			strURL += ('?' + URLEncodedUtils.format(httpPostParams, "utf-8"));
		}

		HttpPost httpPost = new HttpPost(strURL);
		httpPost.setHeader(HEADER_USER_AGENT);
		httpPost.setHeader(HEADER_ACCEPT_GZIP);
		httpPost.setHeader(HEADER_REFERER);
		if (authToken != null && authToken.length() > 0) {
			BasicHeader HEADER_AUTHORIZATION = new BasicHeader("Authorization",
					"GoogleLogin auth=" + authToken);
			httpPost.setHeader(HEADER_AUTHORIZATION);
		}

		return httpPost;
	}

	public final HttpPost addHTTPPostHeader(HttpPost httpPost, String headerName,
			String headerValue) {

		if (headerName != null && headerName.length() > 0 && 
        headerValue != null && headerValue.length() > 0) {
			httpPost.setHeader(new BasicHeader(headerName, headerValue));
		}
		return httpPost;
	}

	/**
	 * Sends the data as UTF-8 bytes. Null or empty data leaves the request without a body. An
	 * encoding failure is only logged, and the request is returned unchanged.
	 */
	public final HttpPost setHTTPPostEntity(HttpPost httpPost, String postData) {

		try {
      if(postData != null && postData.length() > 0) {
        httpPost.setEntity(new ByteArrayEntity(postData.getBytes("UTF8")));
      }
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, "UnsupportedEncodingException while adding HTTP POST entity.");
		}

		return httpPost;
	}

	/**
	 * Same failure mapping as executeGet, except that SSLProtocolException is not in the type list
	 * here. It is wrapped only if its message matches one of the texts below. No diagnostics are
	 * recorded on a bad status.
	 */
	public final HttpResponse executePost(HttpPost httpPost) throws IOException, HandledIOException {

		HttpResponse httpResponce = null;
		int responceStatus = 0;

		final HttpClient httpClient = getDefaultHttpClient();

		try {
			httpResponce = httpClient.execute(httpPost);
		} catch (IOException e) {
			String mgs = e.getMessage();
			if (e instanceof ClientProtocolException 
					|| e instanceof MalformedChunkCodingException 
					|| e instanceof FileNotFoundException
					|| e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof ConnectTimeoutException 
					|| e instanceof HttpHostConnectException 
					|| e instanceof NoHttpResponseException 
					|| e instanceof SSLPeerUnverifiedException) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && mgs.toLowerCase(Locale.US).contains("unable to resolve host \"www.google.com\"")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && mgs.toLowerCase(Locale.US).contains("connection to https://www.google.com refused")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection reset by peer")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof IOException && mgs.toLowerCase(Locale.US).contains("ssl handshake failure: i/o error during system call")) {
				throw new HandledIOException(e);
			}
			else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection timed out")) {
				throw new HandledIOException(e);
			}
			else {
				throw e;
			}
		}

		responceStatus = httpResponce.getStatusLine().getStatusCode();
		if (responceStatus != HttpStatus.SC_OK) {
			// Releases the connection before throwing on a non-200 status.
			httpResponce.getEntity().consumeContent();
			throw new HttpResponseException(responceStatus, String
					.valueOf(responceStatus));
		}

		return httpResponce;
	}

	/**
	 * Executes the POST, then applies the same gzip detection and null check as
	 * executeGetReader(HttpResponse).
	 */
	public final Reader executePostReader(HttpPost httpPost)
			throws IOException, HandledIOException {
		
		InputStream inputStream;

		HttpResponse httpResponce = executePost(httpPost);

		HttpEntity httpEntity = httpResponce.getEntity();

		Header contentEncoding = httpResponce
				.getFirstHeader("Content-Encoding");
		if (contentEncoding != null
				&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(httpEntity.getContent());
		} else {
			inputStream = httpEntity.getContent();
		}

		if (inputStream == null) {
			throw new IOException("InputStream cannot be null");
		}
		
		return new BufferedReader(new InputStreamReader(inputStream));
	}

	/**
	 * For POSTs whose response body is not needed. Consuming the entity returns the connection to
	 * the pool.
	 */
	public final void executePostConsumeContent(HttpPost httpPost)
			throws IOException, HandledIOException {

		HttpResponse httpResponce = executePost(httpPost);

		HttpEntity httpEntity = httpResponce.getEntity();

		httpEntity.consumeContent();
	}

	/**
	 * Uses a bare HttpGet without the default headers, so no gzip is requested. It returns the
	 * saved file path, or null when the status is not 200 or the file turned out smaller than
	 * minFileSize. OutOfMemoryError, IllegalArgumentException and NullPointerException are turned
	 * into IOException naming the URI.
	 */
	public String downloadFile(URI uri, File destinationFile,
			long minFileSize) throws IOException, HandledIOException {
		
        final DefaultHttpClient httpClient = getDefaultHttpClient();
        try {
            final HttpGet httpGet = new HttpGet(uri);
            final HttpResponse httpResponce = httpClient.execute(httpGet);
            return writeHttpResponceToFile (httpResponce, destinationFile, minFileSize);
        }
        catch (OutOfMemoryError oom) {
            throw new IOException("OutOfMemoryError: " + uri.toString());
        }
        catch (IllegalArgumentException e) {
            throw new IOException("IllegalArgumentException: Invalid URL: " + uri.toString());
        }
        catch (NullPointerException e) {
            throw new IOException("NullPointerException: " + uri.toString());
        }
        catch (IOException e) {
        	// Same classification as executePost. Unmatched IOExceptions, including ones raised
        	// while writing the file, are rethrown unchanged.
        	String mgs = e.getMessage();
    		if (e instanceof ClientProtocolException 
					|| e instanceof MalformedChunkCodingException 
					|| e instanceof FileNotFoundException
					|| e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof ConnectTimeoutException 
					|| e instanceof HttpHostConnectException 
					|| e instanceof NoHttpResponseException 
					|| e instanceof SSLPeerUnverifiedException) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && mgs.toLowerCase(Locale.US).contains("unable to resolve host \"www.google.com\"")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && mgs.toLowerCase(Locale.US).contains("connection to https://www.google.com refused")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection reset by peer")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof IOException && mgs.toLowerCase(Locale.US).contains("ssl handshake failure: i/o error during system call")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection timed out")) {
    			throw new HandledIOException(e);
    		}
    		else {
    			throw e;
    		}
        }

    }

	/**
	 * Same as the URI overload. Here an IllegalArgumentException also covers a string that HttpGet
	 * cannot parse as a URI.
	 */
	public String downloadFile(String url, File destinationFile,
			long minFileSize) throws IOException, HandledIOException {
		
        final DefaultHttpClient httpClient = getDefaultHttpClient();
        try {
            final HttpGet httpGet = new HttpGet(url);
            final HttpResponse httpResponce = httpClient.execute(httpGet);
            return writeHttpResponceToFile (httpResponce, destinationFile, minFileSize);
        }
        catch (OutOfMemoryError oom) {
            throw new IOException("OutOfMemoryError: " + url.toString());
        }
        catch (IllegalArgumentException e) {
            throw new IOException("IllegalArgumentException: Invalid URL: " + url.toString());
        }
        catch (NullPointerException e) {
            throw new IOException("NullPointerException: " + url.toString());
        }
        catch (IOException e) {
        	String mgs = e.getMessage();
    		if (e instanceof ClientProtocolException 
					|| e instanceof MalformedChunkCodingException 
					|| e instanceof FileNotFoundException
					|| e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof ConnectTimeoutException 
					|| e instanceof HttpHostConnectException 
					|| e instanceof NoHttpResponseException 
					|| e instanceof SSLPeerUnverifiedException) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && mgs.toLowerCase(Locale.US).contains("unable to resolve host \"www.google.com\"")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && mgs.toLowerCase(Locale.US).contains("connection to https://www.google.com refused")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection reset by peer")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof IOException && mgs.toLowerCase(Locale.US).contains("ssl handshake failure: i/o error during system call")) {
    			throw new HandledIOException(e);
    		}
    		else if (mgs != null && e instanceof SSLException && mgs.toLowerCase(Locale.US).contains("connection timed out")) {
    			throw new HandledIOException(e);
    		}
    		else {
    			throw e;
    		}
        }

    }

	/**
	 * Creates the parent directories before looking at the status, so they exist even when nothing
	 * is saved.
	 */
	private String writeHttpResponceToFile(HttpResponse httpResponce,
			File destinationFile, long minFileSize) throws IOException {

		String result = null;

		File directory = new File(destinationFile.getParent());
		directory.mkdirs();

		HttpEntity httpEntity = httpResponce.getEntity();

		// A non-200 response saves nothing. Its entity is consumed if present, and null is
		// returned.
		if (httpResponce.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (httpEntity != null) {
				httpEntity.consumeContent();
			}
			return result;
		}
		else if (httpEntity == null) {
			throw (new IOException("Invalid HTTP entity."));
		}
		
		// A minFileSize of 0 disables the size check, and an unknown length (-1) still downloads.
		// For example, with minFileSize 1000, a declared length of 1000 is skipped, while 1001 or
		// -1 is downloaded.
		if(minFileSize == 0 || httpEntity.getContentLength() > minFileSize
				|| httpEntity.getContentLength() < 0) {
			try	{
				writeInputStreamToFile(httpEntity.getContent(), destinationFile);
			} catch (IOException e) {
                // Releases the connection before the write error propagates.
                httpEntity.consumeContent();
				throw e;
			}
			// Checks the real file size with >=, unlike the strict > used on the declared length.
			// With minFileSize 1000 and an unknown length, a 1000-byte file is kept and a 999-byte
			// file is deleted, giving null.
			if(minFileSize == 0 || destinationFile.length() >= minFileSize) {
            	result = destinationFile.toString();
            }
			else {
				destinationFile.delete();
			}
        }
		else {
            // known to be too small: skip the download
            httpEntity.consumeContent();
        }
        return result;
    }

	/**
	 * Overwrites any existing file, copying 1024 bytes at a time until read returns -1.
	 */
	private void writeInputStreamToFile (InputStream inputStream , File destinationFile) throws IOException {
		
        if (inputStream == null || destinationFile == null) {
        	throw new IOException("Arguments cannot be null!");
        }

        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
        try {
            final byte[] byteBuffer = new byte[IO_BUFFER_SIZE];
            int bytesRead = 0;
            while (-1 != (bytesRead = inputStream.read(byteBuffer))) {
            	outputStream.write(byteBuffer, 0, bytesRead);
            }
            // The output stream is closed also on failure; the input stream is never closed here.
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

	/**
	 * Splits values into batches of at most valuesPerQueryMax, and each batch starts with a fresh
	 * copy of initialHttpParams. Example: initial [client], key "i", values [a,b,c,d,e], max 2
	 * gives [client,i=a,i=b], [client,i=c,i=d] and [client,i=e].
	 */
	public List<List<NameValuePair>> buildHttpParamsList(List<NameValuePair> initialHttpParams, String key, List<?> values, int valuesPerQueryMax) {
		
		List<List<NameValuePair>> nameValuePairList = new ArrayList<List<NameValuePair>>();
		// Each batch gets its own copy, so adding pairs never changes initialHttpParams or earlier
		// batches.
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>(initialHttpParams);
		
		int counter = 1;
		Iterator<?> iterator = values.iterator();
        while (iterator.hasNext()) {
        	Object o = iterator.next();
                       
            nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(o)));
            
            // A batch is closed when it reaches the limit or after the last value. The counter
            // reset to 0 is then raised to 1 by the increment below, which counts the next value.
            // An empty values list yields an empty result, and a max of 1 or less puts each value
            // in its own batch.
            if (!iterator.hasNext() || counter >= valuesPerQueryMax) {
                nameValuePairList.add(nameValuePairs);
                nameValuePairs = new LinkedList<NameValuePair>(initialHttpParams);
                counter = 0;
            }
            counter++;
        }

        return nameValuePairList;
	}
	
	/**
	 * Gives <external cache dir>/images/<Util.adler(pageUrl)>, or null when there is no external
	 * cache directory or pageUrl is null.
	 */
	public String getImageCachePath (Context context, String pageUrl) {
		return ( (context.getExternalCacheDir()) != null && pageUrl != null) ? 
				(context.getExternalCacheDir().toString() + File.separator + "images" +
                File.separator + Util.adler(pageUrl)) : null;
	}
	
	/**
	 * Same scheme as getImageCachePath, but under an "html" folder, so the same page URL maps to
	 * the same file name in both folders.
	 */
	public String getHTMLCachePath (Context context, String pageUrl) {
		return ( (context.getExternalCacheDir()) != null && pageUrl != null) ? 
				(context.getExternalCacheDir().toString() + File.separator + "html" +
                File.separator + Util.adler(pageUrl) ) :  null;
	}

}

/*
 * Sends HTTP requests to one server, with a scheme, host, port and a fixed GET or POST chosen at
 * construction, and reports the outcome through a Callback as a JSONObject or a raw InputStream.
 * The perform overloads funnel down: Bundle or map parameters are encoded into an entity, headers
 * are added, and the last overload packs path, entity and headers into RemoteTaskParams. A JSON or
 * binary delegate then runs the request, either on the AsyncTask thread pool or inline on the
 * caller's thread when async is false. The delegate calls back into assembleCompleteURL,
 * addHeadersToRequest and the lazily built, per-instance HttpClient.
 */
package ata.core.clients;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ata.core.ATAApplication;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.io.CharStreams;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * RemoteClient Class is a assistant class that deals with making
 * remote calls to the API. JSON calls return a JSONObject, binary
 * calls return an InputStream.
 *
 */
public class RemoteClient implements Client {
	/**
	 * Chosen once per client; GET requests carry no body, so parameters encoded into an entity are
	 * only sent with POST.
	 */
	public enum Method { GET, POST }

	protected static final String TAG = RemoteClient.class.getSimpleName();
	
	/**
	 * Describes why a remote call failed.
	 *
	 */
	public static class Failure {
		/**
		 * A human-readable summary of the failure. 
		 */
		public final CharSequence friendlyMessage;
		
		/**
		 * The low-level explanation of what caused this failure. May be null.
		 */
		public final Throwable reason;
		
		public Failure(CharSequence friendlyMessage) {
			this.friendlyMessage = friendlyMessage;
			reason = null;
		}

		/**
		 * Narrows an untyped error object: a Failure comes back as is, and anything else,
		 * including null, is replaced by a generic Failure built from ErrorMessage.UNKNOWN.
		 */
		public static Failure coerce(Object errorMessage) {
			if (errorMessage != null && errorMessage instanceof Failure)
				return (Failure) errorMessage;

			return new Failure(ErrorMessage.UNKNOWN.getMessage());
		}

		public Failure(CharSequence friendlyMessage, Throwable reason) {
			this.friendlyMessage = friendlyMessage;
			this.reason = reason;
		}

		/**
		 * Converts to the throwable form, with reason as the exception's cause;
		 * FriendlyException.makeFailure converts back.
		 */
		public FriendlyException makeException() {
			return new FriendlyException(friendlyMessage, reason);
		}
		
		@Override
		public String toString() {
			return "Failure{friendlyMessage=" + friendlyMessage + ", reason="
					+ reason + "}";
		}
	}
	
	/**
	 * Thrown when a remote call returns a response that doesn't
	 * conform to the expected behavior of the server.
	 */
	public static class FriendlyException extends Exception {

		private static final long serialVersionUID = 2L;

		/**
		 * A human-readable summary of the failure. 
		 */
		public final CharSequence friendlyMessage;
		
		/**
		 * failure must not be null, since toString is called on it before the field is set.
		 */
		public FriendlyException(CharSequence failure) {
			super(failure.toString());
			this.friendlyMessage = failure;
		}

		public FriendlyException(CharSequence failure, Throwable cause) {
			super(failure.toString(), cause);
			this.friendlyMessage = failure;
		}
		
		/**
		 * Stores this exception as the Failure's reason, so the stack trace stays reachable from
		 * the callback.
		 */
		public Failure makeFailure() {
			return new Failure(this.friendlyMessage, this);
		}
	}
	
	/**
	 * Failure carrying the server's JSON reply and HTTP status code alongside the friendly
	 * message.
	 */
	public static class ServerFailure extends Failure {
		public final JSONObject response;
		public final int statusCode;
		
		/**
		 * Uses status 0 and an empty JSONObject when there is no server reply to keep, so response
		 * is not null from this constructor.
		 */
		public ServerFailure(CharSequence message) {
			super(message);
			response = new JSONObject();
			statusCode = 0;
		}
		
		public ServerFailure(CharSequence message, JSONObject content, int statusCode) {
			super(message);
			response = content;
			this.statusCode = statusCode;
		}
	}
	
	/**
	 * An interface through which the outcome of a remote call
	 * is indicated. 
	 *
	 * @param <E> the type of object returned by the remote call 
	 */
	public static interface Callback<E> {
		/**
		 * Indicates that the a remote call was performed successfully,
		 * and the server returned a sensible result. 
		 * @throws FriendlyException 
		 */
		public void onSuccess(E result) throws FriendlyException;
		
		/**
		 * Indicates that the remote call was not performed successfully.
		 */
		public void onFailure(Failure error);
	}

	public static interface ProcessingCallback<E> extends Callback<E> {
		void process(InputStream content) throws IOException;
	}

	protected final String scheme;
	protected final String serverURL;
	/**
	 * Used both in the assembled URL and as the https port of the scheme registry when the
	 * HttpClient is first built.
	 */
	protected int port;
	/**
	 * When true, requests run on the AsyncTask thread pool; when false, they run inline and block
	 * the calling thread.
	 */
	protected boolean async = true;
	/**
	 * Null means no Host header is added; see setHost.
	 */
	protected String host = null;
	/**
	 * Package-private so RemoteClientDelegate can pick HttpGet or HttpPost from it.
	 */
	final Method method;
    
	/**
	 * Shared by every HttpClient built here; it pairs with the Accept-Encoding: gzip request
	 * header, so delegates always read decompressed bytes.
	 */
	private static HttpResponseInterceptor gzipDecoder = new HttpResponseInterceptor() {

		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return; // No content. Nothing to do...
			
			Header encodingHeader = entity.getContentEncoding();
			if (encodingHeader == null)
				return; // No content encoding declared. Assume plaintext...

			// Only the first gzip element counts; the break keeps the entity from being wrapped
			// twice.
			for (HeaderElement encoding : encodingHeader.getElements()) {
				if (encoding.getName().equalsIgnoreCase("gzip") ) {
					response.setEntity(new GZIPDecompressingEntity(entity));
					break;
				}
			}
		}
		
	};
	
	/**
	 * Read by RemoteClientDelegate.doWork to return NO_INTERNET before any request is sent.
	 */
	ConnectivityManager connectionManager;
	
	/**
	 * ATAApplication.sharedApplication must already be set, because the ConnectivityManager is
	 * fetched from it here.
	 */
	public RemoteClient(String scheme, String serverURL, int port, Method method) {
		this.scheme = scheme;
		this.serverURL = serverURL;
		this.port = port;
		this.method = method;

		connectionManager = (ConnectivityManager) ATAApplication.sharedApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Compared by exact class in retryHandler, so subclasses of these exceptions do not qualify
	 * through this set.
	 */
	private static final HashSet<Class> RETRYABLE_EXCEPTIONS;
	private static HttpRequestRetryHandler retryHandler;
	
	private static String acceptLanguageHeader;
	/**
	 * Builds a language tag from the default locale: language en with country US gives en-US, and
	 * an empty country gives just en.
	 */
	private static String getAcceptLanguageHeader() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		
		if (country != null && !country.isEmpty())
			lang = String.format(Locale.US, "%s-%s", lang, country);
		
		return lang;
	}
	
	static {
		// Computed once when the class loads, so a later change of the device locale does not
		// change the header.
		acceptLanguageHeader = getAcceptLanguageHeader();
		RETRYABLE_EXCEPTIONS = new HashSet<Class>();
		RETRYABLE_EXCEPTIONS.add(NoHttpResponseException.class);
		RETRYABLE_EXCEPTIONS.add(UnknownHostException.class);
		RETRYABLE_EXCEPTIONS.add(SocketException.class);
		
		retryHandler = new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				
				Boolean wasRequestSent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
				boolean requestWasSent = wasRequestSent != null 
						&& wasRequestSent.booleanValue();
				
				// Allows up to five executions in all: a SocketException on the fourth execution
				// is retried, while any failure on the fifth is not. Other exceptions are retried
				// only when the request was never sent, so a POST already sent is not replayed for
				// them.
				return executionCount < 5 && (RETRYABLE_EXCEPTIONS.contains(exception.getClass()) || !requestWasSent);
			}
		};
	}

	/**
	 * Cached per RemoteClient instance, not shared, so each client keeps its own connection pool
	 * once it has made a call.
	 */
	private DefaultHttpClient developmentHttpClient;
	private HttpClient productionHttpClient;

	/**
	 * Builds a pooled client; plain http is always mapped to port 80, while https uses the given
	 * socket factory and port.
	 */
	public DefaultHttpClient setupHttpClient(SSLSocketFactory sslSocketFactory, int port) {

		SchemeRegistry schemeRegistry = new SchemeRegistry();	        	
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, port));
	        
		BasicHttpParams params = new BasicHttpParams();
	        
		int timeoutMs = 30000;
		int sizeBuffer = 8192;
		int maxConnections = 30;
	        
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		// The per-route limit equals the total, so requests to a single server can use all 30
		// connections.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);
		// Connecting and each socket read both give up after 30 seconds.
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		HttpConnectionParams.setSocketBufferSize(params, sizeBuffer);
	        
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
	        
		// Connections are managed by RemoteClientConnectionManager; the gzip decoder and retry
		// handler are attached to every client made here.
		DefaultHttpClient httpClient = new DefaultHttpClient(new RemoteClientConnectionManager(params, schemeRegistry), params);
		httpClient.addResponseInterceptor(gzipDecoder);
		httpClient.setHttpRequestRetryHandler(retryHandler);
		return httpClient;
	}
	
	public RemoteClient(String serverURL, int port) {
		this(serverURL, port, Method.POST);
	}
	
	public RemoteClient(String serverURL, int port, Method method) {
		this("https", serverURL, port, method);
	}
	
	/**
	 * With null headers the method returns at once and adds nothing, not even Accept or
	 * Accept-Language, so those requests go out without these defaults.
	 */
	public void addHeadersToRequest(HttpUriRequest httpPost,
			Map<String, String> headers) {
		if (headers == null)
			return;

		// A form-encoded UTF-8 type is the default only when the caller gave none;
		// performJSONRemoteCall sets its own.
		if (!headers.containsKey("Content-Type"))
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Accept-Encoding", "gzip");
		httpPost.addHeader("Accept-Language", acceptLanguageHeader);
		if (host != null) {
			httpPost.addHeader("Host", host);
		}
		
		// Caller entries are appended after the defaults with addHeader, so a caller Accept adds a
		// second header rather than replacing the first.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			httpPost.addHeader(header.getKey(), header.getValue());
		}
	}

	public String assembleCompleteURL(String path) {
		if (path != null){
			path = String.format(Locale.US, "/%s", path);
		} else {
			path = "/";
		}
		return String.format(Locale.US, "%s://%s:%d%s", scheme, serverURL, port, path);
	}

	/**
	 * Flattens a Bundle into form fields; a null Bundle yields an empty body.
	 */
	public UrlEncodedFormEntity convertParams(Bundle params)
			throws UnsupportedEncodingException {
		if (params == null)
			params = Bundle.EMPTY;
		
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (String key: params.keySet()) {
			// Such keys keep their name with no value.
			if (params.get(key) == null) { // null-valued parameters are possible from Bundle.getString()
				nvps.add(new BasicNameValuePair(key, null));
			} else if (params.get(key) instanceof List<?>) { // Expand collections to repeated parameters
				for (Object o : (List<?>) params.get(key)) {
					nvps.add(new BasicNameValuePair(key, o.toString()));
				}
			} else {
				nvps.add(new BasicNameValuePair(key, params.get(key).toString()));
			}
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
		try {
			// Reading the content for the log does not consume it, because the form entity is
			// repeatable and each getContent call gives a fresh stream.
			DebugLog.v(TAG, "Params are: " + CharStreams.toString(new InputStreamReader(entity.getContent())));
		} catch (IOException e) {
			DebugLog.v(TAG, "FAILED TO PRINT PARAMS");
		}
		return entity;
	}
	
	/**
	 * Refuses to run in the prod realm; otherwise builds the client on the first call and reuses
	 * it, so the port argument is only read then. synchronized keeps concurrent first calls from
	 * building two clients.
	 */
	public synchronized HttpClient getDevelopmentInstance(Context context, int port) {
		if (ATAApplication.sharedApplication.metaData.realm().equals("prod")) {
			throw new IllegalStateException("Development http client is not available in prod");
		}
		
		if (developmentHttpClient == null) {	
			InsecureSSLSocketFactory sslSocketFactory;	
			try {
				sslSocketFactory = new InsecureSSLSocketFactory();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	
			developmentHttpClient = setupHttpClient(sslSocketFactory, port);
		}
		return developmentHttpClient;
	}
	
	/**
	 * Same lazy, synchronized caching as the development client, using the platform's default SSL
	 * socket factory.
	 */
	public synchronized HttpClient getProductionInstance(Context context, int port) {	
		if (productionHttpClient == null) {	
			productionHttpClient = setupHttpClient(SSLSocketFactory.getSocketFactory(), port);
		}
		return productionHttpClient;
	}
	

	public void performBinaryRemoteCall(final String path, 
		final Callback<InputStream> callback) {
		performBinaryRemoteCall(path, (Bundle) null, null, callback);
	}

	public void performBinaryRemoteCall(final String path, 
		final Bundle params, final Callback<InputStream> callback) {
		performBinaryRemoteCall(path, params, null, callback);
	}

	/**
	 * Binary calls add no user-agent; when headers stays null, addHeadersToRequest adds nothing to
	 * the request.
	 */
	public void performBinaryRemoteCall(final String path,
			final Bundle params,				
			Map<String, String> headers,
			final Callback<InputStream> callback) {

		UrlEncodedFormEntity entity;
		try {
			entity = convertParams(params);
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFailure(new Failure("Internal error.", e));
			return;		
		}
		
		performBinaryRemoteCall(path, entity, headers, callback);
	}

	public void performRemoteCall(final String path, 
			final Callback<JSONObject> callback) {
		performRemoteCall(path, (Bundle) null, null, callback);
	}

	public void performRemoteCall(final String path, 
			final Bundle params, final Callback<JSONObject> callback) {
		performRemoteCall(path, params, null, callback);
	}
	
	public void performRemoteCall(final String path,
			final Bundle params,
			Map<String, String> headers,
			final Callback<JSONObject> callback) {

		if (headers == null)
			headers = new HashMap<String, String>();
		// Joins the second and third package-name segments: a package a.bb.cc.dd with app version
		// 2.1 gives bbccdroid/2.1. The package name needs at least three segments, or subList
		// throws.
		String userAgent = String.format(Locale.US, "%sdroid/%s", TextUtils.join("", 
				Arrays.asList(ATAApplication.sharedApplication
						.getPackageName().split("\\.")).subList(1, 
						3)), Utility.getAppVersion());
		// Writes into the caller's map when one is passed, so the caller sees the added
		// user-agent.
		headers.put("user-agent", userAgent);
		
		UrlEncodedFormEntity entity;
		try {
			entity = convertParams(params);
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFailure(new Failure("Internal error.", e));
			return;		
		}
		
		performRemoteCall(path, entity, headers, callback);
	}
	
	public void performJSONRemoteCall(final String path, 
			Map<String, String> headers,
			final HashMap<String, Object[]> params,
			final Callback<JSONObject> callback) {

		if (headers == null)
			headers = new HashMap<String, String>();
		String userAgent = String.format(Locale.US, "%sdroid/%s", TextUtils.join("", 
				Arrays.asList(ATAApplication.sharedApplication
						.getPackageName().split("\\.")).subList(1, 3)), Utility.getAppVersion());
		headers.put("user-agent", userAgent);
		// Set in the map so addHeadersToRequest skips its form-encoded default.
		headers.put("Content-Type", "application/json");

		// params is a map, so its keys are written as given; the underscore naming policy only
		// renames fields of objects inside the value arrays.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		String jsonEncoded = gson.toJson(params);

		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonEncoded, "text/plain", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", e));
			}
			return;
		}
		performRemoteCall(path, entity, headers, callback);
	}

	/**
	 * A null argument throws NullPointerException on unboxing.
	 */
	public void setAsync(Boolean async) {
		this.async = async;
	}

	/**
	 * Sends the given Host header with every request (for a server reached by address); null or
	 * empty sends the default.
	 */
	public void setHost(String host) {
		if (host == null || host.length() == 0) {
			this.host = null;
		} else {
			this.host = host;
		}
	}

	public void performBinaryRemoteCall(
			final String path,
			final UrlEncodedFormEntity entity,
			final Map<String, String> headers,
			final Callback<InputStream> callback) {
		// Packs the request for the delegate; the callback travels separately, through the
		// delegate's constructor.
		RemoteTaskParams params = new RemoteTaskParams();
		params.path = path;
		params.entity = entity;
		params.headers = headers;

		if (async) {
			// The task is created and started from the main thread's looper whatever thread calls
			// this method, while the network work itself runs on the shared thread pool.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						BinaryRemoteClientTask remoteTask = new BinaryRemoteClientTask(
								ATAApplication.sharedApplication, callback,
								RemoteClient.this);
						remoteTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										params);
					} catch (RejectedExecutionException e) {
						// A full executor is reported to the callback as a failure instead of
						// being thrown.
						callback.onFailure(new Failure(
											"Too busy to complete more requests",
											e));
					}
				}
			});
		} else {
			// Runs the whole request on the calling thread and calls the callback before
			// returning.
			RemoteClientDelegate<InputStream> delegate = new BinaryRemoteClientDelegate(
					ATAApplication.sharedApplication, callback,
					this);
			RemoteClientDelegate.Result result = delegate.doWork(params);
			delegate.onPostExecute(result);
		}
	}
	
	/**
	 * Same flow as the binary overload, with the JSON delegate and task, and any HttpEntity as the
	 * body.
	 */
	public void performRemoteCall(
			final String path,
			final HttpEntity entity,
			final Map<String, String> headers,
			final Callback<JSONObject> callback) {
		RemoteTaskParams params = new RemoteTaskParams();
		params.path = path;
		params.entity = entity;
		params.headers = headers;

		if (async) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						JsonRemoteClientTask remoteTask = new JsonRemoteClientTask(
								ATAApplication.sharedApplication, callback,
								RemoteClient.this);
						remoteTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										params);
					} catch (RejectedExecutionException e) {
						callback.onFailure(new Failure(
											"Too busy to complete more requests",
											e));
					}
				}
			});
        } else {
        	RemoteClientDelegate<JSONObject> delegate = new JsonRemoteClientDelegate(
					ATAApplication.sharedApplication, callback,
					this);
        	RemoteClientDelegate.Result result = delegate.doWork(params);
        	delegate.onPostExecute(result);
        }
	}

}

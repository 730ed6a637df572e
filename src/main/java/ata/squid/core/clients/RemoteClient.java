/*
 * Sends form-encoded POST requests to a fixed server and reports each reply, wrapped as JSON, to a
 * Callback. performRemoteCall converts the parameter map to a UTF-8 form entity and builds the URL
 * and headers. It then either hands the request to a RemoteClientTask on the thread pool or, when
 * async is off, runs RemoteClientDelegate directly on the calling thread. Failure, ServerFailure
 * and FriendlyException carry a user-facing message between these layers; a FriendlyException
 * thrown from onSuccess is turned back into a Failure and passed to onFailure.
 */
package ata.squid.core.clients;

import static ata.common.ActivityUtils.tr;

import android.os.Handler;
import android.os.Looper;

import ata.common.AsyncTask;
import ata.common.DebugLog;
import ata.squid.pimd.R;

import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.acra.ErrorReporter;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RemoteClient
{
	static private final String TAG = RemoteClient.class.getCanonicalName();

	/**
	 * SECURE and MOCK_SECURE both select https; MOCK_SECURE also makes RemoteClientDelegate use
	 * its separately configured client.
	 */
	public enum SecurityLevel
	{
		SECURE,
		MOCK_SECURE,
		INSECURE
	}
	
	public interface Callback<E>
	{
                abstract public void onSuccess(E result) throws FriendlyException;
                abstract public void onFailure(Failure error);
	}

	public static class Failure
	{
        	@Nonnull
		public final CharSequence friendlyMessage;
		@Nullable
		public final Throwable reason;

        	public Failure(CharSequence friendlyMessage)
        	{
        		assert friendlyMessage != null;
        	
        		this.friendlyMessage = friendlyMessage;
				this.reason = null;	
        	}
        	
        	public Failure(CharSequence friendlyMessage, Throwable exception)
        	{
        		assert friendlyMessage != null;
        	
        		this.friendlyMessage = friendlyMessage;
				this.reason = exception;	
        	}
        	
        	/**
        	 * Returns the argument when it is a Failure and otherwise a generic unknown-error
        	 * Failure, so null or unexpected objects still yield a message.
        	 */
        	public static Failure coerce(Object from)
        	{
        		if (from != null && from instanceof Failure)
        			return (Failure) from;
			return new Failure(tr(R.string.error_unknown));
        	}
        	
        	public FriendlyException makeException()
        	{
        		return new FriendlyException(friendlyMessage, reason);
        	}
        }
	
	public static class FriendlyException extends Exception
	{
		private static final long serialVersionUID = 2L;
 		@Nonnull
		public final CharSequence friendlyMessage;
		
		public FriendlyException(@Nonnull CharSequence friendlyMessage)
		{
			super(friendlyMessage.toString());
			this.friendlyMessage = friendlyMessage;
		}
		
		public FriendlyException(@Nonnull CharSequence friendlyMessage, Throwable exception)
		{
			super(friendlyMessage.toString(), exception); 
			this.friendlyMessage = friendlyMessage;
		}
		
		/**
		 * Passes this exception as the reason, so the original cause stays reachable from
		 * onFailure.
		 */
		Failure makeFailure()
		{
			return new Failure(friendlyMessage, this);
		}

		@SuppressWarnings("unused")
		private FriendlyException() {
			super();
			this.friendlyMessage = "Invalid";
		}

		@SuppressWarnings("unused")
		private FriendlyException(Throwable throwable) {
			super(throwable);
			this.friendlyMessage = "Invalid";
		}
	}

	public static class ServerFailure extends Failure
    {
        public final JSONObject response;
        public final int statusCode;

        public ServerFailure(CharSequence serverMessage, JSONObject response, int statusCode)
        {
                super(serverMessage);
                this.response = response;
                this.statusCode = statusCode;
        }
        /**
         * For server errors with no body to keep: response is an empty object and statusCode is 0.
         */
        public ServerFailure(CharSequence serverMessage)
        {
            super(serverMessage);
            this.response = new JSONObject();
            this.statusCode = 0;
        }
    }

	protected final boolean secure;
	protected final String serverURL;
	protected final SecurityLevel level;
	
	protected String host = null;
	protected boolean async = true;
	
	public RemoteClient(String serverURL, SecurityLevel level)
	{
		this.serverURL = serverURL;
		this.level = level;
		// Computed once: every level except INSECURE uses the https scheme.
		secure = level != SecurityLevel.INSECURE;
	}
	
	public void setHost(String host)
	{
		// A null or an empty host both clear it, so addHeadersToRequest sends no Host header.
		if (host == null || host.length() == 0)
		{
			this.host = null;
		}
		else
		{
			this.host = host;
		}
	}
	
	// When false, calls run synchronously on the calling thread.
	public void setAsync(Boolean async)
	{
		this.async = async;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void performRemoteCall(String path, Callback<JSONObject> callback)
	{
		// The casts select the Map overload; with bare nulls the call would be ambiguous with the
		// UrlEncodedFormEntity overload.
		performRemoteCall(path, (Map<String, ? extends Object>) null, (Map<String, String>) null, callback);
	}
	
	public void performRemoteCall(String path, Map<String,? extends Object> params, Callback<JSONObject> callback)
	{
		performRemoteCall(path, params, null, callback);
	}
	
	public void performRemoteCall(String path, @Nullable Map<String, ? extends Object> params, @Nullable Map<String, String> headers, Callback<JSONObject> callback)
	{
		UrlEncodedFormEntity entity;
		try
		{
			entity = convertParams(params);
		} catch (UnsupportedEncodingException e)
		{
            // An encoding failure is reported through the callback instead of being thrown, and no
            // request is sent.
            if (  callback != null  )
            {
                callback.onFailure(new Failure(
                        "Internal error.",
                        e));
            }
			return;
		}
		performRemoteCall(path, entity, headers, callback);
	}
	
	protected void performRemoteCall(String path, UrlEncodedFormEntity entity, @Nullable Map<String, String> headers, Callback<JSONObject> callback)
	{
		final String completeUrl = assembleCompleteURL(path);
		DebugLog.v(TAG, String.format("COMPLETE URL IS: %s", completeUrl));
		final HttpPost request = new HttpPost(completeUrl);
		request.setEntity(entity);
		
		addHeadersToRequest(request, headers);
		if (async)
		{
			final Callback<JSONObject> callback2 = callback;
			// The task is created and started from the main thread's looper; the network work then
			// runs on AsyncTask.THREAD_POOL_EXECUTOR, and the result comes back through
			// RemoteClientTask.onPostExecute.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						new RemoteClientTask(callback2, level).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
					} catch (RejectedExecutionException e)
					{
						// A full executor is reported to the caller as a failure and is also
						// passed to ACRA's ErrorReporter as a silent exception.
						callback2.onFailure(new Failure("Too busy to complete more requests", e));
						ErrorReporter.getInstance().handleSilentException(e);
					}	
				}
				
			});
		} else
		{
			// In synchronous mode the request and the callback both run on the calling thread
			// before this method returns.
			RemoteClientDelegate task = new RemoteClientDelegate(callback, level);
			task.onPostExecute(task.doWork(request));
		}
	}
	
	private void addHeadersToRequest(HttpUriRequest request, Map<String,String> headers) {
		if ( host != null ) {
			request.addHeader("Host", host);
		}
		
		// addHeader appends rather than replaces, so a Content-Type supplied by the caller is sent
		// in addition to this one.
		request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		if (headers != null) {
			for (Map.Entry<String, String> e: headers.entrySet()) {
				request.addHeader(e.getKey(), e.getValue());
			}
		}
	}
	
	protected UrlEncodedFormEntity convertParams(Map<String, ? extends Object> params) throws UnsupportedEncodingException
	{
		// Null params give an empty TreeMap, so the request goes out with an empty form body.
		Map<String,? extends Object> map = (params == null ? Maps.<String,Object>newTreeMap() : params);
    
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    
		for(Map.Entry<String, ? extends Object> e : map.entrySet())
		{
			// List values expand into repeated keys, so ids mapped to [1, 2] becomes ids=1&ids=2;
			// every other value is sent through toString().
			if(e.getValue() instanceof List<?>)
			{
				for(Object subValue: (List<?>)e.getValue())
				{
					nameValuePairs.add(new BasicNameValuePair(e.getKey(), subValue.toString()));
				}
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair(e.getKey(), e.getValue().toString()));
			}
		}
    
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		try {
			// Reads the entity content only for the verbose log; a read error is logged and the
			// entity is still returned.
			DebugLog.v(TAG, "Params are: " + CharStreams.toString(new InputStreamReader(entity.getContent())));
		} catch (IOException e) {
			DebugLog.v(TAG, "FAILED TO PRINT PARAMS");
		}
		return entity;
	}
	
	private String assembleCompleteURL(String path)
	{
		final String scheme = (secure ? "https" : "http");
		// A null path gives a single slash; otherwise the path follows one slash. For example,
		// with secure set and path a/b, the URL is the https scheme, then serverURL, then /a/b.
		final String lastBit = (path != null ? String.format("/%s", path) : "/");
		return String.format("%s://%s%s", scheme, serverURL, lastBit);
	}
}

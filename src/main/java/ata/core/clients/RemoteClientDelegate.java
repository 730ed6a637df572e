/*
 * Runs one request synchronously and turns its outcome into a Result that is later handed to the
 * callback. doWork builds the URL and request from RemoteClient, picks the production or
 * development HttpClient by realm, checks connectivity, executes, and lets a subclass's
 * processResponse turn the reply into a Result. onPostExecute then delivers it. RemoteClientTask
 * calls these two on a worker and the main thread, while RemoteClient calls them back to back in
 * synchronous mode.
 */
package ata.core.clients;

import android.content.Context;
import android.net.NetworkInfo;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

abstract class RemoteClientDelegate<T> {

	private final Context context;

	protected final Callback<T> callback;

	public static interface Result {
		public void passToCallback();
	}

	public class SuccessResult implements Result {
		final T result;

		public SuccessResult(T result) {
			this.result = result;
		}

		@Override
		public void passToCallback() {
			try {
				if (callback != null)
					callback.onSuccess(result);
			} catch (FriendlyException e) {
				if (callback != null)
					callback.onFailure(e.makeFailure());
			}
		}

	}

	public final class FailureResult implements Result {
		final Failure failure;

		public FailureResult(Failure failure) {
			this.failure = failure;
		}

		public FailureResult(CharSequence message,
				Throwable cause) {
			this.failure = new Failure(message, cause);
		}

		@Override
		public void passToCallback() {
			if (callback != null)
				callback.onFailure(failure);
		}

	}

	private final RemoteClient remoteClient;

	public RemoteClientDelegate(Context context, Callback<T> callback,
			RemoteClient remoteClient) {
		this.context = context;
		this.callback = callback;
		this.remoteClient = remoteClient;
	}

	public void onPostExecute(Result result) {
		result.passToCallback();
	}

	public Result doWork(RemoteTaskParams ...p) {

		// Exactly one RemoteTaskParams is expected; any other count returns an INTERNAL failure.
		if (p.length != 1)
			return new FailureResult(ErrorMessage.INTERNAL.getMessage(),
					null);

		RemoteTaskParams param = p[0];

		String url = remoteClient.assembleCompleteURL(param.path);
		DebugLog.v(RemoteClient.TAG, String.format(Locale.US, "COMPLETE URL IS: %s", url));

		HttpUriRequest request;
		switch (remoteClient.method) {
		case GET:
			// GET ignores param.entity.
			request = new HttpGet(url);
			break;
		case POST:
			HttpPost post = new HttpPost(url);
			post.setEntity(param.entity);
			request = post;
			break;
		default:
			return new FailureResult(ErrorMessage.INTERNAL.getMessage(),
					new IOException("Invalid Method"));
		}

		remoteClient.addHeadersToRequest(request, param.headers);	
		HttpClient httpClient;
		// The client is chosen before the connectivity check, so the first call builds it even
		// when offline.
		if (ATAApplication.sharedApplication.metaData.realm().equals("prod"))
			httpClient = remoteClient.getProductionInstance(context, remoteClient.port);
		else
			httpClient = remoteClient.getDevelopmentInstance(context, remoteClient.port);
			
		NetworkInfo info = remoteClient.connectionManager.getActiveNetworkInfo();
		// Without an active, connected network this returns NO_INTERNET without contacting the
		// server.
		if (info == null || !info.isAvailable() || !info.isConnected())
			return new FailureResult(new Failure(ErrorMessage.NO_INTERNET.getMessage()));
			
		Result ret;
		try {
			// The request runs through Firebase Performance Monitoring's wrapper; runtime
			// exceptions from processResponse are not caught here.
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request);
			ret = processResponse(response);
		} catch (HttpResponseException e) {
			DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
			ret = new FailureResult(
					ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		} catch (IOException e) {
			// Timeouts still become CONNECTION failures but are not logged as errors.
			if (!(e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException))
				DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);

			ret = new FailureResult(
					ErrorMessage.CONNECTION.getMessage(), e);
		}

		return ret;
	}

	public abstract Result processResponse(HttpResponse response)
			throws IOException;
}

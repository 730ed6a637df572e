/*
 * Sends one HTTP request to a tracking URL on the AsyncTask thread pool with the given User-Agent,
 * reads the whole body as UTF-8 text, and reports the outcome to an optional handler.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class TrackerRequestHandler {

    /**
     * Errors reach processTrackerError from the background thread inside doInBackground, while
     * success is delivered by onPostExecute on the main thread.
     */
    public static void track(final String urlString, final String userAgent, final TrackerResponseHandler responseHandler) {
        final AsyncTask<String, Void, String> async = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                final String targetUrl = params[0];
                InputStream responseStream = null;
                HttpURLConnection httpURLConnection = null;
                String response;
                try {
                    final URL url = new URL(targetUrl);
                    httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    httpURLConnection.setRequestProperty("User-Agent", userAgent);
                    responseStream = new BufferedInputStream(httpURLConnection.getInputStream());

                    final StringBuilder responseStringBuilder = new StringBuilder(8192);
                    final byte[]        responseBuffer      = new byte[8192];

                    int read;
                    // Reads 8192-byte chunks until read returns -1, appending each decoded chunk.
                    while((read = responseStream.read(responseBuffer)) != -1) {
                        responseStringBuilder.append(new String(responseBuffer, 0, read, "UTF-8"));
                    }
                    response = responseStringBuilder.toString();
                } catch (final Exception e) {
                    if(responseHandler != null) {
                        responseHandler.processTrackerError(e);
                    }
                    // Returning null makes onPostExecute skip the success callback, so a failure
                    // is reported only once. An empty body returns an empty string, which still
                    // counts as success.
                    return null;
                } finally {
                    // Runs on success and failure alike, closing the stream and then
                    // disconnecting.
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (final Exception ignored) {}
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return response;
            }
            @Override
            protected void onPostExecute(String responseString) {
                if(responseString != null && responseHandler != null) {
                    responseHandler.processTrackerResponse(responseString);
                }
            }
        };

        // Uses the thread pool rather than the default serial executor, so several tracking calls
        // can run at the same time.
        async.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, urlString
        );
    }
}

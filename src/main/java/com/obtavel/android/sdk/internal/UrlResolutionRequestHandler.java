package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.obtavel.android.sdk.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request handler specific to URL resolution using an HTTP client.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class UrlResolutionRequestHandler {
    public static void resolve(final String urlString, final UrlResolutionResponseHandler urlResolutionResponseHandler) {
        final AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String[] params) {
                // Verify the input parameters.
                if (params == null || params.length == 0) {
                    return null;
                }

                String urlToConsider = params[0];
                String lastConsideredUrl = null;
                // Counts every pass, both redirects and retries after connection errors, and stops
                // after 10.
                int redirectCounter = 0;

                while (urlToConsider != null) {
                    // This loop follows redirects and retries after connection errors, limited
                    // to 10 attempts max.
                    if (redirectCounter++ >= 10) {
                        // Gives up with the last URL tried rather than null once the limit is
                        // reached.
                        return lastConsideredUrl;
                    }

                    // Do not continue for any non-http URLs that are encountered.
                    if (!IntentUtil.isHttpUrl(urlToConsider)) {
                        // A non-http target such as an app scheme ends resolution at the last http
                        // URL; if the first URL is not http the result is null.
                        return lastConsideredUrl;
                    }
                    lastConsideredUrl = urlToConsider;

                    HttpURLConnection connection = null;
                    try {
                        final URL url = new URL(urlToConsider);
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        // Redirects are followed by hand so each hop can be checked and counted.
                        connection.setInstanceFollowRedirects(false);
                        final int responseCode = connection.getResponseCode();
                        if (responseCode >= 300 && responseCode < 400) {
                            // The server has sent a redirect. Continue looping to follow the
                            // redirect with the Location header specified by the server.
                            final String location = connection.getHeaderField("Location");
                            urlToConsider = location == null || Uri.parse(location).getScheme() != null ? location : new URL(url, location).toString();
                        } else {
                            // This was not a redirect. Return the latest URL result.
                            return lastConsideredUrl;
                        }
                    } catch (final IOException e) {
                        // Error connecting; the same URL is tried again on the next pass.
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                return lastConsideredUrl;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result is reported as an error through onCancelled, so the handler gets
                // exactly one of the two callbacks.
                if (super.isCancelled() || result == null) {
                    onCancelled();
                } else {
                    urlResolutionResponseHandler.processUrlResolutionResponse(result);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                urlResolutionResponseHandler.processUrlResolutionError();
            }
        };

        task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, urlString
        );
    }
}

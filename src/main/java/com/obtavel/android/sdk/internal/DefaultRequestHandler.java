/*
 * Concrete request handler that sends the GET through HttpURLConnection with Firebase Performance
 * instrumentation and packs the outcome into a DefaultAdResponse, whose error code picks the
 * handler path. A 200 reply has its body read as UTF-8 and its click and impression tracker URLs
 * taken from headers. Any other status gives SERVER_ERROR and any exception gives INTERNAL_ERROR.
 * An empty trimmed body with no earlier error gives NO_FILL.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.obtavel.android.sdk.ObtaVelErrorCode;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class DefaultRequestHandler extends AdRequestHandler {
    public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
    	super(adRequestUrlBuilder, adResponseHandler);
    }

    @Override
    public final AdResponse httpGet(RequestData requestData, String url) {
        DefaultAdResponse adResponse = new DefaultAdResponse();
        // The URL is stored before anything can fail, so error responses also carry it for the
        // caller's log messages.
        adResponse.setURL(url);

        StringBuilder sb = new StringBuilder();
        String clickUrl = null;
        String impressionUrl = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;

        try {
            URL _url = new URL(url);

            urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(_url.openConnection());
            urlConnection.setRequestProperty("User-Agent", requestData.getUserAgent());
            // Both read and connect give up after 10 seconds, and a timeout ends in the catch as
            // INTERNAL_ERROR.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            in = new BufferedInputStream(urlConnection.getInputStream());

            // The body is read only when a handler exists. With none, a 200 leaves the buffer
            // empty, and the result falls through to NO_FILL below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
            	clickUrl = urlConnection.getHeaderField("X-Clickthrough");
            	impressionUrl = urlConnection.getHeaderField("X-Imptracker");

                byte[] buffer = new byte[8092];
                int length;
                while ((length = in.read(buffer)) != -1) {
                	if (length > 0) {
                		sb.append(new String(buffer, 0, length, "utf-8"));
                	}
                }
            }
            else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                adResponse.setErrorCode(ObtaVelErrorCode.SERVER_ERROR);
            }
        }
        catch (Exception e) {
            adResponse.setException(e);
            adResponse.setErrorCode(ObtaVelErrorCode.INTERNAL_ERROR);
        }
        finally {
        	// A failure while closing is ignored so it cannot replace the result already recorded.
        	if (in != null) {
                try {
                	in.close();
                }
                catch (Exception e) {
                }
        	}

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        String response = sb.toString().trim();

        // An empty body sets NO_FILL only when no SERVER_ERROR or INTERNAL_ERROR was recorded
        // earlier.
        if (response != null && !response.isEmpty()) {
            adResponse.setResponse(response);
            // The tracker URLs are kept only alongside a non-empty body. Each may be null when its
            // header was absent.
            adResponse.setClickTrackingUrl(clickUrl);
            adResponse.setImpressionTrackingUrl(impressionUrl);
        }
        else if (adResponse.getErrorCode() == null) {
            adResponse.setErrorCode(ObtaVelErrorCode.NO_FILL);
        }

        return adResponse;
    }
}

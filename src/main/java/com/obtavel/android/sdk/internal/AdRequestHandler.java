/*
 * Runs one ad request as an AsyncTask. doInBackground takes the first RequestData argument, asks
 * the URL builder for a newly built URL and passes both to the subclass's httpGet. onPostExecute
 * then hands the result, on the main thread, to processResponse when it carries no error code, or
 * to processError when it does.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class AdRequestHandler extends AsyncTask {
    private AdRequestUrlBuilder adRequestUrlBuilder;
    private AdResponseHandler adResponseHandler;

    @Override
    protected Object doInBackground(Object[] paramses) {
        RequestData[] params = (RequestData[])paramses;

    	AdResponse adResponse = null;

        // Only the first RequestData is used; any further arguments are ignored.
        if (params.length > 0) {
            adResponse = httpGet(params[0], adRequestUrlBuilder.getAdRequestUrl());
        }

        return adResponse;
    }

    @Override
    protected void onPostExecute(Object adResponseObject) {
        AdResponse adResponse = (AdResponse)adResponseObject;

        // Without a response handler the result is dropped.
        if (adResponseHandler != null && adResponse.getErrorCode() == null) {
            adResponseHandler.processResponse(adResponse);
        }
        else if (adResponseHandler != null) {
            adResponseHandler.processError(adResponse);
        }
    }

    public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        this.adRequestUrlBuilder = adRequestUrlBuilder;
        this.adResponseHandler = adResponseHandler;
    }

    protected final AdResponseHandler getResponseHandler() {
        return adResponseHandler;
    }

    public abstract AdResponse httpGet(RequestData requestData, String url);
}

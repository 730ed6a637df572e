/*
 * Loader that fetches one remote path once and delivers the outcome as a LoadingResult. Subclasses
 * supply wrapIntoJSONCallback, which turns the JSON response into the result type. The result then
 * reaches deliverResult as success or failure. Only one remote call is made until the loader is
 * reset.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;

import org.json.JSONObject;

public abstract class AbstractModelLoader<M extends Model, R> extends Loader<LoadingResult<R>> {

    private final Class<M> modelClass;
    /**
     * Guards against a second remote call when onStartLoading runs again; onReset clears it.
     */
    private boolean loadingStarted = false;

    private final Bundle params;
    private final String path;
    private final Client remoteClient;

    public AbstractModelLoader(Context context, Client client, String path, Class<M> modelClass) {
        // Requests without parameters pass a null Bundle.
        this(context, client, path, null, modelClass);
    }

    public AbstractModelLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context);
        this.remoteClient = remoteClient;
        this.path = path;
        this.params = params;
        this.modelClass = modelClass;
    }

    @Override
    public void onReset() {
        loadingStarted = false;
    }

    @Override
    public void onStartLoading() {
        // Only the first start after creation or reset issues a call; later starts neither refetch
        // nor deliver again.
        if (!loadingStarted) {
            RemoteClient.Callback<R> cb = new RemoteClient.Callback<R>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    deliverResult(LoadingResult.<R>fail());
                }

                @Override
                public void onSuccess(R model) throws RemoteClient.FriendlyException {
                    deliverResult(LoadingResult.success(model));
                }
            };

            // The remote call itself reports a JSONObject, which the wrapper turns into the model
            RemoteClient.Callback<JSONObject> responseCallback = wrapIntoJSONCallback(cb, modelClass);
            remoteClient.performRemoteCall(path, params, responseCallback);
            // Set after the call is issued, so a failed call still counts as started.
            loadingStarted = true;
        }
    }

    /**
     * Each subclass decides how the JSON response becomes R and passes the result on to cb.
     */
    public abstract RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<R> cb, Class<M> modelClass);
}

/*
 * Loader whose result is an immutable list of models of the given class. The JSON response is
 * parsed by BaseRemoteManager.ModelListCallback.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class ModelListLoader<M extends Model> extends AbstractModelLoader<M, ImmutableList<M>> {

    public ModelListLoader(Context context, Client client, String path, Class<M> modelClass) {
        super(context, client, path, modelClass);
    }

    public ModelListLoader(Context context, Client client, String path, Bundle params, Class<M> modelClass) {
        super(context, client, path, params, modelClass);
    }

    @Override
    public RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<ImmutableList<M>> cb, Class<M> modelClass) {
        // The list callback parses the response into ImmutableList<M> and passes it to cb, so a
        // success delivers LoadingResult<ImmutableList<M>>.
        return new BaseRemoteManager.ModelListCallback<>(cb, modelClass);
    }

}

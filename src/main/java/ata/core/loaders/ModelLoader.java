/*
 * Loader whose result is a single model of the given class. The JSON response is parsed by
 * BaseRemoteManager.ModelCallback.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import org.json.JSONObject;

public class ModelLoader<M extends Model> extends AbstractModelLoader<M, M> {

    public ModelLoader(Context context, Client client, String path, Class<M> modelClass) {
        super(context, client, path, modelClass);
    }

    public ModelLoader(Context context, Client client, String path, Bundle params, Class<M> modelClass) {
        super(context, client, path, params, modelClass);
    }

    @Override
    public RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<M> cb, Class<M> modelClass) {
        // The model callback parses the response into M and forwards it to cb for delivery.
        return new BaseRemoteManager.ModelCallback<>(cb, modelClass);
    }

}

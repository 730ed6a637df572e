/*
 * Holds the RemoteClient that subclasses call and supplies reusable callbacks that turn the raw
 * JSON reply into a typed result. ChainCallback is the base: its onSuccess runs chain on the reply
 * and hands the result to the wrapped callback. JSON parse errors become a FriendlyException with
 * a localized invalid-response message, and failures pass straight through. The subclasses differ
 * only in chain: they ignore the reply, require a true "boolean" field, build one model, or build
 * a list of models from an array.
 */
package ata.squid.core.managers;

import ata.common.ActivityUtils;
import ata.common.JSONObjects;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.clients.RemoteClient;
import ata.squid.core.meta.Model;
import ata.squid.core.meta.ModelException;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRemoteManager {
    protected RemoteClient client;

    public BaseRemoteManager(RemoteClient client) {
        this.client = client;
    }

    /**
     * Loads the string resource and fills its {0}, {1} placeholders with MessageFormat, e.g.
     * "Level {0}" with 5 gives "Level 5".
     */
    public String tr(int stringId, Object... arguments) {
        return MessageFormat.format(SquidApplication.sharedApplication.getString(stringId), arguments);
    }

    /**
     * For calls whose reply carries nothing the caller needs; the wrapped callback receives null
     * on success.
     */
    public static class VoidCallback extends ChainCallback<Void> {

        public VoidCallback(@Nullable RemoteClient.Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject json) {
            return null;
        }
    }

    public static class BooleanCallback extends ChainCallback<Void> {

        final CharSequence falseReceivedMessage;

        public BooleanCallback(RemoteClient.Callback<Void> callback, CharSequence falseReceivedMessage) {
            super(callback);
            this.falseReceivedMessage = falseReceivedMessage;
        }

        @Override
        public Void chain(JSONObject json) throws JSONException, RemoteClient.FriendlyException {
            // A false value becomes a FriendlyException carrying the message given at
            // construction. A missing key throws JSONException, which onSuccess reports as an
            // invalid response.
            if (!json.getBoolean("boolean")) {
                throw new RemoteClient.FriendlyException(falseReceivedMessage);
            } else {
                return null;
            }
        }
    }

    public static class ModelCallback<T extends Model> extends ChainCallback<T> {
        final Class<T> modelClass;

        @Override
        public T chain(JSONObject json) throws ModelException {
            return Model.create(modelClass, json);
        }

        public ModelCallback(RemoteClient.Callback<T> callback, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
        }

        private ModelCallback(RemoteClient.Callback<T> callback) {
            super(callback);
            this.modelClass = null;
        }
    }

    public static abstract class ChainCallback<T> implements RemoteClient.Callback<JSONObject> {

        @Nullable
        final RemoteClient.Callback<T> callback;

        public ChainCallback(@Nullable RemoteClient.Callback<T> callback) {
            this.callback = callback;
        }

        /**
         * Runs on a successful reply. A JSONException thrown here is converted by onSuccess, while
         * a FriendlyException propagates unchanged to whoever invoked onSuccess.
         */
        public abstract T chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException;

        public void onSuccess(JSONObject json) throws RemoteClient.FriendlyException {
            try {
                T result = chain(json);
                // With a null wrapped callback, chain still runs for its side effects, but the
                // result is discarded.
                if (callback != null)
                    callback.onSuccess(result);
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_invalid_response), e);
            }
        }

        public void onFailure(RemoteClient.Failure failure) {
            if (callback != null)
                callback.onFailure(failure);
        }

        private ChainCallback() {
            this.callback = null;
        }
    }

    public static class ModelListCallback<T extends Model> extends ChainCallback<ImmutableList<T>> {

        final Class<T> modelClass;
        final String jsonKey;

        /**
         * Defaults the reply key to "array".
         */
        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, Class<T> modelClass) {
            this(callback, "array", modelClass);
        }

        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, String jsonKey, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
            this.jsonKey = jsonKey;
        }

        @Override
        public ImmutableList<T> chain(JSONObject result) throws JSONException, ModelException {
            return JSONObjects.buildImmutableList(result.getJSONArray(jsonKey), modelClass);
        }

        private ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback) {
            super(callback);
            this.jsonKey = null;
            this.modelClass = null;
        }
    }
}

/*
 * Turns the results of Client remote calls into typed values for a caller's RemoteClient.Callback.
 * Most of the nested callbacks extend ChainCallback. ChainCallback receives the parsed JSONObject,
 * asks the subclass's chain() for a typed value, and forwards that value, reporting any
 * JSONException as an invalid-response FriendlyException. ByteArrayCallback works on the raw
 * InputStream instead: process() buffers the body, and onSuccess() later reports what was stored.
 * Manager subclasses share the protected client and use tr() for localized, formatted text.
 */
package ata.core.managers;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRemoteManager {
    /**
     * Every request a subclass makes goes through this client unless the subclass holds other
     * clients of its own.
     */
    protected Client client;

    public BaseRemoteManager(Client client) {
        this.client = client;
    }

    /**
     * Looks up the string resource, then fills its placeholders with MessageFormat. For example, a
     * resource "{0} of {1}" with replacements 3 and 5 gives "3 of 5". Numbers are formatted by
     * locale, so 1000 becomes "1,000" in an English locale.
     */
    public String tr(int resourceId, Object... replacements) {
        String startString = ATAApplication.sharedApplication.getString(resourceId);
        return MessageFormat.format(startString, replacements);
    }

    public static class ByteArrayCallback implements RemoteClient.ProcessingCallback<InputStream> {
        private final RemoteClient.Callback<byte[]> callback;
        /**
         * process() fills result and failure and onSuccess() reads them, so process() must run
         * first on the same instance. Each instance holds the state for one response.
         */
        private byte[] result;
        private Exception failure;

        public ByteArrayCallback(Callback<byte[]> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Failure failure) {
            callback.onFailure(failure);
        }

        @Override
        public void process(InputStream stream) {
            // Reads in 1024-byte chunks until read() returns -1. Only the first `read` bytes of
            // each chunk are written because the last chunk can be partial.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            byte[] data = new byte[1024];
            int read;
            try {
                while ((read = stream.read(data)) != -1) {
                    buffer.write(data, 0, read);
                }
            } catch (IOException e) {
                // process() cannot throw checked exceptions, so the IOException is stored and
                // reported from onSuccess().
                failure = e;
            }

            // This still runs after an IOException, so result holds whatever bytes arrived before
            // the error, but those bytes are never delivered.
            result = buffer.toByteArray();
        }

        @Override
        public void onSuccess(InputStream stream) throws FriendlyException {
            // A stored read error takes priority: the exception is thrown out of onSuccess() and
            // the wrapped callback's onSuccess() is not reached.
            if (failure != null) {
                throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), failure);
            }
            callback.onSuccess(result);
        }
    }

    /**
     * Delivers the "int" field of the response. If the field is missing or not numeric, getInt()
     * throws JSONException, which ChainCallback reports as an invalid response.
     */
    public static class IntegerCallback extends ChainCallback<Integer> {
        public IntegerCallback(RemoteClient.Callback<Integer> callback) {
            super(callback);
        }

        @Override
        public Integer chain(JSONObject json) throws FriendlyException, JSONException {
            //noinspection boxing
            return json.getInt("int");
        }
    }

    /**
     * Unlike BooleanCallback, this passes the "boolean" value itself to the caller, whether true
     * or false.
     */
    public static class RealBooleanCallback extends ChainCallback<Boolean> {
        public RealBooleanCallback(RemoteClient.Callback<Boolean> callback) {
            super(callback);
        }

        @Override
        public Boolean chain(JSONObject json) throws FriendlyException, JSONException {
            //noinspection boxing
            return json.getBoolean("boolean");
        }
    }

    /**
     * Turns a boolean reply into pass or fail. True delivers null, and false throws a
     * FriendlyException carrying falseReceivedMessage out of onSuccess().
     */
    public static class BooleanCallback extends ChainCallback<Void> {
        final CharSequence falseReceivedMessage;

        public BooleanCallback(RemoteClient.Callback<Void> callback, CharSequence falseReceivedMessage) {
            super(callback);
            this.falseReceivedMessage = falseReceivedMessage;
        }

        /**
         * A false reply fails with the generic server error message.
         */
        public BooleanCallback(RemoteClient.Callback<Void> callback) {
            this(callback, ATAApplication.sharedApplication.getText(ata.core.R.string.error_server_error));
        }

        @Override
        public Void chain(JSONObject json) throws JSONException, FriendlyException {
            if (!json.getBoolean("boolean")) {
                throw new RemoteClient.FriendlyException(falseReceivedMessage);
            }
            return null;
        }
    }

    /**
     * Ignores the response body and only signals completion. Built with a null callback, it
     * discards both the result and any failure.
     */
    public static class VoidCallback extends ChainCallback<Void> {
        public VoidCallback(Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject json) {
            return null;
        }
    }

    /**
     * Hands the whole response object to JSONObjects.buildImmutableMap, along with the key and
     * model classes, and delivers the map that comes back.
     */
    public static class ModelMapCallback<K,T extends Model> extends ChainCallback<ImmutableMap<K,T>> {
        final Class<K> keyClass;
        final Class<T> modelClass;

        public ModelMapCallback(RemoteClient.Callback<ImmutableMap<K,T>> callback, Class<K> keyClass, Class<T> modelClass) {
            super(callback);
            this.keyClass = keyClass;
            this.modelClass = modelClass;
        }

        @Override
        public ImmutableMap<K, T> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
            return JSONObjects.buildImmutableMap(json, null, keyClass, modelClass);
        }
    }

    /**
     * Reads a JSON array stored under jsonKey, which defaults to "array", and builds an immutable
     * list of modelClass instances from it.
     */
    public static class ModelListCallback<T extends Model> extends ChainCallback<ImmutableList<T>> {
        final Class<T> modelClass;
        final String jsonKey;

        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, Class<T> modelClass) {
            this(callback, "array", modelClass);
        }

        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, String jsonKey, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
            this.jsonKey = jsonKey;
        }

        @Override
        public ImmutableList<T> chain(JSONObject json) throws JSONException, ModelException {
            // A missing key or a non-array value makes getJSONArray() throw JSONException, which
            // ChainCallback reports as an invalid response.
            JSONArray array = json.getJSONArray(jsonKey);
            return JSONObjects.buildImmutableList(array, null, modelClass);
        }

        private ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback) {
            super(callback);
            modelClass = null;
            jsonKey = null;
        }
    }

    /**
     * Builds a single model of modelClass from the entire response object through Model.create.
     */
    public static class ModelCallback<T extends Model> extends ChainCallback<T> {
        final Class<T> modelClass;

        public ModelCallback(RemoteClient.Callback<T> callback, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
        }

        @Override
        public T chain(JSONObject json) throws ModelException {
            return Model.create(modelClass, json);
        }

        /**
         * Performs the call on the client; its response is built into a modelClass for callback.
         */
        public static <T extends Model> void enqueueRemoteCall(RemoteClient.Callback<T> callback, Class<T> modelClass,
                                                               Client client, String path, android.os.Bundle parameters) {
            client.performRemoteCall(path, parameters, new ModelCallback<T>(callback, modelClass));
        }

        private ModelCallback(RemoteClient.Callback<T> callback) {
            super(callback);
            modelClass = null;
        }
    }

    // Converts the JSON response into a typed result and passes it to the wrapped callback
    public static abstract class ChainCallback<T> implements Callback<JSONObject> {
        /**
         * May be null. In that case onFailure() and onSuccess() skip delivery, and
         * LoginManager.logout() relies on this.
         */
        final RemoteClient.Callback<T> callback;

        public ChainCallback(RemoteClient.Callback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Failure failure) {
            if (callback != null) {
                callback.onFailure(failure);
            }
        }

        public abstract T chain(JSONObject json) throws FriendlyException, JSONException;

        @Override
        public void onSuccess(JSONObject json) throws FriendlyException {
            T chained;
            try {
                // chain() runs even when there is no callback, so a malformed response still
                // throws.
                chained = chain(json);

                if (callback != null) {
                    callback.onSuccess(chained);
                }
            } catch (JSONException e) {
                // Only JSONException is converted here. A FriendlyException thrown by chain() or
                // by the wrapped callback passes through unchanged.
                throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
            }
        }

        private ChainCallback() {
            callback = null;
        }
    }
}

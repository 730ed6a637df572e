package ata.core.meta;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import org.json.JSONObject;

/**
 * Base class for shared models that load themselves from a remote path.
 */
public abstract class RemoteSharedModel extends SharedModel {

  /**
   * Return the path to use for all remote calls to load this model. Do not include
   * a leading "/".
   */
  public abstract String getRemotePath();

  /**
   * Return the name of the GET parameter to use to store the ID of this object.
   * If there is no ID parameter, return null.
   */
  public abstract String getRemoteIdParameter();

  /**
   * Override this method to provide additional get parameters. The default
   * implementation returns an empty Bundle
   */
  public Bundle extraGetParameters() {
    return new Bundle();
  }

  /**
   * Load the model from its server location.
   */
  @Override
  public synchronized void loadFromServer() {
    // Data already shown stays visible while it reloads; otherwise the model is marked as a bare
    // placeholder.
    if (isPresentable()) {
      setState(State.REFRESHING);
    } else {
      setState(State.PLACEHOLDER);
    }

    String path = getRemotePath();
    Bundle extraGetParameters = extraGetParameters();

    String idParameterName = getRemoteIdParameter();
    // A null parameter name means the id is not sent at all, so the path alone must identify the
    // resource.
    if (idParameterName != null) {
      // Added after the subclass extras, so it overwrites any extra with the same name.
      extraGetParameters.putInt(idParameterName, getId());
    }

    ATAApplication.sharedApplication.sessionClient
      .performRemoteCall(path, extraGetParameters, new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onFailure(RemoteClient.Failure failure) {
          failedToLoad(failure);
        }

        @Override
        public void onSuccess(JSONObject result) {
          // A successful call with no body is treated as not found rather than as an empty load.
          if (result == null) {
            failedToLoad(new RemoteClient.Failure(ErrorMessage.NOT_FOUND.getMessage()));
          } else {
            try {
              loadFromJSON(result);
              loadedSuccessfully();
            } catch (ModelException e) {
              // A parse failure is reported through the same failure path as a network error, so
              // observers see one kind of outcome.
              failedToLoad(new RemoteClient.Failure(ErrorMessage.COULDNT_LOAD.getMessage(e)));
            }
          }
        }
      });
  }
}

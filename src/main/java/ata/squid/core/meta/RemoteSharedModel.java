/*
 * Fetches a shared model from the server: it sets a loading state, builds the GET parameters, then
 * loads the reply into this instance or reports a failure.
 */
package ata.squid.core.meta;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.clients.RemoteClient;
import ata.squid.pimd.R;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Represents a model that is pulled from the server. 
 */
public abstract class RemoteSharedModel extends SharedModel {
	protected abstract String getRemotePath();
	protected abstract String getRemoteIdParameter();
	
	/** Additional GET arguments to pass to the server **/
	protected Map<String, Object> extraGetParameters() {
		return new TreeMap<String, Object>();
	}

	@Override
	public synchronized void loadFromServer() {
		// A model that can already be shown moves to REFRESHING. Otherwise it shows as
		// PLACEHOLDER.
		if (isPresentable()) {
			setState(State.REFRESHING);
		} else {
			setState(State.PLACEHOLDER);
		}
		String path = getRemotePath();
		Map<String, Object> params = extraGetParameters();
		String paramName = getRemoteIdParameter();
		if (paramName != null) {
			// The subclass's extra parameters are sent with the model's id added under the
			// configured name.
			params.put(paramName, getId());
		}
		SquidApplication.session.performRemoteCall(path, params, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(@Nullable JSONObject result) {
				// A null reply is reported as not found.
				if (result == null) {
					failedToLoad(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_not_found)));
				} else {
					try {
						loadFromJSON(result);
						loadedSuccessfully();
					} catch (ModelException e) {
						failedToLoad(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_couldnt_load, e)));
					}
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				failedToLoad(failure);
			}
		});
	}
}

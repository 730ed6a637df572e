/*
 * Runs RemoteClientDelegate under ata.common.AsyncTask: doInBackground performs the blocking
 * request through doWork, and onPostExecute hands the Result back to the delegate, which invokes
 * the callback.
 */
package ata.squid.core.clients;

import ata.common.AsyncTask;
import ata.squid.core.clients.RemoteClient.Callback;
import ata.squid.core.clients.RemoteClient.SecurityLevel;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

class RemoteClientTask extends AsyncTask<HttpUriRequest, Integer, RemoteClientDelegate.Result>
{
	/**
	 * One delegate per task, holding the callback and security level of this request only.
	 */
	RemoteClientDelegate delegate;
	
	public RemoteClientTask(Callback<JSONObject> callback, SecurityLevel security) {
		this.delegate = new RemoteClientDelegate(callback, security);
	}

	@Override
    protected void onPostExecute(RemoteClientDelegate.Result result)
    {
		delegate.onPostExecute(result);
    }
    
    @Override
	protected RemoteClientDelegate.Result doInBackground(HttpUriRequest... requests) {
    	return delegate.doWork(requests);
    }
}

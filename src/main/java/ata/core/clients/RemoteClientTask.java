/*
 * AsyncTask adapter around a RemoteClientDelegate: doInBackground runs the blocking doWork, and
 * onPostExecute passes the Result on, so the callback fires from the task's completion step.
 */
package ata.core.clients;

import ata.core.task.AsyncTask;

abstract class RemoteClientTask<T>
		extends
		AsyncTask<RemoteTaskParams, Integer, RemoteClientDelegate.Result> {

	protected RemoteClientDelegate delegate;

	public RemoteClientTask(RemoteClientDelegate<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public RemoteClientDelegate.Result doInBackground(
			RemoteTaskParams... task) {
		return this.delegate.doWork(task);
	}

	@Override
	public void onPostExecute(RemoteClientDelegate.Result result) {
		this.delegate.onPostExecute(result);
	}
}

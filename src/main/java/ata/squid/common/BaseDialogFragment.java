/*
 * Base DialogFragment that registers with its host BaseActivity and tracks two flags,
 * isViewCreated and isLoggedIn. It calls updateView only once both are set, whichever arrives
 * last. The inner UICallback wraps remote calls: on success it runs onResult and then onComplete.
 * On failure it either handles an expired session by opening login or shows an alert, and it ends
 * with onComplete in both cases. ProgressCallback adds a progress dialog that onComplete hides.
 * Because a pause clears isLoggedIn, updateView does not run again after a pause until the next
 * onLogin.
 */
package ata.squid.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.ServerFailure;
import ata.core.util.DebugLog;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;

/**
 * Dialog counterpart of BaseFragment: updateView runs once the view exists and the user is logged
 * in, and the callbacks below report server failures the same way.
 */
public abstract class BaseDialogFragment extends DialogFragment implements LifecycleFragment {
	protected boolean isViewCreated = false;
	/**
	 * Copied from the host activity in onCreate, cleared on every pause, and set again by onLogin.
	 */
	protected boolean isLoggedIn = false;

	/**
	 * Replaced in onCreate by the host activity's application.
	 */
	public SquidApplication core = SquidApplication.sharedApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		// Needs an attached activity; the cast throws if the application is not a
		// SquidApplication.
		this.core = (SquidApplication) activity.getApplication();
		if(activity instanceof BaseActivity) {
			BaseActivity fromActivity = (BaseActivity) activity;
			// Registered like a top-level fragment, so the activity passes on onLogin.
			if(getParentFragment() == null) {
				fromActivity.addFragment(this);
			}
			// A snapshot at creation; any later login arrives through onLogin.
			this.isLoggedIn = fromActivity.isLoggedIn;
		}
	}

	@Override
	public void onDestroy() {
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity) {
			((BaseActivity) activity).removeFragment(this);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reset so that an onLogin arriving after the view is gone does not call updateView on a
		// destroyed view.
		isViewCreated = false;
	}

	@Override
	public void onLogin() {
		isLoggedIn = true;
		updateIfLoggedInAndViewCreated();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared on every pause, so after resuming the dialog waits for the next onLogin before
		// updating again.
		isLoggedIn = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isViewCreated = true;
		updateIfLoggedInAndViewCreated();
	}

	/**
	 * The order does not matter: whichever of onViewCreated and onLogin comes second triggers the
	 * update.
	 */
	private void updateIfLoggedInAndViewCreated() {
		if(isViewCreated && isLoggedIn) {
			updateView();
		}
	}

	/**
	 * Subclasses override this to fill the view from the stores.
	 */
	protected void updateView() {}

	public BaseActivity getBaseActivity() {
		// Throws ClassCastException if the host is not a BaseActivity, and returns null when
		// detached.
		return (BaseActivity)getActivity();
	}

	/**
	 * Remote callback bound to an activity. onComplete runs once on each path; a FriendlyException
	 * thrown from onResult is turned into a failure.
	 */
	public abstract class UICallback<E> implements RemoteClient.Callback<E> {
		/**
		 * May be null; onFailure checks it before each use.
		 */
		protected BaseActivity baseActivity;

		public UICallback(final BaseActivity baseActivity) {
			this.baseActivity = baseActivity;
		}

		@Override
		public void onSuccess(E result) {
			try {
				// If onResult throws, onComplete is skipped here and runs at the end of onFailure
				// instead, so it still runs exactly once.
				onResult(result);
				onComplete();
			} catch(FriendlyException e) {
				onFailure(new Failure(e.friendlyMessage, e));
			}
		}

		protected void onComplete() {}

		protected abstract void onResult(E result) throws FriendlyException;

		/**
		 * The dialog cannot be cancelled, and only the OK button dismisses it; an override may
		 * return null, which onFailure tolerates.
		 */
		public AlertDialog createFailureDialog(final Failure failure) {
			CharSequence message = getFailureMessage(failure);
			final InfoAlertDialog dialog = new InfoAlertDialog(this.baseActivity);
			dialog.setMessage(message);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setCancel(false);
			dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
			dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		}

		public CharSequence getFailureMessage(final Failure failure) {
			CharSequence message = failure.friendlyMessage;
			if (message == null) {
				message = ActivityUtils.tr(R.string.error_unknown_error);
			}
			return message;
		}

		@Override
		public void onFailure(final Failure failure) {
			if(failure instanceof ServerFailure) {
				ServerFailure serverFailure = (ServerFailure) failure;
				// A session-expired response unbinds polling, marks the app logged out, and opens
				// login instead of showing a dialog.
				if(!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
					if (baseActivity != null && baseActivity.pollingServiceConnection != null) {
						baseActivity.unbindService(baseActivity.pollingServiceConnection);
						// Cleared so that a later expired failure does not unbind the same
						// connection twice.
						baseActivity.pollingServiceConnection = null;
					}
					core.setLoggedIn(false);
					// Launching from the fragment when it is attached delivers the result to the
					// fragment. Otherwise the activity launches it, and with neither available no
					// login screen opens.
					if (isAdded()) {
						startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
					} else if (baseActivity != null) {
						baseActivity.startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
					}
					onComplete();
					return;
				}
			}

			// A detached fragment shows no dialog; only onComplete runs.
			if(isAdded()) {
				AlertDialog dialog = createFailureDialog(failure);
				if(dialog != null) {
					dialog.show();
				}
			}
			onComplete();
		}
	}

	/**
	 * Shows a progress dialog with the message until the call completes or fails. Built with
	 * showNow false, it waits for show(), so one callback can serve several requests.
	 */
	public abstract class ProgressCallback<E> extends UICallback<E> {
		/**
		 * Null until show() runs, and set back to null once the call completes.
		 */
		protected SkinnedProgressDialog dlg = null;
		private final CharSequence message;

		public ProgressCallback(BaseActivity baseActivity, CharSequence message) {
			this(baseActivity, true, message);
		}

		public ProgressCallback(BaseActivity baseActivity, boolean showNow, CharSequence message) {
			super(baseActivity);
			this.message = message;
			if(showNow) {
				show();
			}
		}

		public void show() {
			dlg = ActivityUtils.showProgressDialog(baseActivity, message);
		}

		@Override
		protected void onComplete() {
			// Runs on success, failure and expired session alike, so the progress dialog closes on
			// every path.
			ActivityUtils.hideProgressDialog(dlg);
			dlg = null;
		}
	}
}

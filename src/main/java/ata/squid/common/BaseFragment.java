/*
 * Gives game screens built as fragments a shared base that ties them to the hosting BaseActivity
 * and gates view refreshes on login. onCreate registers top-level fragments with a BaseActivity
 * host and copies its login flag. The two flags isViewCreated and isLoggedIn must both be true
 * before updateView runs, and onViewCreated and onLogin each re-check them. onPause clears the
 * login flag, so each resume needs a fresh onLogin before the next refresh. The inner callback
 * classes turn RemoteClient results into UI: success runs onResult and then onComplete, and
 * failures either send the user to login or show a dialog.
 */
package ata.squid.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.ServerFailure;
import ata.core.util.DebugLog;
import ata.squid.common.guild.GuildUtility;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Observable;

public abstract class BaseFragment extends ObserverFragment implements LifecycleFragment {
	/**
	 * Set true in onResume and false in onPause; read through isActivityResumed.
	 */
	protected boolean resumed = false;

	protected boolean isViewCreated = false;
	/**
	 * Set by the base updateView, so it stays false until the first refresh where both the view
	 * and login flags were true.
	 */
	protected boolean isViewUpdated = false;
	protected boolean isLoggedIn = false;

	/**
	 * The application object, cast in onCreate; the inner callbacks use it to mark the session
	 * logged out.
	 */
	public SquidApplication core;

	public boolean isActivityResumed() {
		return resumed;
	}

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Always supplies empty creation extras, so view models get no default arguments from this
		// fragment.
		return CreationExtras.Empty.INSTANCE;
	}

	@Deprecated
	public boolean pimdRoleHasPower(final int role, final int power) {
		// Kept only as a pass-through to GuildUtility.roleHasPower.
		return GuildUtility.roleHasPower(role, power);
	}

	@Deprecated
	public int mapPIMDRoleToClient(final int role) {
		// Kept only as a pass-through to GuildUtility.mapRoleToClientRole.
		return GuildUtility.mapRoleToClientRole(role);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d(getClass().getName(), "onCreate");
		FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentCreated", getClass().getName());

		super.onCreate(savedInstanceState);
		Activity activity = getActivity();

		this.core = (SquidApplication) activity.getApplication();
		if(activity instanceof BaseActivity) {
			BaseActivity fromActivity = (BaseActivity) activity;
			// Only fragments with no parent fragment are registered with the activity; child
			// fragments are left out.
			if(getParentFragment() == null) {
				fromActivity.addFragment(this);
			}

			// Take over the login state the activity already has
			this.isLoggedIn = fromActivity.isLoggedIn;
        }
	}

	@Override
	public void onDestroy() {
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity) {
			BaseActivity fromActivity = (BaseActivity) activity;
			// Unregisters from the host so it stops tracking a destroyed fragment.
			fromActivity.removeFragment(this);
		}
		super.onDestroy();
		DebugLog.d(getClass().getName(), "onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag stops updateView from running against a view that no longer exists
		// until onViewCreated sets it again.
		isViewCreated = false;
	}

	@Override
	public void onLogin() {
		isLoggedIn = true;
		DebugLog.d(getClass().getName(), "onLogin");
		updateIfLoggedInAndViewCreated();
	}

	@Override
	public void onPause() {
		DebugLog.d(getClass().getName(), "onPause");
		super.onPause();
		// Dropping the login flag on pause means a refresh after resume waits for the next
		// onLogin.
		isLoggedIn = false;
		resumed = false;
	}

	@Override
	public void onResume() {
		DebugLog.d(getClass().getName(), "onResume");
		FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentResumed", getClass().getName());
		super.onResume();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Stores one extra string entry, so the saved bundle always holds at least one key before
	    // the superclass adds its state.
	    outState.putString("Workaround for Android OS bug", "See http://code.google.com/p/android/issues/detail?id=19917");
	    
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isViewCreated = true;
		updateIfLoggedInAndViewCreated();
	}

	/**
	 * Called from both onViewCreated and onLogin, so whichever arrives second triggers the
	 * refresh; for example, login first and view second refreshes in onViewCreated.
	 */
	public void updateIfLoggedInAndViewCreated() {
		if(isViewCreated && isLoggedIn) {
			updateView();
		}
	}

	public void updateView() {
		isViewUpdated = true;
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity)getActivity();
	}

	/**
	 * Bridges a RemoteClient callback to the UI; it is an inner class, so it uses the fragment's
	 * core and isAdded.
	 */
	public abstract class UICallback<E> implements RemoteClient.Callback<E> {
		BaseActivity baseActivity;

		public UICallback(final BaseActivity baseActivity) {
			this.baseActivity = baseActivity;
		}

		@Override
		public void onSuccess(E result) {
			// A FriendlyException thrown from onResult skips onComplete here and goes to onFailure
			// instead, which calls onComplete itself.
			try {
				onResult(result);
				onComplete();
			} catch(FriendlyException e) {
				onFailure(new Failure(e.friendlyMessage, e));
			}
		}
		
		protected void onComplete() {}
		protected abstract void onResult(E result) throws FriendlyException;

		/**
		 * Builds a non-cancelable alert with the failure text and a single OK button that
		 * dismisses it.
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
			// Falls back to the generic unknown-error string when the failure has no friendly
			// message.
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
				// A server reply whose "expired" field is present and true counts as an ended
				// session.
				if(!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired") == true) {
					// Unbinds the polling service and clears the reference so the same connection
					// is not unbound twice.
					if (baseActivity != null && baseActivity.pollingServiceConnection != null){
						baseActivity.unbindService(baseActivity.pollingServiceConnection);
						baseActivity.pollingServiceConnection = null;
					}
					core.setLoggedIn(false);
					// Starts login from the fragment while it is attached, otherwise from the
					// stored activity if there is one.
					if (isAdded()) {
						startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
					} else if (baseActivity != null) {
						baseActivity.startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
					}
					// Calls onComplete and returns early, so no failure dialog is shown for an
					// expired session.
					onComplete();
					return;
				}
			}

			// The dialog is built and shown only while the fragment is attached; a null dialog
			// from a subclass is skipped.
			if(isAdded()) {
				Dialog dialog = createFailureDialog(failure);
				if(dialog != null) {
					dialog.show();
				}
			}
			// onComplete runs on every failure path, so subclasses can rely on it to hide progress
			// dialogs.
			onComplete();
		}
	}

	/**
	 * Shows a progress dialog when constructed and hides it in onComplete, after either a result
	 * or a failure.
	 */
	public class AlertProgressCallback extends AlertCallback {
		SkinnedProgressDialog dialog;

		public AlertProgressCallback(BaseActivity baseActivity, String msg) {
			super(baseActivity);
			dialog = ActivityUtils.showProgressDialog(baseActivity, msg);
		}

		@Override
		public void onComplete() {
			super.onComplete();
			ActivityUtils.hideProgressDialog(dialog);
		}
	}

	public class AlertCallback extends UICallback<String> {

		public AlertCallback(BaseActivity baseActivity) {
			super(baseActivity);
		}

		@Override
		public void onResult(String text) throws FriendlyException{
			// Shows the returned string as a plain alert.
			ActivityUtils.showAlertDialog(baseActivity, text);
		}

	}

	/**
	 * The progress dialog opened by a constructor is hidden in onComplete, which both success and
	 * failure reach.
	 */
	public abstract class ProgressCallback<E> extends UICallback<E> {

		protected SkinnedProgressDialog dlg = null;

		public ProgressCallback(BaseActivity baseActivity, CharSequence message) {
			super(baseActivity);
			dlg = ActivityUtils.showProgressDialog(baseActivity, message);
		}

		public ProgressCallback(BaseActivity baseActivity, CharSequence message, boolean cancelable) {
			super(baseActivity);
			// finishCancelListener is an instance field, so it is already set once super returns
			// and can be passed here; cancelling this dialog closes the activity.
			dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, finishCancelListener);
		}

		public ProgressCallback(BaseActivity baseActivity, CharSequence message, boolean cancelable, OnCancelListener listener) {
			super(baseActivity);
			dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, listener);
		}

	    /**
	     * Opens no dialog, leaving dlg null unless a subclass assigns it.
	     */
	    public ProgressCallback(BaseActivity baseActivity){
	        super(baseActivity);
        }

		DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getBaseActivity().finish();
			}
		};

		OnCancelListener nullCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {}
		};

		@Override
        public void onComplete() {
	        // Replaces the empty base onComplete, so only the progress dialog is hidden.
	        ActivityUtils.hideProgressDialog(this.dlg);
        }

	}

	public abstract class ProgressCallbackPointsStoreFailure<E> extends ProgressCallback<E> {

		public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message) {
			super(baseActivity, message);
		}

		public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message, boolean cancelable) {
			super(baseActivity);
			// Uses the no-op cancel listener, so cancelling only dismisses the dialog and leaves
			// the activity open.
			dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, nullCancelListener);
		}

		public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message, boolean cancelable, OnCancelListener listener) {
			super(baseActivity, message, cancelable, listener);
		}

		@Override
		public AlertDialog createFailureDialog(final Failure failure) {
			CharSequence message = getFailureMessage(failure);
			// The message goes to the points-store failure screen, and returning null makes
			// onFailure skip showing a dialog.
			ActivityUtils.showPointsStoreFailure(getBaseActivity(), message.toString());
			return null;
		}
	}

	/**
	 * Failure handling for observers: unlike UICallback, it does not check for an expired session
	 * or whether the fragment is attached.
	 */
	public abstract class BaseObserves<T extends Observable> extends Observes<T> {

		public AlertDialog createFailureDialog(final Failure failure) {
			CharSequence message = getFailureMessage(failure);
			SkinnedAlertDialog dialog = new SkinnedAlertDialog(getActivity());
			dialog.setMessage(message);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.addButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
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
			AlertDialog dialog = createFailureDialog(failure);
			// Hands the dialog to ActivityUtils.showDialog with the current activity.
			ActivityUtils.showDialog(getActivity(), dialog);
		}
	}
}

/*
 * Static helpers that screens call instead of building intents, strings and dialogs themselves.
 * Intents go through appClass, which turns a common-layer screen class into the app's subclass by
 * reflection, so common code can open app screens without naming them. Each dialog helper builds
 * its dialog and wraps button listeners with dismissing, so the dialog closes before the caller's
 * code runs. It then shows the dialog through showDialog, which skips activities that are
 * finishing. String helpers read from the shared application and format through Formatting; the
 * view helpers handle system-bar insets and release drawables.
 */
package ata.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Formatting;
import ata.squid.common.R;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.InputAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by every screen: joining the common screens to the app's own screens,
 * string lookup, dialogs, toasts and view utilities.
 */
public class ActivityUtils {

	/**
	 * appClass tests this prefix with a trailing dot, so a package that only starts with the same
	 * letters does not match.
	 */
	private static final String COMMON_PACKAGE = "ata.squid.common";
	/**
	 * Replaces the common prefix in mapped package names; e.g. ata.squid.common.guild becomes
	 * ata.squid.pimd.guild.
	 */
	private static final String APP_PACKAGE = "ata.squid.pimd";

	/**
	 * Common screens whose app screen does not follow the name rule of {@link #appClass(Class)}.
	 */
	private static final Map<String, String> APP_CLASSES = new HashMap<String, String>();

	static {
		// These are tried before the name rule; if a listed class cannot be loaded, appClass falls
		// back to the rule.
		APP_CLASSES.put("ata.squid.common.SettingsCommonActivity", "ata.squid.pimd.SettingActivity");
		APP_CLASSES.put("ata.squid.common.StartupNoticeCommonActivity", "ata.squid.pimd.notice.StartupNoticeActivity");
		APP_CLASSES.put("ata.squid.common.profile.ItemDetailsCommonActivity", "ata.squid.pimd.room.EquipmentDetailActivity");
	}

	/**
	 * Title value of {@link #showAlertDialog(Activity, CharSequence, CharSequence)} that asks for the
	 * default alert title.
	 */
	private static final String DEFAULT_TITLE = "_default";

	/**
	 * The app's screen for a screen class. A class of the common layer ({@code ata.squid.common.*})
	 * maps to the app class of the same name without "Common", in the matching package under
	 * {@code ata.squid.pimd} or in {@code ata.squid.pimd} itself (e.g.
	 * {@code common.guild.GuildProfileCommonActivity} to {@code pimd.guild.GuildProfileActivity},
	 * {@code common.HelpCommonActivity} to {@code pimd.HelpActivity}); the few that are named
	 * otherwise are listed in {@link #APP_CLASSES}. Any other class, or a common class the app does
	 * not subclass, is its own screen.
	 */
	private static Class<?> appClass(Class<?> cls) {
		String name = cls.getName();
		// An explicit mapping wins over the name rule.
		String mapped = APP_CLASSES.get(name);
		if (mapped != null) {
			Class<?> found = findClass(mapped);
			if (found != null) {
				return found;
			}
		}
		if (name.startsWith(COMMON_PACKAGE + ".")) {
			// replace removes every occurrence of "Common" in the simple name, not only a suffix;
			// e.g. HelpCommonActivity becomes HelpActivity.
			String simpleName = cls.getSimpleName().replace("Common", "");
			// Everything before the last dot of the full name, e.g. ata.squid.common.guild for
			// ata.squid.common.guild.GuildProfileCommonActivity.
			String pkg = name.substring(0, name.lastIndexOf('.'));
			// substring keeps what follows the common prefix, ".guild", giving
			// ata.squid.pimd.guild; for a class directly in the common package the rest is empty
			// and the result is ata.squid.pimd.
			String appPkg = APP_PACKAGE + pkg.substring(COMMON_PACKAGE.length());
			Class<?> found = findClass(appPkg + "." + simpleName);
			if (found == null) {
				// Second try in the app's root package, for app screens that sit there rather than
				// in the mirrored package.
				found = findClass(APP_PACKAGE + "." + simpleName);
			}
			if (found != null) {
				return found;
			}
		}
		// Fallback to the class itself, so an intent is always built.
		return cls;
	}

	private static Class<?> findClass(String name) {
		try {
			// Class.forName also initializes the class it finds; a missing class becomes null, so
			// appClass can try the next candidate.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static Intent appIntent(Class<?> cls) {
		// Uses the shared application as context, so an intent can be built where no activity is
		// at hand.
		return appIntent(cls, ATAApplication.sharedApplication);
	}

	public static Intent appIntent(Class<?> cls, Context context) {
		return new Intent(context, appClass(cls));
	}

	/**
	 * {@link #appIntent(Class)} for a class given by its full name.
	 */
	public static Intent appIntentFromString(String className) {
		try {
			// The class is resolved first, then mapped through appClass like any other screen.
			return appIntent(Class.forName(className));
		} catch (ClassNotFoundException e) {
			// The checked lookup failure becomes an unchecked one, with the cause kept.
			throw new IllegalArgumentException("No screen class " + className, e);
		}
	}

	/**
	 * Starts an intent carried in a notification; from a context that is not an activity it starts
	 * in a new task.
	 */
	public static void startActivityFromParcelledIntent(Context context, Parcelable parcelledIntent) {
		// The cast throws ClassCastException if the parcelable is not an Intent.
		Intent intent = (Intent) parcelledIntent;
		if (!(context instanceof Activity)) {
			// Android does not start an activity from a non-activity context without this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void OpenExternalLink(Context context, String url) {
		// ACTION_VIEW lets the system choose the app for the URL; with none installed,
		// startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The string resource with its [tag] markup styled and its {n} arguments filled in.
	 */
	public static CharSequence tr(int resId, Object... args) {
		// Reads the resource through the shared application, so no screen context is needed.
		return Formatting.richFormattedString(ATAApplication.sharedApplication.getString(resId), args);
	}

	/**
	 * The string resource as plain text: markup dropped, {n} arguments filled in.
	 */
	public static String trPlain(int resId, Object... args) {
		return Formatting.plainFormattedString(ATAApplication.sharedApplication.getString(resId), args);
	}

	// Toasts

	public static Toast makeToast(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeToast(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	/**
	 * A toast for a fragment's result: made on the activity while it is there, otherwise on the
	 * given (application) context, since the fragment may have been detached.
	 */
	public static Toast makeFragmentToast(Activity activity, Context fallback, CharSequence text, int duration) {
		Context context = activity != null ? activity : fallback;
		return Toast.makeText(context, text, duration);
	}

	public static Toast makePrettyToast(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makePrettyToast(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	/**
	 * Changes the text of a toast made by {@link #makePrettyToast}, so one toast can be reused.
	 */
	public static void updatePrettyToastMessage(Toast toast, CharSequence message) {
		toast.setText(message);
	}

	// Dialogs

	/**
	 * Shows the dialog unless its activity is finishing (a window cannot be added then).
	 */
	public static void showDialog(Activity activity, Dialog dialog) {
		// A null activity also counts as gone; the show helpers still return the dialog, which
		// then was never shown.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dialog.show();
	}

	public static void dismissDialog(Dialog dialog) {
		// Null and already hidden dialogs are ignored, so this can be called more than once or
		// before a dialog exists.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void hideProgressDialog(Dialog dialog) {
		dismissDialog(dialog);
	}

	public static SkinnedProgressDialog showProgressDialog(Activity activity, CharSequence message) {
		SkinnedProgressDialog dialog = new SkinnedProgressDialog(activity);
		dialog.setMessage(message);
		// Not cancelable, so the back key does not close it; it stays up until hideProgressDialog
		// or dismissDialog.
		dialog.setCancelable(false);
		showDialog(activity, dialog);
		return dialog;
	}

	public static SkinnedProgressDialog showProgressDialog(Activity activity, CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// In this overload, cancelability and the cancel listener go to the constructor instead of
		// setCancelable.
		SkinnedProgressDialog dialog = new SkinnedProgressDialog(activity, cancelable, cancelListener);
		dialog.setMessage(message);
		showDialog(activity, dialog);
		return dialog;
	}

	/**
	 * A progress dialog over a see-through window that does not dim the screen.
	 */
	public static SkinnedProgressDialog showProgressDialogTransparent(Activity activity, CharSequence message) {
		SkinnedProgressDialog dialog = new SkinnedProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		if (window != null) {
			// A transparent window background and zero dim, so only the dialog's own content is
			// drawn over the screen.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setDimAmount(0f);
		}
		showDialog(activity, dialog);
		return dialog;
	}

	/**
	 * A listener that closes the dialog, then runs the caller's listener (if any).
	 */
	private static View.OnClickListener dismissing(final Dialog dialog, final View.OnClickListener listener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss comes first, so a listener that opens another dialog or leaves the
				// screen starts with this one closed.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
	}

	/**
	 * An alert with one button; not shown yet.
	 */
	public static InfoAlertDialog alertDialogInstance(Activity activity, CharSequence message, View.OnClickListener listener) {
		// The ok label comes from the string resources through tr.
		return alertDialogInstance(activity, message, tr(R.string._ok), listener);
	}

	public static InfoAlertDialog alertDialogInstance(Activity activity, CharSequence message, CharSequence okText,
			View.OnClickListener listener) {
		InfoAlertDialog dialog = new InfoAlertDialog(activity);
		dialog.setMessage(message);
		dialog.setCancel(false);
		dialog.setOkButton(okText, dismissing(dialog, listener));
		return dialog;
	}

	public static InfoAlertDialog alertDialogInstance(Activity activity, CharSequence message, CharSequence okText,
			View.OnClickListener listener, CharSequence title) {
		InfoAlertDialog dialog = alertDialogInstance(activity, message, okText, listener);
		dialog.setTitleText(title);
		return dialog;
	}

	public static InfoAlertDialog alertDialogInstance(Activity activity, CharSequence message, View.OnClickListener listener,
			CharSequence title) {
		return alertDialogInstance(activity, message, tr(R.string._ok), listener, title);
	}

	/**
	 * An alert with a title and an image above it. The dialog is shown here; the caller may keep it.
	 */
	public static InfoAlertDialog topImageAlertDialogInstance(Activity activity, CharSequence title, CharSequence message,
			String okText, int topImageResId, View.OnClickListener listener) {
		// Built through the titled overload; the image is set before the dialog is shown.
		InfoAlertDialog dialog = alertDialogInstance(activity, message, okText, listener, title);
		dialog.setTopImage(topImageResId);
		showDialog(activity, dialog);
		return dialog;
	}

	public static void showAlertDialog(Activity activity, CharSequence message) {
		showAlertDialog(activity, message, (View.OnClickListener) null);
	}

	public static void showAlertDialog(Activity activity, CharSequence message, View.OnClickListener listener) {
		showDialog(activity, alertDialogInstance(activity, message, listener));
	}

	/**
	 * An alert with a title: "_default" gives the default alert title, an empty title none.
	 */
	public static void showAlertDialog(Activity activity, CharSequence message, CharSequence title) {
		InfoAlertDialog dialog = alertDialogInstance(activity, message, null);
		// contentEquals compares characters, so any CharSequence reading "_default" selects the
		// default title, not only the constant itself.
		if (DEFAULT_TITLE.contentEquals(title)) {
			dialog.setTitleText(tr(R.string.default_alert_title));
		} else if (title.length() > 0) {
			dialog.setTitleText(title);
		}
		showDialog(activity, dialog);
	}

	/**
	 * A failure reported by a remote call, with the default alert title.
	 */
	public static void showFailureDialog(Activity activity, RemoteClient.Failure failure) {
		CharSequence message = failure.friendlyMessage;
		// friendlyMessage may be null; the generic unknown-error text is shown then.
		if (message == null) {
			message = tr(R.string.error_unknown_error);
		}
		InfoAlertDialog dialog = alertDialogInstance(activity, message, null);
		dialog.setTitleText(tr(R.string.default_alert_title));
		showDialog(activity, dialog);
	}

	/**
	 * A purchase failed for want of currency: the message, with the way to the points store.
	 */
	public static void showPointsStoreFailure(final Activity activity, String message) {
		showConfirmationDialog(activity, message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ok opens the app's points store screen through appIntent; cancel only closes the
				// dialog.
				activity.startActivity(appIntent(PointsStoreCommonActivity.class));
			}
		});
	}

	/**
	 * Shows a dialog with an ok and a cancel button; each closes it, then runs its listener.
	 * A null text keeps the default button label, a null title shows none.
	 */
	private static InfoAlertDialog confirmationDialog(Activity activity, CharSequence title, CharSequence message,
			CharSequence okText, CharSequence cancelText, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		InfoAlertDialog dialog = new InfoAlertDialog(activity);
		dialog.setMessage(message);
		if (title != null) {
			dialog.setTitleText(title);
		}
		// Null labels fall back here, which is why the overloads below pass null for labels they
		// do not take.
		dialog.setOkButton(okText != null ? okText : tr(R.string._ok), dismissing(dialog, okListener));
		dialog.setCancelButton(cancelText != null ? cancelText : tr(R.string._cancel), dismissing(dialog, cancelListener));
		// Shown before it is returned, so callers get a visible dialog unless the activity is
		// finishing.
		showDialog(activity, dialog);
		return dialog;
	}

	/**
	 * The overloads below only fill in confirmationDialog's arguments: int ids become text through
	 * tr, and those without a cancel listener pass null, so cancel only closes the dialog.
	 */
	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message,
			View.OnClickListener okListener) {
		return confirmationDialog(activity, null, message, null, null, okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message,
			View.OnClickListener okListener, View.OnClickListener cancelListener) {
		return confirmationDialog(activity, null, message, null, null, okListener, cancelListener);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message,
			View.OnClickListener okListener, View.OnClickListener cancelListener, CharSequence title) {
		return confirmationDialog(activity, title, message, null, null, okListener, cancelListener);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message,
			View.OnClickListener okListener, CharSequence title) {
		return confirmationDialog(activity, title, message, null, null, okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence title, CharSequence message,
			View.OnClickListener okListener) {
		return confirmationDialog(activity, title, message, null, null, okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			View.OnClickListener okListener) {
		return confirmationDialog(activity, null, message, tr(okTextId), null, okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			View.OnClickListener okListener, View.OnClickListener cancelListener) {
		return confirmationDialog(activity, null, message, tr(okTextId), null, okListener, cancelListener);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			View.OnClickListener okListener, CharSequence title) {
		return confirmationDialog(activity, title, message, tr(okTextId), null, okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			int cancelTextId, View.OnClickListener okListener) {
		return confirmationDialog(activity, null, message, tr(okTextId), tr(cancelTextId), okListener, null);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			int cancelTextId, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		return confirmationDialog(activity, null, message, tr(okTextId), tr(cancelTextId), okListener, cancelListener);
	}

	public static InfoAlertDialog showConfirmationDialog(Activity activity, CharSequence message, int okTextId,
			int cancelTextId, View.OnClickListener okListener, View.OnClickListener cancelListener, CharSequence title) {
		return confirmationDialog(activity, title, message, tr(okTextId), tr(cancelTextId), okListener, cancelListener);
	}

	/**
	 * A confirmation headed by a remote image (e.g. a club avatar): it starts with what the given
	 * view shows of that image, or the placeholder, and is loaded from the URL.
	 */
	public static InfoAlertDialog showConfirmationDialogRemoteUrlTopImage(Activity activity, CharSequence message,
			View.OnClickListener okListener, View.OnClickListener cancelListener, String imageUrl,
			int placeholderResId, ImageView shownImage) {
		InfoAlertDialog dialog = new InfoAlertDialog(activity);
		dialog.setMessage(message);
		// The placeholder goes in first, so the image slot is filled before anything is copied or
		// loaded.
		dialog.setTopImage(placeholderResId);
		dialog.setOkButton(tr(R.string._ok), dismissing(dialog, okListener));
		dialog.setCancelButton(tr(R.string._cancel), dismissing(dialog, cancelListener));
		showDialog(activity, dialog);
		// The top image view is read only after show; when it is null, neither the copy nor the
		// fetch happens.
		ImageView topImage = dialog.getTopImageView();
		if (topImage != null) {
			Drawable shown = shownImage != null ? shownImage.getDrawable() : null;
			if (shown != null && shown.getConstantState() != null) {
				// newDrawable makes a separate drawable from the shared constant state, so the
				// dialog's copy shares no bounds or state with the one in the given view; a
				// drawable without a constant state is skipped and the placeholder stays.
				topImage.setImageDrawable(shown.getConstantState().newDrawable());
			}
			// Loads the URL into the dialog's image view, with the same placeholder resource.
			SquidApplication.sharedApplication.mediaStore.fetchImage(imageUrl, placeholderResId, null, topImage, false);
		}
		return dialog;
	}

	/**
	 * A single-choice list; the listener gets the picked index, then the dialog closes.
	 */
	public static void showListPickerDialog(Activity activity, CharSequence title, CharSequence[] items, int checkedItem,
			final DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking a row closes the dialog before the listener runs; besides
						// picking, only the cancel button leaves.
						dialog.dismiss();
						// The listener gets the dialog and the picked index, e.g. 2 for the third
						// item.
						listener.onClick(dialog, which);
					}
				})
				.setNegativeButton(tr(R.string._cancel), null)
				.create();
		showDialog(activity, dialog);
	}

	/**
	 * A text input dialog with a title; ok hands the typed text to the listener, cancel runs the
	 * cancel listener.
	 */
	public static void showInputDialog(Activity activity, CharSequence hint, int okTextId, int cancelTextId,
			int maxLength, final InputAlertDialog.OnConfirmClickListener listener,
			final View.OnClickListener cancelListener, CharSequence title) {
		InputAlertDialog dialog = new InputAlertDialog(activity) {
			@Override
			public void okRoutine(View view) {
				// getMessage is read when ok is pressed, so the listener gets the text as it
				// stands at that moment.
				listener.handleMessage(view, getMessage());
			}

			@Override
			public void cancelRoutine(View view) {
				// A null cancel listener is skipped.
				if (cancelListener != null) {
					cancelListener.onClick(view);
				}
			}
		};
		dialog.setTitleText(title);
		dialog.setHint(hint);
		dialog.setOkButton(tr(okTextId));
		dialog.setCancelButton(tr(cancelTextId));
		dialog.setMaxLength(maxLength);
		showDialog(activity, dialog);
	}

	/**
	 * The details of an item, for the given quantity: boxes and keys open their details screen,
	 * other items the details dialog.
	 */
	public static void showItemDetails(FragmentActivity activity, Item item, int count) {
		// Boxes and keys open a separate screen; every other item stays on this screen in a
		// fragment dialog, which is why a FragmentActivity is needed.
		if (item.isBox() || item.isKey()) {
			Intent intent = appIntent(BoxKeyDetailsCommonActivity.class);
			intent.putExtra("item_id", item.id);
			intent.putExtra("item_count", count);
			intent.putExtra("reward_item", 0);
			intent.putExtra("use_quantity", true);
			activity.startActivity(intent);
		} else {
			ItemDetailsCommonDialog.showItemDetails(item.id, count, true, false, activity.getSupportFragmentManager());
		}
	}

	/**
	 * An item the tech tree does not know means the game data on the device is out of date: the
	 * player is asked to restart the game. Returns true when the item is invalid.
	 */
	public static boolean promptRestartIfItemInvalid(final Activity activity, Item item) {
		// The only check is null: any item that is present returns false at once, with nothing
		// shown.
		if (item != null) {
			return false;
		}
		showAlertDialog(activity, "The game data has changed. Please restart your game.", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launch intent is fetched before the application's restart is called; with no
				// launch intent the screen only finishes.
				Intent restart = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				SquidApplication.sharedApplication.restart();
				if (restart != null) {
					// CLEAR_TOP brings the launch screen forward if it is on the back stack and
					// finishes everything above it.
					restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(restart);
				}
				// finish runs whether or not a launch intent was found.
				activity.finish();
			}
		});
		return true;
	}

	// Account deletion

	/**
	 * Asks whether to cancel the pending account deletion and, if so, asks the server; the callback
	 * gets true once the request is cancelled.
	 */
	public static void showCancelAccountDeletionConfirmationDialog(Activity activity,
			final RemoteClient.Callback<Boolean> callback) {
		showConfirmationDialog(activity, "Cancel your account deletion request?",
				R.string.account_deletion_notice_cancel_request_btn, R.string._cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the confirm button sends the request; the callback hears nothing
						// when the player picks cancel.
						SquidApplication.sharedApplication.ataAccountManager.cancelAccountDeletionRequest(
								new RemoteClient.Callback<Void>() {
									@Override
									public void onSuccess(Void result) throws RemoteClient.FriendlyException {
										// The Void result becomes true for the caller.
										callback.onSuccess(true);
									}

									@Override
									public void onFailure(RemoteClient.Failure failure) {
										callback.onFailure(failure);
									}
								});
					}
				});
	}

	public static void showCancelAccountDeletionSuccessDialog(Activity activity) {
		InfoAlertDialog dialog = alertDialogInstance(activity, "Your account deletion request has been cancelled.", null);
		dialog.setTitleText(tr(R.string.account_deletion_request_cancellation_success_title));
		showDialog(activity, dialog);
	}

	public static void showCancelAccountDeletionFailureDialog(Activity activity, RemoteClient.Failure failure) {
		// Unlike showFailureDialog, a null failure is accepted here and gets the unknown-error
		// text.
		CharSequence message = failure != null ? failure.friendlyMessage : null;
		if (message == null) {
			message = tr(R.string.error_unknown_error);
		}
		InfoAlertDialog dialog = alertDialogInstance(activity, message, null);
		dialog.setTitleText(tr(R.string.account_deletion_request_cancellation_failure_title));
		showDialog(activity, dialog);
	}

	// Views

	/**
	 * The screen height with the system bars the content view is inset by.
	 */
	public static int getDisplayContentHeightPixels(DisplayMetrics displayMetrics, View contentView) {
		// Starts from the metrics height and adds the top and bottom system-window insets, e.g.
		// 2280 + 80 + 126 = 2486; with no view, or before insets reach it, the plain metrics
		// height is returned.
		int height = displayMetrics.heightPixels;
		if (contentView != null) {
			WindowInsets insets = contentView.getRootWindowInsets();
			if (insets != null) {
				height += insets.getSystemWindowInsetTop() + insets.getSystemWindowInsetBottom();
			}
		}
		return height;
	}

	/**
	 * Pads the view by the status bar at the top and the navigation bar at the bottom, so drawing
	 * behind the system bars keeps the content clear of them.
	 */
	public static void setupTopAndBottomInsets(View view) {
		// The padding is captured once, before the listener, so each inset pass adds to the
		// original values instead of piling up; e.g. top 16 with a 63-pixel status bar gives 79 on
		// every pass.
		final int left = view.getPaddingLeft();
		final int top = view.getPaddingTop();
		final int right = view.getPaddingRight();
		final int bottom = view.getPaddingBottom();
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				v.setPadding(left, top + insets.getSystemWindowInsetTop(), right,
						bottom + insets.getSystemWindowInsetBottom());
				// The insets are returned unconsumed, so the children still receive them.
				return insets;
			}
		});
		// Asks for a new insets pass, so the listener runs even if insets were already dispatched.
		view.requestApplyInsets();
	}

	public static void setupTopAndBottomInsets(View view, Window window) {
		setupTopAndBottomInsets(view);
	}

	/**
	 * Drops the drawables of a view tree that is going off screen, so its bitmaps can be freed.
	 */
	public static void nullViewDrawablesRecursive(Activity activity, View view) {
		if (view == null) {
			return;
		}
		// The background is cleared on every view; images are cleared only on ImageViews.
		view.setBackground(null);
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// The children of an AdapterView are left alone; only the adapter view itself loses its
		// background.
		if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				nullViewDrawablesRecursive(activity, group.getChildAt(i));
			}
		}
	}
}

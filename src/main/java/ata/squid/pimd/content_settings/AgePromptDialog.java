/*
 * Shows a dialog that settles the user's age range, then reports the outcome. Starting the dialog
 * asks Play age signals for a result, which arrives through the signal listener. A known status is
 * sent to the server straight away. An unset status reveals a number picker whose confirm button
 * sends the picked age instead. A failure sends a fallback range. After the server replies, a
 * confirmation dialog appears whose button dismisses this one. Every dismissal, including through
 * cancel, posts an empty fragment result to the parent fragment manager.
 */
package ata.squid.pimd.content_settings;

import static ata.common.ActivityUtils.tr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.content_settings.AgeRange;
import ata.squid.core.models.content_settings.AgeRangeId;
import ata.squid.core.models.content_settings.UserContentSettings;
import ata.squid.pimd.R;
import ata.squid.util.DialogUtil;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

/**
 * Determines the user's age range, first from Play age signals and, if none are available, by
 * letting the user pick their age.
 * <p>
 * The resulting age range is sent to the server, and the user is informed about the features
 * that are available to them.
 * <p>
 * Dismissing the dialog sets a fragment result under {@link #RESULT_KEY}.
 */
public class AgePromptDialog extends DialogFragment implements DialogInterface {
    /**
     * Key of the empty fragment result posted on dismissal; listeners react to the key alone,
     * since the bundle carries no data.
     */
    public static final String RESULT_KEY = "AgePromptDialog.dismissed";

    /**
     * Picker section, assigned in onCreateView and made visible only by showAgePrompt.
     */
    private View content;
    /**
     * Holds the age chosen by hand; read only when confirm is clicked.
     */
    private NumberPicker agePicker;

    public AgePromptDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.age_prompt, container);
        View ageRoot = view.findViewById(R.id.age_prompt);
        ageRoot.setBackground(ContextCompat.getDrawable(requireContext(), DialogUtil.getWebViewBackgroundResId()));

        content = view.findViewById(R.id.age_prompt_content);

        agePicker = view.findViewById(R.id.age_prompt_picker);
        agePicker.setMinValue(0);
        // Ages run from 0 to 99, and wrapping is off, so scrolling stops at either end instead of
        // jumping from 99 to 0.
        agePicker.setMaxValue(99);
        agePicker.setWrapSelectorWheel(false);

        Button confirm = view.findViewById(R.id.age_prompt_confirm);
        confirm.setOnClickListener(v -> {
            int age = agePicker.getValue();
            // The picked age serves as both bounds, so an age of 15 becomes findAgeRange(15, 15),
            // and the matching range id is sent with the "user" source.
            updateAgeRange(findAgeRange(age, age).rangeId, "user");
        });

        // The helper hides the debug control in the inflated layout.
        AgePromptDialogHelper.onCreateView(this, view);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the framework's dismissal, so any dismiss path, including a confirmation
        // button, reaches the parent's result listener.
        notifyDismissed();
    }

    @Override
    public void cancel() {
        // DialogInterface cancel is routed to dismiss, so it goes through onDismiss and posts the
        // same result.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The signal check runs from onStart, so it needs the dialog to be attached and have a
        // context.
        AgePromptDialogHelper.onStart(this);
    }

    /** Checks for Play age signals. If the result is not a terminal state
     *  (failure or successful age range), prompts the user to pick their age range. */
    public void checkAgeSignal(AgeSignalsManager signalsManager) {
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        // Success and failure each get their own listener instance, and both forward to this
        // dialog's handlers.
        signalsManager.checkAgeSignals(request)
                .addOnSuccessListener(new AgePromptDialogSignalListener(this))
                .addOnFailureListener(new AgePromptDialogSignalListener(this));
    }

    void handleAgeSignalResult(AgeSignalsResult result) {
        Integer userStatus = result.userStatus();
        // No status from Play means the user must choose, so the picker is shown and nothing is
        // sent yet.
        if (userStatus == null) {
            showAgePrompt();

        } else if (userStatus.equals(4)) {
            // Unknown status: no age range is sent
            updateAgeRange(null, "google", tr(R.string.age_prompt_unknown_message));

        } else if (userStatus.equals(0)) {
            // Verified adult
            updateAgeRange(AgeRangeId.ADULT.ordinal(), "google");

        } else {
            // Any other status uses the bounds that Play reports, through the same lookup as the
            // picker.
            AgeRange ageRange = findAgeRange(result.ageLower(), result.ageUpper());
            updateAgeRange(ageRange.rangeId, "google");
        }
    }

    /**
     * Any failed signal request falls back to the teenager range, and the user sees a message with
     * a hint on what to do.
     */
    void handleAgeSignalError(Exception e) {
        String hint;
        if (e instanceof AgeSignalsException) {
            hint = getExceptionHint((AgeSignalsException) e);
        } else {
            // Exceptions that are not age-signal errors show their own localized message as the
            // hint.
            hint = e.getLocalizedMessage();
        }
        updateAgeRange(AgeRangeId.TEENAGER.ordinal(), "google", tr(R.string.age_prompt_play_failure_message, hint));
    }

    private String getExceptionHint(AgeSignalsException ex) {
        // Known error codes map to a setup hint; any code not listed gets the generic retry text.
        switch (ex.getErrorCode()) {
            case -10: return "Please update Party In my Dorm from the Play Store.";
            case -9: return "Please re-install Party In my Dorm from the Play Store.";
            case -7:
            case -4: return "Please install, enable, or update Play Services.";
            case -6:
            case -5:
            case -2:
            case -1: return "Please install, enable, or update the Play Store.";
            default: return "Try again later.";
        }
    }

    /**
     * Picks, among the configured ranges, the one with the largest start that does not exceed
     * lower; the upper bound does not enter the choice. With ranges starting at 0, 13 and 18 and a
     * lower bound of 15, both 0 and 13 qualify and 13 wins. A null lower bound only matches a
     * range starting at 0. Because the comparison is strict, on a tie in start the first range
     * listed is kept. With no qualifying range, the result is null.
     */
    public AgeRange findAgeRange(Integer lower, Integer upper) {
        AgeRange best = null;
        for (AgeRange range : SquidApplication.sharedApplication.contentSettingsStore.getAgeGateSettings().ageRanges) {
            boolean lowerOk = (lower == null && range.start == 0) || (lower != null && lower >= range.start);

            if (lowerOk) {
                if (best == null) {
                    best = range;
                } else if (range.start > best.start) {
                    best = range;
                }
            }
        }
        return best;
    }

    /**
     * Convenience overload for paths that do not need a custom message.
     */
    private void updateAgeRange(int rangeId, String store) {
        updateAgeRange(rangeId, store, null);
    }

    /**
     * The server reply picks the follow-up dialog in a fixed order: full access when all features
     * are enabled, then the caller's message, then the limited-access text for the adult id, else
     * the underage text.
     */
    private void updateAgeRange(Integer rangeId, String store, @Nullable CharSequence message) {
        SquidApplication.sharedApplication.contentSettingsManager.updateAgeRange(rangeId, store, new RemoteClient.Callback<UserContentSettings>() {
            @Override
            public void onSuccess(UserContentSettings settings) {
                // The reply can arrive after the fragment has been removed; in that case nothing
                // is shown.
                if (!isAdded()) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    // State-loss dismissal is used because no activity is available to host a
                    // confirmation.
                    dismissAllowingStateLoss();
                    return;
                }

                if (settings.getAllFeaturesEnabled()) {
                    ActivityUtils.showConfirmationDialog(
                            activity,
                            tr(R.string.age_prompt_full_access_message),
                            R.string._continue,
                            v -> dismiss(),
                            tr(R.string.age_prompt_full_access_title)
                    ).show();

                } else if (message != null) {
                    ActivityUtils.showConfirmationDialog(
                            activity,
                            message,
                            R.string._continue,
                            v -> dismiss(),
                            tr(R.string.age_prompt_limited_title)
                    ).show();

                } else if (rangeId == AgeRangeId.ADULT.ordinal()) {
                    ActivityUtils.showConfirmationDialog(
                            activity,
                            tr(R.string.age_prompt_limited_message),
                            R.string._continue,
                            v -> dismiss(),
                            tr(R.string.age_prompt_limited_title)
                    ).show();

                } else {
                    ActivityUtils.showConfirmationDialog(
                            activity,
                            tr(R.string.age_prompt_underage_message),
                            R.string._continue,
                            v -> dismiss(),
                            tr(R.string.age_prompt_underage_title)
                    ).show();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Without an activity, fall back to a toast
                if (getActivity() == null) {
                    // A long toast on the application context stands in for the dialog; the
                    // failure dialog needs an activity.
                    if (SquidApplication.sharedApplication != null) {
                        ActivityUtils.makeToast(
                                SquidApplication.sharedApplication,
                                R.string.age_prompt_failure_message,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    return;
                }

                // As on success, the confirmation's continue button dismisses this dialog, which
                // then posts the dismissal result.
                ActivityUtils.showConfirmationDialog(
                        getActivity(),
                        tr(R.string.age_prompt_failure_message),
                        R.string._continue,
                        v -> dismiss(),
                        tr(R.string.age_prompt_failure_title)
                ).show();
            }
        });
    }

    private void notifyDismissed() {
        // getParentFragmentManager throws when the fragment is not attached, so a detached
        // dismissal posts nothing.
        if (!isAdded()) {
            return;
        }

        getParentFragmentManager().setFragmentResult(RESULT_KEY, new Bundle());
    }

    private void showAgePrompt() {
        // Reveals the manual picker section; up to now the dialog has only waited on Play.
        content.setVisibility(View.VISIBLE);
    }
}

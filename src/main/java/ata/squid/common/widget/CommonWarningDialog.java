/*
 * Warning dialog fragment with a title, a message, an OK button and an optional Cancel button, all
 * passed through fragment arguments so they are restored with the fragment. Clicking OK looks for
 * a WarningDialogCallback, in the target fragment if one is set and otherwise in the hosting
 * activity. It passes that callback the optional cookies bundle given at creation, and the
 * callback's return value decides whether the dialog closes.
 */
package ata.squid.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;

public class CommonWarningDialog extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Implemented by the target fragment or the hosting activity to react to OK.
     */
    public interface WarningDialogCallback {
        // Return true to dismiss
        boolean onOkClicked(Bundle cookies);
    }

    /**
     * A non-static inner class, so an instance needs an enclosing dialog. It drops the cookies and
     * calls the no-argument form.
     */
    public abstract class WarningDialogSimpleCallback implements WarningDialogCallback {
        @Override
        public final boolean onOkClicked(Bundle cookies) {
            return onOkClicked();
        }

        public abstract boolean onOkClicked();
    }

    private static final String ARGS_TITLE = "title";
    private static final String ARGS_MESSAGE = "message";
    private static final String ARGS_SHOW_CANCEL_BUTTON = "show_cancel_button";
    private static final String ARGS_COOKIES = "cookies";

    public static CommonWarningDialog instance(String title, String message) {
        // Defaults: no Cancel button and no cookies.
        return instance(title, message, false, null);
    }

    public static Bundle buildArgs(String title, String message, boolean showCancelButton,
                                   Bundle cookies) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putBoolean(ARGS_SHOW_CANCEL_BUTTON, showCancelButton);
        // A null cookies bundle is simply not stored, so onClick later reads null for it.
        if (cookies != null) {
            args.putBundle(ARGS_COOKIES, cookies);
        }
        return args;
    }

    public static CommonWarningDialog instance(String title, String message,
                                               boolean showCancelButton, Bundle cookies) {
        CommonWarningDialog dialog = new CommonWarningDialog();
        dialog.setArguments(buildArgs(title, message, showCancelButton, cookies));
        return dialog;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Always hands out empty creation extras for view models made through this fragment's
        // default factory.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.ok) {
            WarningDialogCallback callback = null;
            // A set target fragment takes precedence. If it does not implement the callback, the
            // activity is not consulted and OK just dismisses.
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                if (targetFragment instanceof WarningDialogCallback) {
                    callback = (WarningDialogCallback)targetFragment;
                }
            } else {
                FragmentActivity activity = getActivity();
                if (activity instanceof WarningDialogCallback) {
                    callback = (WarningDialogCallback)activity;
                }
            }
            Bundle cookies = getArguments().getBundle(ARGS_COOKIES);
            // With no callback OK always dismisses; otherwise the dialog closes only when the
            // callback returns true.
            if (callback == null || callback.onOkClicked(cookies)) {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent theme with no title, so the inflated layout is the whole visible dialog.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARGS_TITLE);
        String message = args.getString(ARGS_MESSAGE);
        boolean showCancelButton = args.getBoolean(ARGS_SHOW_CANCEL_BUTTON);

        View v = inflater.inflate(R.layout.dialog_warning, container, false);

        TextView titleView = v.findViewById(R.id.title);
        titleView.setText(title);

        TextView messageView = v.findViewById(R.id.message);
        messageView.setText(message);

        View cancel = v.findViewById(R.id.cancel);
        // GONE rather than INVISIBLE, so a hidden Cancel button takes no layout space.
        cancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);

        View ok = v.findViewById(R.id.ok);
        ok.setOnClickListener(this);

        return v;
    }
}

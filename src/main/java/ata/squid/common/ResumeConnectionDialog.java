/*
 * Bottom-anchored dialog on a transparent background that shows an indeterminate progress bar and
 * swallows touch events. On Android 13 and later it registers back handling so that a back gesture
 * cancels it.
 */
package ata.squid.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.window.OnBackInvokedDispatcher;

import ata.common.ActivityUtils;

public class ResumeConnectionDialog extends Dialog {

    public ResumeConnectionDialog(Context context) {
        super(context, R.style.LoginDialog);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true consumes every touch, so touches outside the window do not reach the
        // default handling that could cancel the dialog.
        return true;
    }

    @SuppressLint("InflateParams") @Override
    public void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.login_dialog, null);
        setContentView(view);

        ActivityUtils.setupTopAndBottomInsets(view);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.BOTTOM);

        ((ProgressBar)view.findViewById(android.R.id.progress)).setIndeterminate(true);

        // From Android 13, back gestures are dispatched through OnBackInvokedDispatcher, so cancel
        // is registered there at default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getWindow().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::cancel);
        }

        super.onCreate(savedInstanceState);
    }
}

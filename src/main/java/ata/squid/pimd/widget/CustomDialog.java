/*
 * Dialog without a title bar whose content is whatever view setDialogView is given.
 */
package ata.squid.pimd.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Plain dialog without a title bar that shows the view it is given.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
        // Android requires window features to be requested before content is set, so this runs in
        // the constructor, before setDialogView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setDialogView(View view) {
        setContentView(view);
    }
}

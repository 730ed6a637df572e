/*
 * Base for dialogs that show a URL, optionally with JavaScript, under an upper-cased title and up
 * to three buttons. Button presses and cancels go to a WebDialogListener, and each callback
 * carries a dismiss flag.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class WebDialog extends Dialog implements DialogInterface.OnCancelListener {

    protected boolean dismissible, useJs;
    protected String url, titleText, btnLeftText, btnRightText, btnBottomText;
    protected WebDialogListener listener;

    protected static final int WEBVIEW_DIMENSION = 280;
    private static final String TAG = "ata.core.dialogs.WebDialog";

    public WebDialog(Context context, WebDialogListener listener, String url, boolean useJs, boolean dismissible, String titleText, String btnLeftText, String btnRightText, String btnBottomText, int style) {
        super(context, style);
        this.listener = listener;
        this.url = url;
        this.useJs = useJs;
        this.dismissible = dismissible;

        // Null texts stay null; any other text is stored upper-cased.
        if (titleText != null)
            this.titleText = titleText.toUpperCase();
        if (btnLeftText != null)
            this.btnLeftText = btnLeftText.toUpperCase();
        if (btnRightText != null)
            this.btnRightText = btnRightText.toUpperCase();
        if (btnBottomText != null)
            this.btnBottomText = btnBottomText.toUpperCase();
    }

    /**
     * Each callback gets a boolean; onCancel in this class passes the dialog's dismissible flag.
     */
    public interface WebDialogListener {

        void onLeftButton(boolean dismiss);
        void onRightButton(boolean dismiss);
        void onBottomButton(boolean dismiss);
        void onCancel(boolean dismiss);

    }

    /**
     * The listener is told first. The dialog then closes only when it is dismissible; otherwise it
     * stays open.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onCancel(dismissible);
        if (dismissible)
            dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

/*
 * Progress dialog with a skinned layout whose message switches to a "Still ..." form if the dialog
 * is still showing five seconds after creation. onStop cancels the pending switch.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.R;

public class SkinnedProgressDialog extends AlertDialog {

	private TextView messageView;
	private CharSequence message;

	/**
	 * Reads the message field when it runs, so a later setMessage changes the delayed text; for
	 * "Loading" the text becomes "Still loading".
	 */
	private Runnable loadingProgress = new Runnable() {

		@Override
		public void run() {
			if (messageView != null && message != null && isShowing()){
				messageView.setText("Still " + message.toString().toLowerCase());
			}
		}
	};

	public SkinnedProgressDialog(Context context) {
		super(context);
	}

	private void initialize() {
		View content = getLayoutInflater().inflate(R.layout.progress_dialog, null);
		messageView = (TextView) content.findViewById(R.id.progress_dialog_text);
		messageView.setText(message);
		setContentView(content);
		// The delay is in milliseconds. It is posted on the message view so that onStop can remove
		// it from the same view.
		messageView.postDelayed(loadingProgress, 5000);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	@Override
	public void onStop() {
		if (messageView != null) {
			messageView.removeCallbacks(loadingProgress);
		}
		super.onStop();
	}


	@Override
	public void setMessage(CharSequence m) {
		message = m;
	}

	public SkinnedProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public SkinnedProgressDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}

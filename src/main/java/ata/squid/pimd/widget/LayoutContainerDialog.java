/*
 * Hosts a caller-supplied layout inside a shared container layout, with a row of buttons below it,
 * in an AlertDialog. Buttons collected by addButton are attached only when onCreate runs
 * initialize, so they must be added before the dialog is first shown. After the content is set,
 * the optional callback fires so callers can reach the inflated views.
 */
package ata.squid.pimd.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ata.squid.pimd.R;

import java.util.ArrayList;

public class LayoutContainerDialog extends AlertDialog {
	private OnCreateCallback onCreateCallback;
	ArrayList<Button> buttons = new ArrayList<Button>();
	View containerContent;
	int layoutResId;
	
	public LayoutContainerDialog(Context context, int layoutResId) {
		super(context);
		this.layoutResId = layoutResId;
	}

	public LayoutContainerDialog(Context context, int layoutResId, int theme) {
		super(context, theme);
		this.layoutResId = layoutResId;
	}

	public LayoutContainerDialog(Context context, int layoutResId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.layoutResId = layoutResId;
	}
	
	/**
	 * Converts dp to pixels and rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 +
	 * 0.5 = 8.
	 */
	private int dp(int dp) {
	    return (int)(dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	private void initialize() {
		View containerRoot = getLayoutInflater().inflate(R.layout.container_dialog, null);
		
		FrameLayout container = containerRoot.findViewById(R.id.container_dialog_container);
		// Because a root is passed, the layout is attached to the FrameLayout and inflate returns
		// that root, so containerContent holds the container rather than the layout's own top
		// view.
		containerContent = getLayoutInflater().inflate(layoutResId, container);
		
		LinearLayout buttonArea = containerRoot.findViewById(R.id.container_dialog_buttons);
		// Only buttons added before onCreate appear, since later additions are never attached.
		for(Button b : buttons) {
			buttonArea.addView(b);
		}
		
		setContentView(containerRoot);
	}
	
	public void addButton(CharSequence text, View.OnClickListener listener, int resourceId) {
		Button button = (Button) getLayoutInflater().inflate(R.layout.alert_dialog_button, null);
		button.setText(text);
		button.setOnClickListener(listener);
		
		// Zero width with weight 1 makes all buttons share the row equally, each 38 dp tall.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dp(38), 1);
		layoutParams.setMargins(dp(5), dp(5), dp(5), dp(5));
		button.setLayoutParams(layoutParams);
		button.setBackgroundResource(resourceId);
		
		buttons.add(button);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		
		// Runs after setContentView, so the callback can look up views inside the content.
		if(onCreateCallback != null) onCreateCallback.OnCreateCalled();
	}

	public void setOnCreateCallback(OnCreateCallback onCreateCallback) {
		this.onCreateCallback = onCreateCallback;
	}
	
	public interface OnCreateCallback {
		void OnCreateCalled();
	}
}

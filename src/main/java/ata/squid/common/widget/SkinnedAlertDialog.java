/*
 * Alert dialog that replaces the platform layout with a skinned one. The message and buttons are
 * collected first, and the content view is built from them when the dialog is created. Because
 * initialize runs only from onCreate, setMessage and addButton take effect only if they are called
 * before the dialog is first shown.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.common.R;

import java.util.ArrayList;

public class SkinnedAlertDialog extends AlertDialog {
	
	/**
	 * Buttons queued by addButton; initialize adds them to the layout in this order.
	 */
	ArrayList<Button> buttons = new ArrayList<Button>();
	CharSequence message;
	
	private int dp(int p) {
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		return (int) (p * scale + 0.5f);
	}
	
	private void initialize() {
		View content = getLayoutInflater().inflate(R.layout.alert_dialog, null);
		((TextView)content.findViewById(R.id.alert_dialog_text)).setText(message);
		LinearLayout buttonLayout = content.findViewById(R.id.alert_dialog_buttons);
		for (Button b : buttons)
			buttonLayout.addView(b);
		setContentView(content);
	}
	
	public void addButton(CharSequence text, View.OnClickListener listener) {
		Button button = (Button)getLayoutInflater().inflate(R.layout.alert_dialog_button, null);
		button.setText(text);
		button.setOnClickListener(listener);
		
		int height = dp(38);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1);
		// Equal weight with zero width makes the buttons split the row evenly, each with 5dp
		// margins.
		layoutParams.setMargins(dp(5), dp(5), dp(5), dp(5));
		button.setLayoutParams(layoutParams);
		buttons.add(button);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}
	
	@Override
	public void setMessage(CharSequence m) {
		message = m;
	}
	
	public SkinnedAlertDialog(Context context) {
		super(context);
	}
	public SkinnedAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public SkinnedAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}

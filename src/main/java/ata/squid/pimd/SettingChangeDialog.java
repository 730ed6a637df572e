/*
 * Dialog whose content view must contain a warning_close TextView; setContentView wires a click on
 * that view to close the dialog.
 */
package ata.squid.pimd;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class SettingChangeDialog extends Dialog {

	public SettingChangeDialog(Context context, int theme) {
		super(context, theme);
	}

	public SettingChangeDialog(Context context) {
		super(context);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * If the view has no warning_close, findViewById returns null and the listener call throws; if
	 * it holds a non-TextView, the cast throws.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		((TextView) view.findViewById(R.id.warning_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}

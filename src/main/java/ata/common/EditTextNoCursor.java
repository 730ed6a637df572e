/*
 * An edit text with a hidden caret and selection, where the cursor is always moved back to the end
 * of the text.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextNoCursor extends EditText {

	public EditTextNoCursor(Context context) {
		super(context);
		setCursorVisible(false);
		setTextIsSelectable(false);
	}

	public EditTextNoCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCursorVisible(false);
		setTextIsSelectable(false);
	}

	public EditTextNoCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCursorVisible(false);
		setTextIsSelectable(false);
	}

	public EditTextNoCursor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setCursorVisible(false);
		setTextIsSelectable(false);
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Any selection whose start is not at the end is collapsed to the end; for example, (2,5)
		// in 5 characters becomes 5.
		if(selStart != getText().length()) {
			setSelection(getText().length());
		}
	}

}

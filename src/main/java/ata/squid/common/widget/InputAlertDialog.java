/*
 * An abstract dialog that asks the user for one line of text, with an optional title, hint,
 * prefilled text, length limit and cancel button. Subclasses supply okRoutine and cancelRoutine,
 * and each button dismisses the dialog before calling its routine. The setters only store fields,
 * which onCreate applies when it inflates the layout. After the OK routine starts, getMessage
 * reads the entered text.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.R;

public abstract class InputAlertDialog extends AlertDialog {

  SquidEditText inputView;
  CharSequence okText = "OK", cancelText = "Cancel", prefilledText = "";
  /**
   * Controls only whether the cancel button is visible. The override of setCancelable below
   * updates just this field.
   */
  boolean cancelable = true;
  View.OnClickListener okListener = null, cancelListener = null;
  CharSequence titleText;
  Integer maxLength;
  CharSequence hint;

  public interface OnConfirmClickListener {
    void handleMessage(View view, String message);
  }
  public InputAlertDialog(Context context) {
    super(context);
  }
  public InputAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    this.cancelable = cancelable;
    // A direct super call is needed here because this class's setCancelable override does not
    // reach AlertDialog. This is the one place the back key's cancel behavior is set.
    super.setCancelable(cancelable);
  }
  public InputAlertDialog(Context context, int theme) {
    super(context, theme);
  }

  private void initialize() {
    LayoutInflater li = getLayoutInflater();
    View view = li.inflate(R.layout.input_alert_dialog, null);
    inputView = (SquidEditText)view.findViewById(R.id.message);
    inputView.setHint(hint);
    inputView.setText(prefilledText);
    TextView okButton = view.findViewById(R.id.ok);
    TextView cancelButton = view.findViewById(R.id.cancel);
    TextView title = view.findViewById(R.id.title);
    // A null maxLength means the field gets no length filter.
    if (maxLength != null) {
      inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }
    okButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Dismissing first means the routine runs with the dialog already closing. The input
          // view still holds its text, so getMessage works inside okRoutine.
          dismiss();
          okRoutine(v);
        }
      });
    cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          dismiss();
          cancelRoutine(v);
        }
      });
    okButton.setText(okText);
    cancelButton.setText(cancelText);
    if(titleText == null) {
      title.setVisibility(View.GONE);
    } else {
      title.setText(titleText);
    }
    if(!cancelable) {
      cancelButton.setVisibility(View.GONE);
    }
    setCanceledOnTouchOutside(false);
    setContentView(view);
  }

  /**
   * Override this with a method that is called when cancel button is pressed.
   */
  public abstract void cancelRoutine(View view);

  /**
   * Override this with a method that is called when ok button is pressed.
   */
  public abstract void okRoutine(View view);

  /**
   * Valid only after onCreate has run, because inputView is null until then.
   */
  public String getMessage() {
    return inputView.getText().toString();
  }

  public void setOkText(CharSequence text) {
    okText = text;
  }

  public void setOkButton(CharSequence text) {
    setOkText(text);
  }

  public void setCancelText(CharSequence text) {
    cancelText = text;
  }

  public void setCancelButton(CharSequence text) {
    setCancelText(text);
  }

  /**
   * Does not call super, so it changes only the cancel button's visibility at creation and never
   * the back key's behavior.
   */
  @Override
  public void setCancelable(boolean c) {
    cancelable = c;
  }

  public void setTitleText(CharSequence text) {
    titleText = text;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setHint(CharSequence hint) {
    this.hint = hint;
  }

  public void setPrefilledText(CharSequence prefilledText) {
    this.prefilledText = prefilledText;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
  }
}

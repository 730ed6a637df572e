/*
 * A custom alert dialog with an optional title, message, top image, main image, and OK and cancel
 * buttons. The setters only record values in fields. onCreate inflates the dialog_warning layout
 * and applies them, hiding each optional part whose value is null. Setters therefore have to be
 * called before the dialog is first created, because later calls change fields that are never read
 * again.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;

public class InfoAlertDialog extends AlertDialog {

  TextView messageView;
  TextView cancelButton;
  /**
   * These defaults are shown when setOkText or setCancelText is never called.
   */
  CharSequence okText = "OK", cancelText = "Cancel";
  ImageView image;
  ImageView topImage;
  View.OnClickListener okListener = null, cancelListener = null;
  /**
   * Only controls whether the cancel button is shown. The back key is governed separately through
   * backButtonEnabled.
   */
  boolean cancelable = true;
  CharSequence titleText;
  CharSequence message;
  Integer imageResource;
  Integer topImageResource;

  public InfoAlertDialog(Context context) {
    super(context);
  }
  public InfoAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    this.cancelable = cancelable;
  }
  public InfoAlertDialog(Context context, int theme) {
    super(context, theme);
  }

  /**
   * Runs once, from onCreate. Every view field is null until then.
   */
  private void initialize() {
    LayoutInflater li = getLayoutInflater();
    View view = li.inflate(R.layout.dialog_warning, null);
    messageView = (TextView)view.findViewById(R.id.message);
    if(message != null) {
      messageView.setText(message);
    } else {
      messageView.setVisibility(View.GONE);
    }
    TextView okButton = view.findViewById(R.id.ok);
    cancelButton = (TextView)view.findViewById(R.id.cancel);
    TextView title = view.findViewById(R.id.title);
    image = (ImageView)view.findViewById(R.id.image);
    topImage = (ImageView)view.findViewById(R.id.top_image);
    // Listeners may be null, which leaves that button with no action. Neither button dismisses the
    // dialog by itself, so a listener must call dismiss if the dialog should close.
    okButton.setOnClickListener(okListener);
    cancelButton.setOnClickListener(cancelListener);
    okButton.setText(okText);
    cancelButton.setText(cancelText);
    if(titleText == null) {
      title.setVisibility(View.GONE);
    } else {
      title.setText(titleText);
    }
    // A dialog built with cancelable false, or after setCancel(false), hides the cancel button.
    if(!cancelable) {
      cancelButton.setVisibility(View.GONE);
    }
    if(imageResource != null) {
      image.setImageResource(imageResource);
    } else {
      image.setVisibility(View.GONE);
    }
    if(topImageResource != null) {
      topImage.setImageResource(topImageResource);
    } else {
      topImage.setVisibility(View.GONE);
    }
    // A tap outside never closes the dialog, so it ends only through a button or, when enabled,
    // the back key.
    setCanceledOnTouchOutside(false);
    setContentView(view);
  }

  public void setCancel(boolean cancel) {
    cancelable = cancel;
  }

  public void setCancelText(CharSequence text) {
    cancelText = text;
  }

  public void setCancelListener(View.OnClickListener listener) {
    cancelListener = listener;
  }

  public void setCancelButton(CharSequence text, View.OnClickListener listener) {
    setCancelListener(listener);
    setCancelText(text);
  }

  public void setImage(int res) {
    imageResource = res;
  }

  public void setTopImage(int res) {
    topImageResource = res;
  }
  /**
   * Toggle if the back button on the phone is enabled on this AlertDialog.
   */
  public void backButtonEnabled(boolean enabled) {
    setCancelable(enabled);
  }

  /**
   * Overrides the AlertDialog version so the text goes into this class's own message view at
   * creation, not the stock one.
   */
  @Override
  public void setMessage(CharSequence message) {
    this.message = message;
  }

  public void setOkText(CharSequence text) {
    okText = text;
  }

  public void setOkListener(View.OnClickListener listener) {
    this.okListener = listener;
  }

  public void setOkButton(CharSequence text, View.OnClickListener listener) {
    setOkListener(listener);
    setOkText(text);
  }

  public void setTitleText(CharSequence text) {
    titleText = text;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
  }

  /**
   * Returns the topmost image view in the dialog.
   */
  public ImageView getTopImageView() {
    // Returns null if the dialog has not been created yet.
    return topImage;
  }
}

/*
 * A full-screen dialog that wraps a caller-supplied layout resource in a common container with a
 * row of equal-width buttons. addButton builds the buttons ahead of time. onCreate inflates the
 * container, places the content layout and buttons in it, and optionally enables drag to dismiss.
 * It then stretches the window to fill the screen and finally runs an optional callback. Buttons
 * and the callback must be set before the dialog is first shown.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;

public class LayoutContainerDialog extends AlertDialog implements DraggableViewTouchListener.DraggableViewExitListener {

  /**
   * Only read in initialize, so buttons added after creation never appear.
   */
  ArrayList<Button> buttons = new ArrayList<Button>();
  int layoutResId;
  View containerContent;
  private OnCreateCallback onCreateCallback;

  public LayoutContainerDialog(Context context, int layoutResId) {
    super(context);
    this.layoutResId = layoutResId;
  }

  public LayoutContainerDialog(Context context, int layoutResId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    this.layoutResId = layoutResId;
  }
  public LayoutContainerDialog(Context context, int layoutResId, int theme) {
    super(context, theme);
    this.layoutResId = layoutResId;
  }

  /**
   * Converts dp to pixels with rounding. For example, 38 at density 2.0 gives 76.5, which
   * truncates to 76.
   */
  private int dp(int val) {
    return (int) (val * getContext().getResources().getDisplayMetrics().density + .5f);
  }

  private void initialize() {
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.container_dialog, null);
    FrameLayout container = ((FrameLayout)view.findViewById(R.id.container_dialog_container));
    // With a root and no attach flag, inflate attaches the layout to container and returns
    // container itself, so containerContent refers to the FrameLayout.
    containerContent = getLayoutInflater().inflate(layoutResId, container);
    LinearLayout buttonsLayout = ((LinearLayout)view.findViewById(R.id.container_dialog_buttons));
    for(Button button : buttons) {
      buttonsLayout.addView(button);
    }
    setContentView(view);

    if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
      // The touch listener calls back draggableViewShouldExit, which dismisses the dialog.
      view.setOnTouchListener(new DraggableViewTouchListener(this));
    }

    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // Copies the current window attributes so that only width and height change. FILL_PARENT is
    // the same as MATCH_PARENT.
    params.copyFrom(getWindow().getAttributes());
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    params.height = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(params);
  }

  public void addButton(CharSequence name, View.OnClickListener listener, int backgroundResId) {
    Button b = (Button)getLayoutInflater().inflate(R.layout.alert_dialog_button, null);
    b.setText(name);
    b.setOnClickListener(listener);
    int height = dp(38);
    // Zero width with weight 1 splits the row evenly. For example, three buttons each get a third,
    // less their 5 dp margins.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1.0f);
    layoutParams.setMargins(dp(5), dp(5), dp(5), dp(5));
    b.setLayoutParams(layoutParams);
    b.setBackgroundResource(backgroundResId);
    buttons.add(b);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
    // Runs after initialize, so the callback can already find views in containerContent.
    if (onCreateCallback != null) {
      onCreateCallback.OnCreateCalled();
    }
  }

  /**
   * Set a callback that runs after this.onCreate().
   */
  public void setOnCreateCallback(OnCreateCallback onCreateCallback) {
    this.onCreateCallback = onCreateCallback;
  }

  @Override
  public void draggableViewShouldExit() {
    dismiss();
  }

  public interface OnCreateCallback {
    public void OnCreateCalled();
  }
}

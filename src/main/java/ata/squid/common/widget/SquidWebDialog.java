/*
 * Shows a dialog whose body is either a web page or plain text, with up to three buttons that
 * report clicks to a WebDialogListener. The constructors only pass their arguments on to
 * WebDialog, and the two-argument theme form defaults to a translucent no-title style. All view
 * setup happens in onCreate, which reads fields kept by WebDialog: url, useJs, dismissible,
 * listener and the three button texts. Each button first notifies the listener, passing the
 * dismissible flag, and then dismisses the dialog itself when that flag is set.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ata.core.dialogs.WebDialog;
import ata.squid.common.R;
import ata.squid.util.DialogUtil;

public class SquidWebDialog extends WebDialog implements DialogInterface.OnCancelListener {
  private static final String TAG = SquidWebDialog.class.getCanonicalName();

  public SquidWebDialog(Context context, WebDialog.WebDialogListener listener, String url, boolean useJs, boolean dismissible,
                        String leftButton, String rightButton, String bottomButton) {
    // Defaults the theme to the platform's translucent no-title style.
    this(context, listener, url, useJs, dismissible, leftButton, rightButton, bottomButton, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public SquidWebDialog(Context context, WebDialog.WebDialogListener listener, String url, boolean useJs, boolean dismissible,
                        String leftButton, String rightButton, String bottomButton, int themeResId) {
    // The sixth argument of WebDialog is always passed as null from here.
    super(context, listener, url, useJs, dismissible, null, leftButton, rightButton, bottomButton, themeResId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Tapping outside the dialog cancels it, and the cancel reaches the listener registered at the
    // end of this method.
    setCanceledOnTouchOutside(true);
    // Window features must be requested before setContentView; requesting one after content has
    // been added throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_web);
    final WebView webView = findViewById(R.id.wv_dialog_webview);
    final TextView textView = findViewById(R.id.tv_dialog_textview);
    LinearLayout rounded = findViewById(R.id.ll_background);
    // The background drawable comes from DialogUtil rather than from the layout, so it follows
    // whatever resource id DialogUtil returns.
    rounded.setBackground(ContextCompat.getDrawable(rounded.getContext(), DialogUtil.getWebViewBackgroundResId()));
    if (useJs) {
      webView.getSettings().setJavaScriptEnabled(true);
    }
    // Only strings that start with an http or https scheme are loaded. Anything else, such as
    // "Server is down", is shown as text and the web view is hidden. A null url throws here.
    if (url.startsWith("https://") || url.startsWith("http://")) {
      webView.loadUrl(url);
    } else {
      webView.setVisibility(View.GONE);
      textView.setVisibility(View.VISIBLE);
      textView.setText(url);
    }

    webView.setBackgroundColor(Color.TRANSPARENT);
    // The transparent color and software layering are applied again in onPageFinished.
    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every followed link inside this dialog instead of
        // passing it to another app.
        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    });

    // Counts only the side-by-side left and right buttons; the bottom button is handled separately
    // and is never counted.
    int activeButtons = 0;
    Button one = findViewById(R.id.btn_one);

    if (btnLeftText != null) {
      activeButtons++;
      one.setText(btnLeftText );
      one.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (listener != null) {
            listener.onLeftButton(dismissible);
          }
          if (dismissible) {
            SquidWebDialog.this.dismiss();
          }
        }
      });
    } else {
      one.setVisibility(View.GONE);
    }

    Button two = findViewById(R.id.btn_two);
    if (btnRightText != null) {
      activeButtons++;
      // Only this exact label, with the same case, widens the right button to 150dp. The value is
      // converted to pixels with the screen density, so a density of 2.0 gives 300px.
      if (btnRightText.equals(
          "TAKE THE SURVEY")) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) two.getLayoutParams();
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getContext().getResources().getDisplayMetrics());
        // Now set the layout params on the button
        two.setLayoutParams(params);
      }
      two.setText(btnRightText );
      two.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (listener != null) {
            listener.onRightButton(dismissible);
          }
          if (dismissible) {
            SquidWebDialog.this.dismiss();
          }
        }
      });
    } else {
      two.setVisibility(View.GONE);
    }

    Button bottomButton = findViewById(R.id.btn_three);

    if (btnBottomText != null) {
      bottomButton.setText(btnBottomText);
      bottomButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onBottomButton(dismissible);
          }
          if (dismissible) {
            SquidWebDialog.this.dismiss();
          }
        }
      });
    } else {
      bottomButton.setVisibility(View.GONE);
      //no button so expand the image
      ImageView bottomImage = findViewById(R.id.bottom_image);
      // With no bottom button, the image gets zero height and a layout weight of 12, so it grows
      // into the space the button leaves.
      bottomImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12.f));
    }
    // With zero active buttons the whole button row is hidden, with one the spacing view is
    // hidden, and with two both stay visible.
    switch (activeButtons) {
      case 0:
        findViewById(R.id.ll_button_container).setVisibility(View.GONE);
        break;
      case 1:
        findViewById(R.id.ll_button_spacing).setVisibility(View.GONE);
        break;
      default:
    }
    setOnCancelListener(this);
  }
}

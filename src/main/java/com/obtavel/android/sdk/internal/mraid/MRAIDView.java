package com.obtavel.android.sdk.internal.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtavel.android.sdk.R;
import com.obtavel.android.sdk.internal.mediastream.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * MRAID View class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDView extends FrameLayout {

    /**
     * WebView.
     */
    WebView webView;

    /**
     * Close button.
     */
    ImageButton closeButton;

    /**
     * Current state of the MRAID view.
     */
    private MRAIDState state;

    /**
     * Whether the MRAID view is currently in a visible state.
     */
    private boolean isVisible;

    /**
     * Whether interstitial or inline.
     */
    private MRAIDPlacementType placementType;

    /**
     * Listener for callbacks / events.
     */
    private MRAIDViewListener listener;

    /**
     * StateListDrawable to show the close button image.
     */
    private StateListDrawable closeButtonStateListDrawables;

    /**
     * Whether a custom close button should be used.
     */
    private boolean useCustomClose;

    /**
     * Whether orientation changes are allowed.
     */
    boolean allowOrientationChange;

    /**
     * Force orientation in a certain orientation.
     */
    MRAIDOrientation forceOrientation;

    /**
     * Custom close position.
     */
    private MRAIDPosition customClosePosition;

    /**
     * Default position, specified by its left/top/width/height in DIP.
     * Set once, on the first frame. Specifies the ad initial state.
     */
    private Rect defaultPosition;

    /**
     * Resize position, specified by its left/top/width/height in DIP.
     * Updated when the frame is set or the ad sends resize properties.
     */
    private Rect resizePosition;

    /**
     * Current position, specified by its left/top/width/height in DIP.
     * Updated when the frame is set or the ad is resized.
     */
    private Rect currentPosition;

    /**
     * Constructor
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    MRAIDView(Context context, Rect frame) {

        // super
        super(context);

        // set up the overall view
        setPadding(0, 0, 0, 0);
        // Must be FrameLayout.LayoutParams, because setFrame casts getLayoutParams() to that type
        // and writes the margins and size into it.
        setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        setBackgroundColor(Color.BLACK);

        // create web view
        webView = new WebView(getContext());
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // set up web view client
        MRAIDView view = this;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String urlString) {

                // is the URL an mraid URL?
                URI uri = URI.create(urlString);
                // Only URLs with the "mraid" scheme are treated as bridge commands; the host is
                // the command name and the query string holds its arguments.
                if (uri.getScheme().equals("mraid")) {

                    // parse command
                    String command = uri.getHost();

                    // parse arguments
                    Map<String, String> arguments = new HashMap<>();
                    String query = uri.getRawQuery();
                    if (query != null) {
                        // Each pair is split on "=" and URL-decoded. A pair without "=" is stored
                        // with a null value, and a repeated name keeps the last value seen.
                        for (String nameValuePair : query.split("&")) {
                            String[] elements = nameValuePair.split("=");
                            if (elements.length > 0) {
                                String name = Uri.decode(elements[0]);
                                String value = null;
                                if (elements.length > 1) {
                                    value = Uri.decode(elements[1]);
                                }
                                arguments.put(name, value);
                            }
                        }
                    }

                    // load
                    if (command.equals("load")) {

                        // if so far we were in "loading" state, this is the first time loading
                        // fire initial events
                        if (view.state == MRAIDState.LOADING) {
                            // The ready event, close button setup and orientation event run only
                            // on the first "load", while still in LOADING. A later "load" in any
                            // other state does nothing.
                            view.setState(MRAIDState.DEFAULT);
                            // setState is called first, so by the time "ready" fires the script
                            // already sees the "default" state.
                            view.inject("mraid._fireEvent(\"ready\");");
                            view.updateCloseButton();
                            view.inject("var event = document.createEvent('OrientationEvent'); " +
                                    "event.initEvent('orientationchange', false, false); " +
                                    "window.dispatchEvent(event);");

                            // notify the listener
                            if (view.listener != null) {
                                view.listener.onLoaded(view);
                            }
                        }
                    }

                    // expandProperties
                    else if (command.equals("expandProperties")) {

                        // parse
                        try {
                            // Integer.parseInt throws NumberFormatException on a missing (null) or
                            // non-numeric argument, and that exception is swallowed here.
                            int width = Integer.parseInt(arguments.get("width"));
                            int height = Integer.parseInt(arguments.get("height"));
                            new Rect(0, 0, width, height);
                        } catch (NumberFormatException exception) {
                            // nothing
                        }
                        // Only the exact strings "true" and "false" change the flag. Any other
                        // value, or none, keeps the previous setting.
                        String useCustomClose = arguments.get("useCustomClose");
                        if (useCustomClose != null) {
                            if (useCustomClose.equals("true")) {
                                view.useCustomClose = true;
                            } else if (useCustomClose.equals("false")) {
                                view.useCustomClose = false;
                            }
                        }
                        // Redrawn here because useCustomClose decides whether the built-in close
                        // image is shown.
                        view.updateCloseButton();
                    }

                    // expand
                    else if (command.equals("expand")) {

                        // parse URL
                        String urlArgument = arguments.get("url");
                        Uri url = (urlArgument != null) ? Uri.parse(urlArgument) : null;

                        // if we haven't yet expanded, go ahead
                        if ((view.state == MRAIDState.DEFAULT) || (view.state == MRAIDState.RESIZED)) {
                            view.setState(MRAIDState.EXPANDED);

                            // notify the listener
                            if (view.listener != null) {
                                // The url argument may be absent. In that case the listener
                                // receives null.
                                view.listener.onExpand(view, url);
                            }
                        }
                    }

                    // orientationProperties
                    else if (command.equals("orientationProperties")) {

                        // allowOrientationChange
                        String allowOrientationChange = arguments.get("allowOrientationChange");
                        if (allowOrientationChange != null) {
                            if (allowOrientationChange.equals("true")) {
                                view.allowOrientationChange = true;
                            } else if (allowOrientationChange.equals("false")) {
                                view.allowOrientationChange = false;
                            }
                        }

                        // forceOrientation
                        MRAIDOrientation forceOrientation = MRAIDOrientation.forValue(arguments.get("forceOrientation"));
                        if (forceOrientation != null) {
                            view.forceOrientation = forceOrientation;
                        }

                        // notify the listener
                        if (view.listener != null) {
                            // The listener is notified even when neither property changed, so it
                            // should reapply the current values rather than assume a change.
                            view.listener.onReorient(view);
                        }
                    }

                    // resizeProperties
                    else if (command.equals("resizeProperties")) {

                        // parse dimensions
                        try {
                            // All four values must parse, or resizePosition keeps its previous
                            // value. That previous value is the full screen size set in setFrame.
                            int offsetX = Integer.parseInt(arguments.get("offsetX"));
                            int offsetY = Integer.parseInt(arguments.get("offsetY"));
                            int width = Integer.parseInt(arguments.get("width"));
                            int height = Integer.parseInt(arguments.get("height"));
                            // Offsets are relative to the current position, and width/height are
                            // converted to right/bottom. For example, offset (10, 20) with size
                            // 300x250 gives Rect(10, 20, 310, 270).
                            view.resizePosition = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
                        } catch (NumberFormatException exception) {
                            // nothing
                        }

                        // customClosePosition
                        MRAIDPosition customClosePosition = MRAIDPosition.forValue(arguments.get("customClosePosition"));
                        // Stored only when recognised, because updateCloseButton switches on this
                        // value and needs it to stay non-null.
                        if (customClosePosition != null) {
                            view.customClosePosition = customClosePosition;
                        }

                        // allowOffscreen
                        String allowOffscreen = arguments.get("useCustomClose");
                        if (allowOffscreen != null) {
                            if (allowOffscreen.equals("true")) {
                            } else if (allowOffscreen.equals("false")) {
                            }
                        }

                        // update the close button location
                        view.updateCloseButton();
                    }

                    // resize
                    else if (command.equals("resize")) {

                        // if we are in the "default" ad type and haven't been expanded yet,
                        // or already resized, go ahead
                        if (((view.placementType == MRAIDPlacementType.INLINE) && (view.state == MRAIDState.DEFAULT)) || (view.state == MRAIDState.RESIZED)) {
                            view.setState(MRAIDState.RESIZED);
                            // The new rectangle is the current left/top plus the resize offsets.
                            // For example, current (0, 0) plus offset (10, 20) with size 300x250
                            // gives (10, 20, 310, 270) in DIP.
                            view.setCurrentPosition(new Rect(
                                    view.currentPosition.left + view.resizePosition.left,
                                    view.currentPosition.top + view.resizePosition.top,
                                    view.currentPosition.left + view.resizePosition.left + view.resizePosition.width(),
                                    view.currentPosition.top + view.resizePosition.top + view.resizePosition.height())
                            );

                            // notify the listener
                            if (view.listener != null) {
                                view.listener.onResize(view);
                            }
                        }

                        // otherwise, throw an error
                        else if (view.state == MRAIDState.EXPANDED) {
                            // Only an EXPANDED ad gets an error event back. Resize in other
                            // states, such as LOADING or HIDDEN, is silently ignored.
                            view.inject(String.format("mraid._fireEvent(\"error\", \"%s\", \"%s\");", "", "resize"));
                        }
                    }

                    // close
                    else if (command.equals("close")) {
                        // hide a default interstitial; go back to default state from expanded or resized
                        if ((view.placementType == MRAIDPlacementType.INTERSTITIAL) && (view.state == MRAIDState.DEFAULT)) {
                            view.setState(MRAIDState.HIDDEN);
                            if (view.listener != null) {
                                view.listener.onClose(view);
                            }
                        } else if ((view.state == MRAIDState.EXPANDED) || (view.state == MRAIDState.RESIZED)) {
                            view.setState(MRAIDState.DEFAULT);
                            if (view.listener != null) {
                                view.listener.onClose(view);
                            }
                        }
                    }

                    // open url
                    else if (command.equals("open")) {
                        if (view.listener != null) {
                            view.listener.onOpen(view, Uri.parse(arguments.get("url")));
                        }
                    }

                    // log
                    else if (command.equals("log")) {
                        // A missing message argument passes null as the log message.
                        Log.d("obtavel", arguments.get("message"));
                    }

                    // other commands
                    else {
                        // Unknown commands are forwarded with their raw argument map, so the
                        // listener can extend the bridge.
                        if (view.listener != null) {
                            view.listener.onBridge(view, command, arguments);
                        }
                    }

                    // Returning true stops the web view from navigating to an mraid: URL.
                    return true;
                }

                // if not an mraid URL, then figure out whether we want to handle this URL
                else {

                    // once loaded, hand non-mraid URLs to the listener;
                    // while loading, let the web view load them itself
                    if (view.state != MRAIDState.LOADING) {
                        // provide URL
                        if (view.listener != null) {
                            view.listener.onOpen(view, Uri.parse(urlString));
                        }

                        // we are handling it
                        return true;
                    }
                }

                // unless we previously handled it, return false
                return false;
            }
        });

        // set up web chrome client
        webView.setWebChromeClient(new WebChromeClient());

        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // wire up web view
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        // The web view is added before the close button, so the button is drawn on top of it.
        addView(webView);

        // close button state list drawables
        closeButtonStateListDrawables = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches. The non-pressed image comes first
        // and the pressed state switches to the white variant.
        closeButtonStateListDrawables.addState(
                new int[] { -android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.cancel)
        );
        closeButtonStateListDrawables.addState(
                new int[] { android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.cancel_white)
        );

        // create close button
        closeButton = new ImageButton(getContext());
        // Must be FrameLayout.LayoutParams, because updateCloseButton casts them to set size and
        // margins.
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Applies the same transitions as the "close" bridge command, so a tap and a script-driven
        // close behave alike.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide a default interstitial; go back to default state from expanded or resized
                if ((view.placementType == MRAIDPlacementType.INTERSTITIAL) && (view.state == MRAIDState.DEFAULT)) {
                    view.setState(MRAIDState.HIDDEN);
                    if (view.listener != null) {
                        view.listener.onClose(view);
                    }
                } else if ((view.state == MRAIDState.EXPANDED) || (view.state == MRAIDState.RESIZED)) {
                    view.setState(MRAIDState.DEFAULT);
                    if (view.listener != null) {
                        view.listener.onClose(view);
                    }
                }
            }
        });
        addView(closeButton);

        // inject MRAID JS
        try {
            // The bridge script is injected before any of the _set calls below, which call
            // functions the script defines.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.mraidjs)));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line+"\n");
            }
            // If reading fails, the partial script is never injected and the error is dropped.
            inject(stringBuilder.toString());
        } catch (IOException exception) {
        }

        // set state to "loading"
        setState(MRAIDState.LOADING);

        // set placement type to "inline" (tentative)
        setPlacementType(MRAIDPlacementType.INLINE);

        // set is visible to false
        setIsVisible(false);

        // expand params
        String useCustomCloseString = "false";
        // These inject calls keep the script's copy of each property in step with the field set
        // next to it.
        inject(String.format("mraid._setExpandPropertyUseCustomClose(%s)", useCustomCloseString));
        useCustomClose = false;

        // orientation params
        String allowOrientationChangeString = "true";
        inject(String.format("mraid._setOrientationPropertyAllowOrientationChange(%s);", allowOrientationChangeString));
        allowOrientationChange = true;
        MRAIDOrientation orientation = MRAIDOrientation.NONE;
        inject(String.format("mraid._setOrientationPropertyForceOrientation(\"%s\");", orientation.getValue()));
        forceOrientation = orientation;

        // resize params
        MRAIDPosition position = MRAIDPosition.TOPRIGHT;
        // customClosePosition must be set before setFrame, which calls updateCloseButton.
        // Switching on a null enum there would throw NullPointerException.
        inject(String.format("mraid._setResizePropertyCustomClosePosition(\"%s\");", position.getValue()));
        customClosePosition = position;
        String allowOffscreen = "true";
        inject(String.format("mraid._setResizePropertyAllowOffscreen(%s);", allowOffscreen));

        // advertise inline video support
        inject("mraid._addFeature(\"inlineVideo\");");

        // set dimensions
        setFrame(frame);

        // call back into native code once the page has loaded
        inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");

        // inject orientation get
        inject("(function () { var orientationOverride = 0; " +
                "mraid.orientation = {}; " +
                "mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; " +
                "window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); " +
                "})();");
    }

    /**
     * Set the MRAID view listener.
     *
     * @param listener MRAID view listener.
     */
    final void setListener(MRAIDViewListener listener) {
        this.listener = listener;
    }

    /**
     * Inject JavaScript command into the web view.
     *
     * @param js JavaScript command.
     */
    public void inject(String js) {
        webView.inject(js);
    }

    /**
     * Update the close button.
     */
    private void updateCloseButton() {

        // compute scale factor between display units and pixels
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        float dp = displayMetrics.density;

        // current width / height
        int width = (int) Math.ceil(currentPosition.width() * dp);
        int height = (int) Math.ceil(currentPosition.height() * dp);

        // determine close button size and margins
        FrameLayout.LayoutParams closeButtonLayoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        // The button is a 40 DIP square. At density 2.0 it is 80 px, so TOPRIGHT on a 320 px wide
        // view gets leftMargin 320 - 80 = 240.
        closeButtonLayoutParams.width = (int) Math.ceil(40.0f * dp);
        closeButtonLayoutParams.height = (int) Math.ceil(40.0f * dp);
        // Positions are relative to this view, not the screen. An unrecognised position keeps
        // whatever margins were set before.
        switch (customClosePosition) {
            case TOPLEFT:
                closeButtonLayoutParams.leftMargin = 0;
                closeButtonLayoutParams.topMargin = 0;
                break;
            case TOPRIGHT:
                closeButtonLayoutParams.leftMargin = width - (int) Math.ceil(40.0f * dp);
                closeButtonLayoutParams.topMargin = 0;
                break;
            case BOTTOMLEFT:
                closeButtonLayoutParams.leftMargin = 0;
                closeButtonLayoutParams.topMargin = height - (int) Math.ceil(40.0f * dp);
                break;
            case BOTTOMRIGHT:
                closeButtonLayoutParams.leftMargin = width - (int) Math.ceil(40.0f * dp);
                closeButtonLayoutParams.topMargin = height - (int) Math.ceil(40.0f * dp);
                break;
            case TOPCENTER:
                // The half-button offset is rounded up. At density 2.0 it is 40 px, so on a 320 px
                // view leftMargin is 160 - 40 = 120.
                closeButtonLayoutParams.leftMargin = ((int) Math.ceil(width / 2)) - (int) Math.ceil(40.0f * dp / 2.0f);
                closeButtonLayoutParams.topMargin = 0;
                break;
            case BOTTOMCENTER:
                closeButtonLayoutParams.leftMargin = ((int) Math.ceil(width / 2)) - (int) Math.ceil(40.0f * dp / 2.0f);
                closeButtonLayoutParams.topMargin = height - (int) Math.ceil(40.0f * dp);
                break;
            default:
                break;
        }

        // show the default close image unless the ad draws its own
        if (!useCustomClose) {
            closeButton.setImageDrawable(closeButtonStateListDrawables);
        }

        // custom close: no close image
        else {
            // With custom close, the button stays in place and still handles taps but draws
            // nothing. The ad is expected to draw its own close control under it.
            closeButton.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Set the MRAID frame.
     *
     * @param frame Frame.
     */
    final void setFrame(Rect frame) {

        // compute scale factor between display units and pixels
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        float dp = displayMetrics.density;

        // frame bounds in pixels
        int left = frame.left;
        int top = frame.top;
        int width = frame.width();
        int height = frame.height();

        // set our own layout parameters
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        frameLayoutParams.leftMargin = left;
        frameLayoutParams.topMargin = top;
        frameLayoutParams.width = width;
        frameLayoutParams.height = height;

        // lay out our web view too
        FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        webViewLayoutParams.leftMargin = 0;
        webViewLayoutParams.topMargin = 0;
        webViewLayoutParams.width = width;
        webViewLayoutParams.height = height;

        // now convert it to DIP and compute current bounds
        int leftDIP = (int) Math.ceil(left / dp);
        int topDIP = (int) Math.ceil(top / dp);
        int widthDIP = (int) Math.ceil(width / dp);
        int heightDIP = (int) Math.ceil(height / dp);
        Rect positionDIP = new Rect(leftDIP, topDIP, leftDIP + widthDIP, topDIP + heightDIP);

        // compute maximum bounds in display units
        int maxWidth = displayMetrics.widthPixels;
        int maxHeight = displayMetrics.heightPixels;
        // Max, expand and screen size all use the real display size in DIP, so a 1080x1920 px
        // screen at density 3.0 reports 360x640.
        Rect maxSize = new Rect(0, 0, (int) Math.ceil(maxWidth / dp), (int) Math.ceil(maxHeight / dp));

        // inform JavaScript of expanded size
        inject(String.format("mraid._setExpandSize(%d, %d)", maxSize.width(), maxSize.height()));

        // initialize resize position
        inject(String.format("mraid._setResizePosition(%d, %d, %d, %d);", maxSize.left, maxSize.top, maxSize.width(), maxSize.height()));
        // Each setFrame call resets resize properties to the full screen, discarding any earlier
        // resizeProperties.
        resizePosition = maxSize;

        // JavaScript size change event
        setCurrentPosition(positionDIP);
        inject(String.format("mraid._fireEvent(\"sizeChange\", %d, %d);", currentPosition.width(), currentPosition.height()));

        // maximum size
        inject(String.format("mraid._setMaxSize(%d, %d);", maxSize.width(), maxSize.height()));

        // if we haven't yet set default position, do so here
        if (defaultPosition == null) {
            inject(String.format("mraid._setDefaultPosition(%d, %d, %d, %d);", positionDIP.left, positionDIP.top, positionDIP.width(), positionDIP.height()));
            defaultPosition = positionDIP;
        }

        // screen size
        inject(String.format("mraid._setScreenSize(%d, %d);", maxSize.width(), maxSize.height()));

        // update close button position
        updateCloseButton();
    }

    /**
     * Set the MRAID view state.
     *
     * @param state MRAID view state to set.
     */
    private void setState(MRAIDState state) {
        // The script's state is updated before stateChange fires, so listeners reading the state
        // see the new value.
        inject(String.format("mraid._setState(\"%s\");", state.getValue()));
        this.state = state;
        inject(String.format("mraid._fireEvent(\"stateChange\", \"%s\");", this.state.getValue()));
    }

    /**
     * Set the MRAID placement type.
     *
     * @param placementType Placement type to set.
     */
    final void setPlacementType(MRAIDPlacementType placementType) {
        inject(String.format("mraid._setPlacementType(\"%s\");", placementType.getValue()));
        this.placementType = placementType;
    }

    /**
     * Set whether the MRAID view is visible.
     *
     * @param isVisible Whether visible.
     */
    final void setIsVisible(boolean isVisible) {
        // As with state, the value is set before viewableChange fires. The event fires even when
        // visibility is unchanged.
        inject(String.format("mraid._setIsViewable(%s);", isVisible ? "true" : "false"));
        this.isVisible = isVisible;
        inject(String.format("mraid._fireEvent(\"viewableChange\", %s);", this.isVisible ? "true" : "false"));
    }

    /**
     * Set the current position.
     *
     * @param currentPosition Current position.
     */
    private void setCurrentPosition(Rect currentPosition) {
        // Reported to the script as left, top, width, height rather than right/bottom. The Rect is
        // stored as given, not copied.
        inject(String.format("mraid._setCurrentPosition(%d, %d, %d, %d);", currentPosition.left, currentPosition.top, currentPosition.width(), currentPosition.height()));
        this.currentPosition = currentPosition;
    }
}

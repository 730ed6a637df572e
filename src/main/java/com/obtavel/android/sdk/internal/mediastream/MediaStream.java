/*
 * Plays a binary WebSocket stream of H.264 video and ADTS AAC audio, drawing video in a
 * TextureView placed behind the WebView and steered by the page through mnstream: URLs.
 * shouldOverrideUrlLoading turns those URLs into open, close, reconnect, position, mute and
 * unmute. start opens the socket and arms a connect timer, and each binary message restarts the
 * idle timer and goes to render. render sends start-code data to renderVideo and data led by 0xFF
 * to renderAudio. stop tears down socket, timers, queues, decoders and view, and tells the page
 * the outcome by injected script chosen from status.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtavel.android.sdk.R;
import com.obtavel.android.sdk.internal.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Plays a WebSocket media stream in a native view.
 */
public class MediaStream {

    /**
     * The media stream status.
     */
    public enum StreamStatus {

        /**
         * Media stream is closed.
         */
        CLOSED,

        /**
         * Media stream is connecting.
         */
        CONNECTING,

        /**
         * Media stream is open.
         */
        OPEN,

        /**
         * Media stream is closing.
         */
        CLOSING,

        /**
         * Media stream is reconnecting.
         */
        RECONNECTING
    }

    // ----------------------------------------------------------------------------
    // stream properties

    /**
     * The current status of the stream.
     */
    public StreamStatus status = StreamStatus.CLOSED;

    /**
     * The Webview.
     */
    private WebView webView;

    /**
     * The video view that contains the playing video.
     */
    private TextureView videoView;

    /**
     * The video decoder.
     */
    private VideoDecoder videoDecoder;

    /**
     * The audio decoder.
     */
    private AudioDecoder audioDecoder;

    /**
     * The video format.
     */
    private MediaFormat videoFormat;

    /**
     * The audio format.
     */
    private MediaFormat audioFormat;

    /**
     * The video sequence parameter set needed for video decoding.
     */
    private byte[] videoSequenceParameterSet;

    /**
     * The video picture parameter set needed for video decoding.
     */
    private byte[] videoPictureParameterSet;

    /**
     * The current position of the media stream.
     */
    private Rect domPosition;

    /**
     * The current orientation of the user device.
     */
    private int domOrientation;

    /**
     * The current orientation of the video being played.
     */
    private int videoOrientation;

    /**
     * The URL of the WebSocket that provides the stream data.
     */
    private String webSocketURL;

    /**
     * Frames to be decoded and rendered (populated from the WebSocket onMessage event).
     */
    private LinkedBlockingQueue<ByteBuffer> videoBufferQueue;

    /**
     * Frames to be decoded and rendered (populated from the WebSocket onMessage event).
     */
    private LinkedBlockingQueue<ByteBuffer> audioBufferQueue;

    /**
     * The stream's WebSocket.  The view automatically handles issues with the WebSocket, such
     * as idle timeouts and reconnect.
     */
    private WebSocketClient webSocket;

    /**
     * WebSocket connect timer.
     */
    private Timer webSocketConnectTimer;

    /**
     * WebSocket connect timeout.  After a specified amount of time trying to connect, the stream
     * will give up and consider the connection a complete failure.
     */
    private int webSocketConnectTimeout;

    /**
     * WebSocket idle timer.  This timer ensures that the WebSocket is receiving data from the
     * stream.  If the data from the WebSocket stops, the stream will be stopped.
     */
    private Timer webSocketIdleTimer;

    /**
     * WebSocket idle timeout.  If the WebSocket is idle, it is an indication that the data from
     * the stream being delivered to the WebSocket client has stopped.
     */
    private int webSocketIdleTimeout;

    /**
     * Idle state of the WebSocket.  Used when stopping to tell an idle timeout from an error.
     */
    private boolean webSocketIsIdle;

    /**
     * Audio enabled.
     */
    private boolean audioIsUnmuted;

    // ----------------------------------------------------------------------------
    // construction

    /**
     * The mapping of audio sample rates.
     */
    private static final Map<Integer,Integer> SAMPLE_RATE_MAP = new HashMap<Integer,Integer>();
    static {
        // Maps the 4-bit ADTS sampling-frequency index read in renderAudio to Hz; for example,
        // index 3 gives 48000. Indexes 13 to 15 have no entry, so get returns null for them.
        SAMPLE_RATE_MAP.put(0, 96000);
        SAMPLE_RATE_MAP.put(1, 88200);
        SAMPLE_RATE_MAP.put(2, 64000);
        SAMPLE_RATE_MAP.put(3, 48000);
        SAMPLE_RATE_MAP.put(4, 44100);
        SAMPLE_RATE_MAP.put(5, 32000);
        SAMPLE_RATE_MAP.put(6, 24000);;
        SAMPLE_RATE_MAP.put(7, 22050);
        SAMPLE_RATE_MAP.put(8, 16000);
        SAMPLE_RATE_MAP.put(9, 12000);
        SAMPLE_RATE_MAP.put(10, 11025);
        SAMPLE_RATE_MAP.put(11, 8000);
        SAMPLE_RATE_MAP.put(12, 7350);
    }

    /**
     * The media stream initializer.
     * @param webView The webview view to contain the stream.
     */
    public MediaStream (WebView webView) {
        super();

        // Save properties
        this.webView = webView;

        // Set webview properties
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The transparent background lets the video view, which renderVideo adds behind the
        // WebView in the same parent, show through the page.
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // Audio disabled by default
        this.audioIsUnmuted = false;

        // Inject stream Javascript
        try {
            // The raw script resource is read line by line and passed to inject, which holds it
            // for the next page load if none has happened yet. An IOException skips the script
            // without notice.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.webView.getContext().getResources().openRawResource(R.raw.mnstreamjs)));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            this.webView.inject(builder.toString());
        }
        catch (IOException e) { }

    }

    /**
     * Intercept commands from JavaScript.
     */
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

        // Handled flag
        boolean handled = false;

        // Parse URL into an object
        URI urlObject = URI.create(url);

        // Check scheme
        if (urlObject.getScheme().equals("mnstream")) {

            // Handled flag
            handled = true;

            // Action
            String action = urlObject.getHost();

            // Arguments
            Map<String,String> args = new HashMap<String,String>();

            // Get arguments
            String argString = urlObject.getRawQuery();
            // Only mnstream URLs are claimed, and every one of them returns true even when its
            // action matches nothing below; other schemes return false. The raw query is split on
            // & and then on =, and decoding happens after splitting, so an encoded & or = inside a
            // value stays part of it.
            if (argString != null) {
                String[] pairs = argString.split("&");
                for (String pair: pairs) {
                    // Text after a second = is dropped, and a key with no = maps to null; a
                    // repeated key keeps its last value.
                    String[] parts = pair.split("=");
                    if (parts.length > 0) {
                        String key = Uri.decode(parts[0]);
                        String value = null;
                        if (parts.length > 1) {
                            value = Uri.decode(parts[1]);
                        }
                        args.put(key, value);
                    }
                }
            }

            // Open
            if (action.equals("open")) {

                // Set timeouts
                webSocketConnectTimeout = Math.round(Float.parseFloat(args.get("ct")));
                // Timeouts may arrive fractional and are rounded to whole milliseconds for
                // Timer.schedule, so 1500.6 becomes 1501; a value of 0 or less disables that
                // timer.
                webSocketIdleTimeout = Math.round(Float.parseFloat(args.get("it")));

                // Set stream URL
                String streamURL = args.get("url");
                // Without a url only the timeouts change; open itself does nothing unless status
                // is CLOSED.
                if (streamURL != null) {
                    webSocketURL = streamURL;

                    // Open the stream
                    open();
                }
            }

            // Close
            else if (action.equals("close")) {

                // Close the stream
                close();
            }

            // Position
            else if (action.equals("position")) {

                // Position of the receiver
                int x = Math.round(Float.parseFloat(args.get("x")));
                int y = Math.round(Float.parseFloat(args.get("y")));
                int w = Math.round(Float.parseFloat(args.get("w")));
                int h = Math.round(Float.parseFloat(args.get("h")));
                // The region is in the page's unscaled units, running from (x, y) to (x+w, y+h);
                // uo and vo are the orientation codes that position interprets.
                domPosition = new Rect(x, y, x+w, y+h);

                // Orientation of the receiver
                domOrientation = Math.round(Float.parseFloat(args.get("uo")));

                // Orientation of the video being played
                videoOrientation = Math.round(Float.parseFloat(args.get("vo")));

                // Position the stream
                position();
            }

            // Reconnect
            else if (action.equals("reconnect")) {

                // Set timeouts
                webSocketConnectTimeout = Math.round(Float.parseFloat(args.get("ct")));
                webSocketIdleTimeout = Math.round(Float.parseFloat(args.get("it")));

                // Set stream URL
                String streamURL = args.get("url");
                // A missing url keeps the previous address, so a reconnect can reuse the last
                // stream.
                if (streamURL != null) {
                    webSocketURL = streamURL;
                }

                // Reconnect the stream
                if (webSocketURL != null) {
                    // reconnect acts only from OPEN or CLOSED. It sets RECONNECTING, then stop
                    // tears down without telling the page and keeps that status, and start opens a
                    // fresh socket. The status stays RECONNECTING until render sees data.
                    reconnect();
                }
            }

            // Mute
            else if (action.equals("mute")) {

                // Mute the stream
                audioIsUnmuted = false;
            }

            // Unmute
            else if (action.equals("unmute")) {

                // Unmute the stream
                audioIsUnmuted = true;
            }
        }

        // Return handled
        return handled;
    }

    /**
     * Open the media stream.
     */
    public void open () {

        // Start the media stream
        if (status == StreamStatus.CLOSED) {
            // A second open while connecting, open or reconnecting is ignored.
            start();
        }
    }

    /**
     * Start the media stream.
     */
    public void start () {

        // Start the media stream
        if (status == StreamStatus.CLOSED ||
            status == StreamStatus.RECONNECTING) {

            // Setup the WebSocket
            webSocket = new WebSocketClient(URI.create(webSocketURL)) {
                // Each callback arrives on the socket's own thread and is posted to the WebView's
                // thread, so the handlers, timer callbacks and render run there one after another
                // rather than alongside each other.
                @Override
                public final void onOpen(final ServerHandshake handshakeData) {
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            onWebSocketOpen();
                        }
                    });
                }
                @Override
                public final void onMessage(final String message) {
                    // Ignore text messages from the WebSocket
                }
                @Override
                public final void onMessage(final ByteBuffer byteBuffer) {
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            onWebSocketMessage(byteBuffer.array());
                        }
                    });
                }
                @Override
                public final void onError (final Exception e) {
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            onWebSocketError();
                        }
                    });
                }
                @Override
                public final void onClose(int code, String reason, boolean remote) {
                    // The client is captured so the posted check can compare it with the live
                    // socket. stop clears webSocket before closing the old one, so the close of a
                    // socket that stop or reconnect already replaced is ignored instead of
                    // stopping the stream again or its successor.
                    final WebSocketClient client = this;
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            if (client == webSocket) {
                                onWebSocketClose();
                            }
                        }
                    });
                }
            };

            // Update status flag
            if (status == StreamStatus.CLOSED) {
                // From RECONNECTING the status is left as is, which lets render tell a reconnect
                // from a first connect.
                status = StreamStatus.CONNECTING;
            }

            // Connect to the server
            webSocket.connect();

            // Start connect timeout
            webSocketStartConnectTimer();
        }
    }

    /**
     * Close the WebSocket.
     */
    public void close () {

        // Close the media stream
        if(status != StreamStatus.CLOSED) {

            // Queue up the close
            status = StreamStatus.CLOSING;

            // Call the internal stop method
            stop();
        }
    }

    /**
     * Reconnect the WebSocket.
     */
    public void reconnect () {

        // Reconnect the media stream
        if (status == StreamStatus.OPEN ||
            status == StreamStatus.CLOSED) {

            // Set reconnecting status
            status = StreamStatus.RECONNECTING;

            // Call the internal stop method
            stop();

            // Call the internal start method
            start();
        }
    }

    /**
     * Render the stream data.
     * The passed in data should be read from the WebSocket's onMessage event.
     * @param data The data to render as video or audio.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void render (byte[] data) {

        // If we started to receive data, we are not "connecting" anymore
        if (status == StreamStatus.CONNECTING || status == StreamStatus.RECONNECTING) {

            // Call JavaScript "onopen" if this is the first time we started to receive data
            if (status == StreamStatus.CONNECTING) {
                // Only a first connect tells the page it opened; after a reconnect the status
                // turns OPEN without a call.
                webView.inject("mnstream._onopen();");
            }

            // Update status flag
            status = StreamStatus.OPEN;
        }

        // Process the data as H.264 video (starts with a start code)
        if (data.length >= 4 &&
            Byte.compare(data[0], (byte)0x00) == 0 &&
            Byte.compare(data[1], (byte)0x00) == 0 &&
            Byte.compare(data[2], (byte)0x00) == 0 &&
            Byte.compare(data[3], (byte)0x01) == 0) {

            // Render the data as video
            renderVideo(data);
        }

        // Process the data as AAC audio
        else if (data.length > 0 && Byte.compare(data[0], (byte)0xff) == 0) {

            // Render the data as audio
            renderAudio(data);
        }
    }

    /**
     * Stop the media stream (kills the WebSocket).
     */
    public void stop () {

        // Stop the media stream
        if (status != StreamStatus.CLOSED) {

            // Clear the connect timer
            if (webSocketConnectTimer != null) {

                // Stop the timer
                webSocketConnectTimer.cancel();
                // A cancelled Timer cannot take new tasks, so the field is cleared and
                // webSocketStartConnectTimer makes a new one next time.
                webSocketConnectTimer.purge();

                // Clear the timer
                webSocketConnectTimer = null;
            }

            // Clear the idle timer
            if (webSocketIdleTimer != null) {

                // Stop the timer
                webSocketIdleTimer.cancel();
                // The idle timer is handled the same way. The socket below is unset before it is
                // closed, so its own close event fails the check in onClose.
                webSocketIdleTimer.purge();

                // Clear the timer
                webSocketIdleTimer = null;
            }

            // Stop the WebSocket
            if (webSocket != null) {

                // Grab the WebSocket so we can remove the reference from the view
                WebSocketClient oldWebSocket = webSocket;

                // Clear the WebSocket reference before closing it
                webSocket = null;

                // Close the WebSocket
                oldWebSocket.close();
            }

            // Clear the video sequence parameter set
            videoSequenceParameterSet = null;

            // Clear the video picture parameter set
            videoPictureParameterSet = null;

            // Clear the video format
            videoFormat = null;

            // Clear the video buffer queue
            if (videoBufferQueue != null) {

                // Clear all possible frames in the queue
                videoBufferQueue.clear();

                // We can get rid of the queue since we won't use it again
                videoBufferQueue = null;
            }

            // Kill the video decoder
            if (videoDecoder != null) {

                // Kill the decoder
                videoDecoder.kill();

                // Remove the reference to the decoder
                videoDecoder = null;
            }

            // Remove the video view
            if (videoView != null) {

                // Remove from parent view
                if (videoView.getParent() != null) {
                    ((ViewGroup)videoView.getParent()).removeView(videoView);
                }

                // Remove it
                videoView = null;
            }

            // Clear the audio format
            audioFormat = null;

            // Clear the audio buffer queue
            if (audioBufferQueue != null) {

                // Clear all possible frames in the queue
                audioBufferQueue.clear();

                // We can get rid of the queue since we won't use it again
                audioBufferQueue = null;
            }

            // Kill the audio decoder
            if (audioDecoder != null) {

                // Kill the decoder
                audioDecoder.kill();

                // Remove the reference to the decoder
                audioDecoder = null;
            }

            // Connect failed
            if (status == StreamStatus.CONNECTING) {
                // The page callback depends on the status stop started from. CONNECTING means no
                // data ever arrived, so the connect failed; OPEN means an idle timeout or an
                // error; CLOSING means close was requested; RECONNECTING reports nothing.
                webView.inject("mnstream._onfailed();");
            }

            // Idle timeout or error
            if (status == StreamStatus.OPEN) {
                if (webSocketIsIdle) {
                    // webSocketIsIdle is set only by onWebSocketIdleTimeout, and every restart of
                    // the idle timer clears it, so any other stop from OPEN is reported as an
                    // error.
                    webView.inject("mnstream._onidletimeout()");
                }
                else {
                    webView.inject("mnstream._onerror()");
                }
            }

            // Clean close
            if (status == StreamStatus.CLOSING) {
                webView.inject("mnstream._onclose();");
            }

            // Set the status
            if (status != StreamStatus.RECONNECTING) {
                // RECONNECTING survives so that the start call following in reconnect, which
                // accepts only CLOSED or RECONNECTING, still proceeds; every other path ends
                // CLOSED.
                status = StreamStatus.CLOSED;
            }
        }
    }

    /**
     * Position the video view over the stream's DOM region.
     */
    public void position() {

        // Check for the video view and decoder
        if (videoView != null && videoView instanceof TextureView && videoDecoder != null) {

            // Check for video format (this contains the dimensions of the video view)
            MediaFormat format = videoDecoder.getFormat();
            // position runs only on a position command, and only once a decoder exists and reports
            // a format. That format's width and height give the aspect ratio, and a height of 0
            // skips placement.
            if (format != null) {

                // Get the width and height from the video format
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);

                // Calculate the aspect ratio of the video
                double vAR = (height != 0 ? ((double)width/(double)height) : 0);

                // Only position the video when there is an aspect ratio
                if (vAR != 0.0) {

                    // Get the DOM screen rect (the DOM position is relative to this, so we
                    // can use it to position the video view within the actual screen rect)
                    int sw = domPosition.width();
                    // sw, sh, sx and sy hold the DOM region in page units; all sizes below stay in
                    // those units until they are scaled by density at the end.
                    int sh = domPosition.height();
                    int sx = domPosition.left;
                    int sy = domPosition.top;

                    // Size of the video view (defaults to the DOM region)
                    int vw = sw;
                    // Any orientation code other than 0, 180, -90 or 90 leaves the view at the
                    // region's size, unfitted.
                    int vh = sh;

                    // Fit the video view into the DOM region based on the device orientation
                    if (domOrientation == 0 || domOrientation == 180) {

                        // Get the screen aspect ratio with width and height swapped
                        double sAR = (sw != 0 ? ((double)sh/(double)sw) : 0);

                        // Calculate the ratio
                        double r = vAR / sAR - 1.0;

                        // Fit the video view into the swapped screen based on the aspect ratio
                        if (r > 0.0) {
                            // Portrait (0 or 180): the view is rotated 90 degrees later, so it is
                            // fitted with the region's sides swapped. Example: region 300x400 with
                            // a 2:1 video gives sAR = 400/300 = 1.333 and r = 2.0/1.333 - 1 = 0.5
                            // > 0, so vw = 400 and vh = ceil(400/2.0) = 200. Once rotated, that
                            // box reads 200 wide and 400 tall.
                            vw = sh;
                            vh = (int)Math.ceil(sh / vAR);
                        }
                        else {
                            // When the video is relatively narrower, the rotated view is bounded
                            // by the region's width: vh = sw and vw = ceil(sw * vAR), so a square
                            // video in the 300x400 region gets 300x300.
                            vw = (int)Math.ceil(sw * vAR);
                            vh = sw;
                        }
                    }
                    else if (domOrientation == -90 || domOrientation == 90) {

                        // Get the screen aspect ratio
                        double sAR = (sh != 0 ? ((double)sw/(double)sh) : 0);

                        // Calculate the ratio
                        double r = vAR / sAR - 1.0;

                        // Fit the video view into the screen based on the aspect ratio
                        if (r > 0.0) {
                            // Landscape (-90 or 90): a direct letterbox fit. Example: region
                            // 400x300 with a 2:1 video gives sAR = 1.333 and r = 0.5 > 0, so vw =
                            // 400 and vh = ceil(400/2.0) = 200.
                            vw = sw;
                            vh = (int)Math.ceil(sw / vAR);
                        }
                        else {
                            // Otherwise the height fills the region and the width follows the
                            // aspect ratio, so a square video in 400x300 gets 300x300.
                            vw = (int)Math.ceil(sh * vAR);
                            vh = sh;
                        }
                    }

                    // Position the video view within the screen rect (so that it is centered)
                    int vx = sx + (sw - vw)/2;
                    // Centers the unrotated box on the region. In the portrait example vx = sx +
                    // (300-400)/2 = sx - 50 and vy = sy + (400-200)/2 = sy + 100, so the box
                    // overhangs the sides until rotation about its center brings it to 200x400
                    // inside the region.
                    int vy = sy + (sh - vh)/2;

                    // Rotate the video view to show it in the correct orientation
                    if (videoOrientation == 1 || videoOrientation == 3) {
                        // Codes 1 and 3 turn the view 90 degrees in portrait and 0 in landscape.
                        // Codes 2 and 4 turn it 90 in portrait, 180 at -90 and 0 at 90. Any other
                        // pairing keeps the rotation from an earlier call.
                        if (domOrientation == 0 || domOrientation == 180) {
                            videoView.setRotation(90);
                        }
                        else if (domOrientation == -90 || domOrientation == 90) {
                            videoView.setRotation(0);
                        }
                    }
                    else if (videoOrientation == 2 || videoOrientation == 4) {

                        // Based on the DOM orientation, rotate the video view
                        if (domOrientation == 0 || domOrientation == 180) {
                            videoView.setRotation(90);
                        }
                        else if (domOrientation == -90) {
                            videoView.setRotation(180);
                        }
                        else if (domOrientation == 90) {
                            videoView.setRotation(0);
                        }
                    }

                    // Since the coordinates from the DOM are in the scaled screen size,
                    // we need the screen density to set the video view's size.
                    Display display = ((WindowManager)webView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // getRealMetrics reads the density of the whole display, which converts page
                    // units to pixels for both size and margins.
                    display.getRealMetrics(displayMetrics);
                    float scale = displayMetrics.density;

                    // Set the pivot for rotations
                    videoView.setPivotX((float) (vw * scale / 2.0));
                    // The pivot is the center of the scaled box, so setRotation turns the view in
                    // place about the region's center.
                    videoView.setPivotY((float) (vh * scale / 2.0));

                    // Set the frame
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
                    // Each value is scaled and then rounded up; at density 2.0 the portrait
                    // example becomes 800x400 pixels with margins 2*(sx - 50) and 2*(sy + 100).
                    params.width = (int)Math.ceil(vw * scale);
                    params.height = (int)Math.ceil(vh * scale);
                    params.leftMargin = (int)Math.ceil(vx * scale);
                    params.topMargin = (int)Math.ceil(vy * scale);
                    videoView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Render the video.
     * @param data Raw H.264 bitstream data from the WebSocket.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void renderVideo (byte[] data) {

        // No data to render
        if (data.length < 5) {
            // Five bytes are the minimum because byte 4, right after the 4-byte start code that
            // render checked, holds the NAL unit type in its low 5 bits.
            return;
        }

        // Find the sequence parameter set (save it)
        if (Byte.compare((byte)(data[4] & 0x1F), (byte)7) == 0) {
            // Type 7 chunks are stored whole, start code included, as the sequence parameter set,
            // and type 8 chunks below are stored the same way as the picture parameter set.
            videoSequenceParameterSet = data;
            videoPictureParameterSet = null;        // Force picture parameter set to be set again
        }

        // Find the picture parameter set (save it)
        if (Byte.compare((byte)(data[4] & 0x1F), (byte)8) == 0) {
            videoPictureParameterSet = data;
        }

        // Set up the video format once both parameter sets are known
        if (videoFormat == null && videoSequenceParameterSet != null && videoPictureParameterSet != null) {

            // Setup a video format
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            // The format is built once, from the first complete pair; later parameter sets are
            // still stored but change nothing until stop clears videoFormat. Both csd buffers get
            // the stored chunks as they came, start codes included.
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(videoSequenceParameterSet));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(videoPictureParameterSet));
        }

        // We need a buffer to store frames
        if (videoBufferQueue == null) {

            // Initialize the buffer queue
            videoBufferQueue = new LinkedBlockingQueue<ByteBuffer>();
        }

        // We need to have a video view to play in
        if (videoView == null && videoFormat != null && videoBufferQueue != null) {

            // Setup the video view
            videoView = new TextureView(webView.getContext());

            // Listen for when the surface is ready
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                // A TextureView's surface exists only once the view is attached to a window. So
                // the decoder is made here, on the WebView's thread, from whatever videoFormat and
                // videoBufferQueue hold when the posted task runs.
                @Override
                public final void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

                    // Create on web thread
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            // Create the video decoder
                            videoDecoder = new VideoDecoder(videoFormat, new Surface(surface), videoBufferQueue);
                        }
                    });
                }

                @Override
                public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }

                // Clearing the listener first keeps a second destruction from posting another
                // stop; returning true lets the view release the SurfaceTexture itself.
                @Override
                public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                    // Stop listening for this event
                    videoView.setSurfaceTextureListener(null);

                    // Handle on web thread
                    webView.post(new Runnable() {
                        @Override public final void run () {

                            // Stop the stream
                            stop();
                        }
                    });

                    // Return true so it is destroyed
                    return true;
                }
            });
        }

        // Add the video view to the web view
        if (videoView != null && videoView.getParent() == null && webView.getParent() != null) {

            // Add to parent view (behind everything)
            ((ViewGroup)webView.getParent()).addView(videoView, 0);
        }

        // We have a buffer to store frames in
        if (videoBufferQueue != null) {

            // Add to the video buffer queue
            try {
                // Every chunk is queued, including parameter sets and chunks that arrived before
                // the view or decoder existed, so the decoder later starts from the oldest queued
                // data. The queue is unbounded, so put does not wait for space. A decoder found
                // KILLED afterwards stops the stream.
                videoBufferQueue.put(ByteBuffer.wrap(data));
            }
            catch (InterruptedException e) {

                // Interruption
                stop();
            }
        }

        // Check if the video decoder has been killed (this means something went wrong)
        if (videoDecoder != null && videoDecoder.getStatus() == VideoDecoder.Status.KILLED) {

            // Something bad happened to the decoder, close the stream
            stop();
        }
    }

    /**
     * Render the audio.
     * @param data Raw AAC bitstream data from the WebSocket.
     */
    public void renderAudio (byte[] data) {

        // Suspend audio rendering
        if (!audioIsUnmuted) {

            // Clear the audio buffer queue
            if (audioBufferQueue != null) {

                // Clear all possible frames in the queue
                audioBufferQueue.clear();

                // We can get rid of the queue since we won't use it again
                audioBufferQueue = null;
            }

            // Kill the audio decoder
            if (audioDecoder != null) {

                // Kill the decoder
                audioDecoder.kill();

                // Remove the reference to the decoder
                audioDecoder = null;
            }
        }

        else {

            // No data to render
            if (data.length < 5) {
                // Reached only when unmuted. While muted, every audio chunk instead discards the
                // queue and kills the decoder, so unmuting starts a new decoder with the audio
                // format kept from before, which only stop clears.
                return;
            }

            // Setup the audio format
            if (audioFormat == null) {

                // Parse the ADTS header of the AAC frame
                int adtsAACProfile = ((data[2] & 0xC0) >> 6) + 1;           // 2 bits
                // The header is parsed only when no format exists. Example header bytes FF F1 50
                // 80: byte 2 is 0x50, giving profile field 1 so adtsAACProfile 2, rate index (0x50
                // & 0x3C) >> 2 = 4, and a zero high channel bit. Byte 3 is 0x80, adding (0x80 &
                // 0xC0) >> 6 = 2.
                int adtsSampleRate = (data[2] & 0x3C) >> 2;                 // 4 bits
                int adtsChannelConfig = ((data[2] & 0x01) << 2) | ((data[3] & 0xC0) >> 6); // 3 bits

                // Build the AudioSpecificConfig
                byte[] csd0 = new byte[2];
                // Packs a 5-bit profile, 4-bit rate index and 4-bit channel value into the 2-byte
                // AudioSpecificConfig. With profile 2, index 4 and 2 channels, byte 0 = (2 << 3) |
                // (4 >> 1) = 0x12 and byte 1 = (0 << 7) | (2 << 3) = 0x10.
                csd0[0] = (byte)(((adtsAACProfile & 0x1F) << 3) | ((adtsSampleRate & 0x0E) >> 1));
                csd0[1] = (byte)(((adtsSampleRate & 0x01) << 7) | ((adtsChannelConfig & 0x0F) << 3));

                // Setup the format
                audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE_MAP.get(adtsSampleRate), adtsChannelConfig);
                // The rate comes from SAMPLE_RATE_MAP, so index 4 gives 44100, and the channel
                // configuration value is passed as the channel count.
                audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1); // Frames still carry their ADTS headers
            }

            // We need a buffer to store frames
            if (audioBufferQueue == null) {

                // Initialize the buffer queue
                audioBufferQueue = new LinkedBlockingQueue<ByteBuffer>();
            }

            // We need to have an audio decoder
            if (audioDecoder == null) {

                // Create the audio decoder
                audioDecoder = new AudioDecoder(audioFormat, audioBufferQueue);
            }

            // We have a buffer to store frames in
            if (audioBufferQueue != null) {

                // Process through the data
                int pos = 0;
                int len = data.length;
                // A chunk may hold several ADTS frames back to back. Each header's 13-bit length,
                // which counts the header, steps to the next frame, and 6 bytes must remain to
                // read it. Example: header bytes 3 to 5 of 0x80 0x2E 0x3F give (0 << 11) | (0x2E
                // << 3) | (0x20 >> 5) = 368 + 1 = 369.
                while (pos + 6 <= len) {

                    // Get the ADTS frame size
                    long adtsFrameSize = ((data[pos + 3] & 0x03) << 11) | ((data[pos + 4] & 0xFF) << 3) | ((data[pos + 5] & 0xE0) >> 5); // 13 bits

                    // Stop at a frame that is shorter than its header or runs past the data
                    if (adtsFrameSize < 7 || pos + adtsFrameSize > len) {
                        // A length under 7, too short even for a header, or a length that runs
                        // past the chunk drops the rest of the chunk; this check also keeps pos
                        // always moving forward.
                        break;
                    }

                    // Add to the audio buffer queue
                    try {
                        // Each frame is copied with its header; if put fails the frame is skipped
                        // and pos still moves past it.
                        audioBufferQueue.put(ByteBuffer.wrap(Arrays.copyOfRange(data, pos, (int)(pos + adtsFrameSize))));
                    }
                    catch (Exception e) {

                        // Frame not added
                    }

                    // Push the position beyond the frame
                    pos += adtsFrameSize;
                }
            }
        }
    }

    /**
     * WebSocket connect timer.
     */
    public void webSocketStartConnectTimer () {

        // Clear the old timer
        if (webSocketConnectTimer != null) {

            // Stop the timer
            webSocketConnectTimer.cancel();
            webSocketConnectTimer.purge();
            webSocketConnectTimer = null;
        }

        // Start the connect timeout timer
        if (webSocketConnectTimeout > 0) {
            // A fresh Timer, with its own thread, serves each attempt. The task only posts to the
            // WebView's thread, where onWebSocketConnectTimeout stops the stream and reports
            // failure while still CONNECTING. A timeout of 0 or less means no timer and no limit.
            webSocketConnectTimer = new Timer();
            webSocketConnectTimer.schedule(new TimerTask() {
                @Override
                public final void run() {

                    // Call timeout on webview thread
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            onWebSocketConnectTimeout();
                        }
                    });
                }
            }, webSocketConnectTimeout);
        }
    }

    /**
     * WebSocket idle timer.
     */
    public void webSocketStartIdleTimer () {

        // Set idle state
        webSocketIsIdle = false;

        // Clear the old timer
        if (webSocketIdleTimer != null) {

            // Stop the timer
            webSocketIdleTimer.cancel();
            webSocketIdleTimer.purge();
            webSocketIdleTimer = null;
        }

        // Start the idle timeout timer
        if (webSocketIdleTimeout > 0) {
            // Restarted on open and on each message, so it fires only after webSocketIdleTimeout
            // ms without a binary message. The posted handler marks the socket idle before
            // stopping, so stop reports an idle timeout rather than an error.
            webSocketIdleTimer = new Timer();
            webSocketIdleTimer.schedule(new TimerTask() {
                @Override
                public final void run() {

                    // Call timeout on webview thread
                    webView.post(new Runnable() {
                        @Override public final void run () {
                            onWebSocketIdleTimeout();
                        }
                    });
                }
            }, webSocketIdleTimeout);
        }
    }

    /**
     * WebSocket connect timeout handler.
     */
    public void onWebSocketConnectTimeout () {

        // Stop the media stream
        stop();
    }

    /**
     * WebSocket idle timeout handler.
     */
    public void onWebSocketIdleTimeout () {

        // Set idle state
        webSocketIsIdle = true;

        // Stop the media stream
        stop();
    }

    /**
     * WebSocket open event handler.
     */
    public void onWebSocketOpen () {

        // Clear the connect timer
        if (webSocketConnectTimer != null) {

            // Stop the timer
            webSocketConnectTimer.cancel();
            // Opening ends the connect limit but not CONNECTING; the status becomes OPEN only when
            // the first message reaches render.
            webSocketConnectTimer.purge();
            webSocketConnectTimer = null;
        }

        // Start (or reset) the WebSocket idle timer
        webSocketStartIdleTimer();
    }

    /**
     * WebSocket message event handler.
     * @param data The data contained in the WebSocket's onMessage event.
     */
    public void onWebSocketMessage (byte[] data) {

        // Reset the idle timer
        webSocketStartIdleTimer();

        // Render the data
        render(data);
    }

    /**
     * WebSocket error handler.
     */
    public void onWebSocketError () {

        // Stop the media stream
        stop();
    }

    /**
     * WebSocket closed event handler.
     */
    public void onWebSocketClose () {

        // Stop the media stream
        stop();
    }
}

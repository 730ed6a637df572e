// Stand-in for com.codebutler.android_websockets.WebSocketClient (never published): hands the
// connection on to the served org.java-websocket client. Sends and pings run on
// mHandlerThread; events reach the Listener on the socket's own thread.
package com.codebutler.android_websockets;

import android.os.Handler;
import android.os.HandlerThread;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Send and sendPing errors reach the Listener's onError from the handler thread instead of being
 * thrown to the caller, while connect and disconnect act on the socket at once. Binary frames are
 * copied out of the ByteBuffer into a byte array, and sendPing never uses its message.
 */
public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    public final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final Listener mListener;
    private final org.java_websocket.client.WebSocketClient mSocket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mListener = listener;
        mHandlerThread = new HandlerThread("websocket-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        Map<String, String> headers = new HashMap<>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        mSocket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                mListener.onError(error);
            }
        };
    }

    public void connect() {
        mSocket.connect();
    }

    public void disconnect() {
        // Closed at once: callers quit mHandlerThread right after, which would drop a posted close.
        mSocket.close();
    }

    public void send(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket.send(data);
                } catch (Exception e) {
                    mListener.onError(e);
                }
            }
        });
    }

    public void sendPing(String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket.sendPing();
                } catch (Exception e) {
                    mListener.onError(e);
                }
            }
        });
    }
}

package ata.squid.pimd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Not a true activity, just a service that puts an overlay on screen.
 *
 */
public class AnimatedMessageActivity extends Service {

    private String message;
    LinearLayout oView;

    /**
     * Toggles the overlay: stopService returns true when the service was running, so a second call
     * removes the overlay instead of starting it again.
     */
    public static void showMessage(Context context, String message) {
        Intent intent = new Intent(context, AnimatedMessageActivity.class);
        intent.putExtra("message", message);
        if (!context.stopService(intent)) {
            context.startService(intent);
        }
    }

    /**
     * Adds a 500x500 blue overlay holding the inflated text layout with the message in it; each
     * call makes a new oView, so only the latest one is removed in onDestroy.
     */
    public void PutOverlay(){
        oView = new LinearLayout(this);

        int backgroundColor = Color.parseColor("#4286f4");
        oView.setBackgroundColor(backgroundColor);

        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let key and outside touch events keep going
        // to the windows behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(500,
                500,
                0,
                0,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.animated_text_view, null);
        TextView messageView = new TextView(this);
        messageView.setText(message);
        layout.addView(messageView);
        oView.addView(layout);
        wm.addView(oView, params);
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // oView stays null if onStartCommand never ran, and removeView would be called on a view
        // that was never added.
        if(oView != null) {
            WindowManager wm;
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(oView);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a sticky restart, so repeated starts stack more
        // overlays. A sticky restart has no intent and so no message.
        if (intent != null) {
            message = intent.getStringExtra("message");
        }
        PutOverlay();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}

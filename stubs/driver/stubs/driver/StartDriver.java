/*
 * Start driver: stands in for the host (the device's launcher and activity manager) when the app
 * runs under Robolectric. It is not part of the app and not a test: a JUnit class that runs only on
 * demand (its name matches none of surefire's default includes):
 *
 *   mvn -q test -Dtest=StartDriver -Ddriver.script=<file>                  (commands from a file)
 *   mvn -q test -Dtest=StartDriver -Ddriver.script=- -DforkCount=0         (commands from standard input)
 *
 * It starts the server stand-in (stubs/server), lets Robolectric create the Application the
 * manifest names, launches the activity of the package manager's launch intent, and does the
 * host's part and no more: it starts the activities the app asks for (each with a copy of its intent
 * made through a Parcel, as a device hands it over: a Map extra arrives as a HashMap, a List as an
 * ArrayList), hands results back to the activity that asked for them, and finishes the ones that
 * finish. An intent that no activity of the app answers (a share chooser, a web address) is printed
 * and left; a runtime permission request is answered as the device's dialog would be, "allow"
 * (-Ddriver.permission=deny: "deny"), and the answer printed. A notification the app posts is
 * printed. It reads one command a line:
 *
 *   tap <id name | text | image>   performClick on the view with that id name, or whose text is that
 *                             text, or the action bar's action whose image is that drawable
 *                             (actionbar_notices, actionbar_social, actionbar_more); a view that
 *                             takes touches, not clicks, gets a touch at its middle; a TabHost tab's
 *                             indicator (or a view in it) selects that tab, as the tab bar does
 *   hold <id name | text>     a long press: performLongClick on that view, or on the nearest view
 *                             around it that takes long clicks
 *   type <id name | hint> <text>   set the text of a field (found by id name or hint)
 *   back                      the back key (the top dialog's, else the top activity's)
 *   wait <ms>                 let that much time pass (real time for the network threads, and the
 *                             main looper's clock)
 *   show                      print the screen again
 *   push <key=value> ...      the device's push service hands a message with that data (e.g. type=3
 *                             follower_id=555 follower_username=Rival42) to the manifest's messaging
 *                             service (action com.google.firebase.MESSAGING_EVENT)
 *   tap-notification          tap the last notification the app posted (its content intent starts)
 *   rotate                    the device turns: the top activity is recreated from its saved state,
 *                             with the fragments it showed (as after a rotation or a process restore)
 *   # ...                     a comment
 *
 * and after each prints the current screen (activity class, visible texts, buttons, fields, the action
 * bar's actions, the address a WebView loaded) and saves a screenshot PNG under target/screens/. A word with spaces goes in double quotes.
 * -Ddriver.settle=<ms> (default 1500) is the time let pass after each command.
 */
package stubs.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActionBar;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's Conscrypt provider breaks the JDK's TLS server in this JVM (its EC parameters refuse
// the binary curves the JDK's named groups load), so the app and the stand-in use the JDK's TLS
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartDriver {

    /** One activity the driver started, and the request code it was started with (-1: none). */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static StandInServer server;

    private final List<Entry> stack = new ArrayList<>();
    private Intent lastOutside;
    private final File screens = new File("target/screens");
    private int step;
    private int toasts;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private StatusBarNotification lastNotification;

    @BeforeClass
    public static void startServer() throws Exception {
        // the client keeps realm prod and its own TLS code: it trusts the stand-in's certificate
        // through the JVM's trust store (surefire's argLine sets the same in a forked JVM)
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "stubs/server/standin.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // with -DforkCount=0 the JVM's default SSL context may exist already (Maven's own
        // downloads), made before the properties above: make it again from them
        KeyStore trust = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = StandInServer.fromSystemProperties();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** How the stand-in answers a guest login from now on: auto, new or returning. */
    public static void player(String player) {
        server.setPlayer(player);
    }

    @Test
    public void run() throws Exception {
        launch();
        String script = System.getProperty("driver.script", "-");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                "-".equals(script) ? System.in : new FileInputStream(script), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !stack.isEmpty()) {
            play(line);
        }
        closeAll();
    }

    /** Launches the activity of the package manager's launch intent and prints the first screen. */
    public void launch() {
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[driver] application " + app.getClass().getName());
        // the device's browser, another app: it answers web addresses (the app asks before it opens one)
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        System.out.println("[driver] launch " + launch.getComponent().getClassName());
        guarded(() -> start(launch, -1));
        settle(Long.getLong("driver.start", 4000));
        printScreen("start");
    }

    /** Runs one command line (see the top of this file) and prints the screen after it. */
    public void play(String line) {
        long settle = Long.getLong("driver.settle", 1500);
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println();
        System.out.println("> " + line);
        List<String> words = split(line);
        String command = words.get(0);
        final List<String> args = words.subList(1, words.size());
        switch (command) {
            case "tap":
                guarded(() -> tap(String.join(" ", args)));
                settle(settle);
                break;
            case "hold":
                guarded(() -> hold(String.join(" ", args)));
                settle(settle);
                break;
            case "type":
                guarded(() -> type(args.get(0), String.join(" ", args.subList(1, args.size()))));
                settle(settle);
                break;
            case "back":
                guarded(this::back);
                settle(settle);
                break;
            case "wait":
                settle(Long.parseLong(args.get(0)));
                break;
            case "show":
                settle(100);
                break;
            case "push":
                guarded(() -> push(args));
                settle(settle);
                break;
            case "tap-notification":
                guarded(this::tapNotification);
                settle(settle);
                break;
            case "rotate":
                guarded(() -> top().controller.recreate());
                settle(settle);
                break;
            default:
                System.out.println("[driver] unknown command: " + command);
                return;
        }
        printScreen(line);
    }

    /** The activity on top, or null when the app has none left. */
    public Activity current() {
        return stack.isEmpty() ? null : top().activity();
    }

    /** Finishes what is left, top first. */
    public void closeAll() {
        if (stack.isEmpty()) {
            System.out.println("[driver] the app has no activity left");
        }
        while (!stack.isEmpty()) {
            Entry e = stack.remove(stack.size() - 1);
            guarded(() -> finish(e));
        }
    }

    // ---- the host's part: activities ----

    private void start(Intent requested, int requestCode) {
        Intent intent = parcelled(requested);
        ComponentName component = intent.getComponent();
        if (component == null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                answerPermissions(requested);
                return;
            }
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                outside(intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (!component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside(intent);
                return;
            }
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[driver] activity class missing: " + component.getClassName());
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                finish(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        finish(stack.remove(stack.size() - 1));
                    }
                    Entry existing = stack.get(i);
                    existing.controller.newIntent(intent);
                    if (!existing.resumed) {
                        existing.controller.restart().resume();
                        existing.resumed = true;
                    }
                    return;
                }
            }
        }
        Entry below = top();
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        System.out.println("[driver] start " + cls.getName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        if (below != null) {
            below.controller.stop();
        }
    }

    /** A copy of the intent made through a Parcel, as a device hands it to the activity it starts. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** The last intent for another app the app started, or null. */
    public Intent lastOutside() {
        return lastOutside;
    }

    /** An intent for another app (a share chooser, a web address): printed, and the app goes on. */
    private void outside(Intent intent) {
        lastOutside = intent;
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent shown = chosen != null ? chosen : intent;
        System.out.println("[driver] outside the app: " + intent.getAction()
                + (chosen != null ? " of " + chosen.getAction() : "")
                + (shown.getData() != null ? " " + shown.getData() : "")
                + (shown.getStringExtra(Intent.EXTRA_TEXT) != null ? " text: " + shown.getStringExtra(Intent.EXTRA_TEXT) : ""));
    }

    /** The device's permission dialog: answers allow (or deny, -Ddriver.permission=deny) and hands the result back. */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        boolean allow = !"deny".equals(System.getProperty("driver.permission", "allow"));
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("[driver] permission dialog: " + (allow ? "allow " : "deny ") + String.join(", ", names));
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Entry asking = top();
        asking.controller.pause();
        shadowOf(asking.activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        asking.controller.resume();
    }

    private void finish(Entry e) {
        if (e.resumed) {
            e.controller.pause();
            e.resumed = false;
        }
        e.controller.stop().destroy();
    }

    /** Starts what the app asked for and finishes what finished; true if anything changed. */
    private boolean follow() {
        boolean changed = false;
        for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
            ShadowActivity shadow = shadowOf(top().activity());
            // Robolectric hands the started screens back newest first: start them in the order the
            // app asked for them (home with CLEAR_TOP, then the own profile above it)
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);
            }
            if (!started.isEmpty()) {
                for (ShadowActivity.IntentForResult next : started) {
                    start(next.intent, next.requestCode);
                }
                changed = true;
                continue;
            }
            Entry finishing = null;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    finishing = stack.get(i);
                    break;
                }
            }
            if (finishing == null) {
                break;
            }
            changed = true;
            boolean wasTop = finishing == top();
            stack.remove(finishing);
            System.out.println("[driver] finish " + finishing.activity().getClass().getName());
            if (finishing.resumed) {
                finishing.controller.pause();
                finishing.resumed = false;
            }
            Entry parent = top();
            if (wasTop && parent != null) {
                ShadowActivity child = shadowOf(finishing.activity());
                if (finishing.requestCode >= 0) {
                    shadowOf(parent.activity()).callOnActivityResult(finishing.requestCode,
                            child.getResultCode(), child.getResultIntent());
                }
                parent.controller.restart().resume();
                parent.resumed = true;
            }
            finishing.controller.stop().destroy();
        }
        return changed;
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Lets ms pass: real time for the app's threads, the same on the main looper's clock. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            guarded(() -> step(25));
            guarded(this::follow);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /**
     * Runs the main looper's tasks due in the next ms, one at a time, then moves its clock to the
     * end: a view animation, which Robolectric plays by moving the clock itself, takes its frames
     * in turn as on a device instead of keeping the looper busy for good (a box's sparkles).
     */
    private static void step(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + ms;
        for (int i = 0; i < 1000; i++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > until) {
                break;
            }
            looper.runOneTask();
        }
        if (SystemClock.uptimeMillis() < until) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
        }
    }

    /** Runs a step of the app on the main thread; an exception it throws is printed (a crash on a device). */
    private void guarded(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.out.println("[driver] the app threw: " + t);
            t.printStackTrace(System.out);
        }
    }

    // ---- commands ----

    private void tap(String target) {
        View v = find(target, false);
        if (v == null) {
            System.out.println("[driver] nothing to tap: " + target);
            return;
        }
        if (selectTab(v)) {
            return;
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            ViewParent parent = p.getParent();
            if (parent instanceof AdapterView && !p.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
            if (p.isClickable() || p.hasOnClickListeners()) {
                if (!p.isEnabled()) {
                    System.out.println("[driver] disabled, takes no tap: " + target);
                    return;
                }
                p.performClick();
                return;
            }
        }
        touch(v);
    }

    /**
     * The device's tab bar: a tap on a tab's indicator, or a view in it, selects that tab of its
     * TabHost (Robolectric's TabHost adds the indicators with no click listener); true if it was one.
     */
    private static boolean selectTab(View v) {
        for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof TabHost) {
                TabHost host = (TabHost) p.getParent();
                List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
                for (int i = 0; i < specs.size(); i++) {
                    if (shadowOf(specs.get(i)).getIndicatorAsView() == p) {
                        if (host.getCurrentTab() != i) {
                            host.setCurrentTab(i);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void hold(String target) {
        for (View p = find(target, false); p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isLongClickable()) {
                p.performLongClick();
                return;
            }
        }
        System.out.println("[driver] nothing to hold: " + target);
    }

    /** A finger's tap (down, then up) at the middle of a view that takes touches, not clicks, through its window. */
    private static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void type(String target, String text) {
        View v = find(target, true);
        if (!(v instanceof TextView)) {
            System.out.println("[driver] no field: " + target);
            return;
        }
        v.requestFocus();
        ((TextView) v).setText(text);
    }

    private void back() {
        List<View> roots = roots();
        View topRoot = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (topRoot != null && top() != null && topRoot != top().activity().getWindow().getDecorView()) {
            topRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (top() != null) {
            top().activity().onBackPressed();
        }
    }

    /** A visible view by id name, else by its text (or a field's hint), top window first. */
    private View find(String target, boolean field) {
        Context ctx = RuntimeEnvironment.getApplication();
        int id = ctx.getResources().getIdentifier(target, "id", ctx.getPackageName());
        if (id == 0) {
            id = ctx.getResources().getIdentifier(target, "id", "android");
        }
        List<View> roots = roots();
        // first a view on the screen (not on a pager's page beside it), then any shown one
        for (boolean onScreen : new boolean[] {true, false}) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = id != 0 ? byId(roots.get(i), id, onScreen) : null;
                if (found == null) {
                    found = byText(roots.get(i), target, field, onScreen);
                }
                if (found == null && !field) {
                    found = byImage(roots.get(i), target);
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hidden(View v, boolean onScreen) {
        return !v.isShown() || (onScreen && !v.getGlobalVisibleRect(new Rect()));
    }

    private static View byId(View v, int id, boolean onScreen) {
        if (hidden(v, onScreen)) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byId(g.getChildAt(i), id, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View byText(View v, String text, boolean field, boolean onScreen) {
        if (hidden(v, onScreen)) {
            return null;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = field ? t.getHint() : t.getText();
            if ((!field || v instanceof EditText) && s != null && s.toString().trim().equalsIgnoreCase(text)) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text, field, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The action bar's action (a view tagged with its ActionBar.Action) whose drawable has that name. */
    private static View byImage(View v, String name) {
        if (!v.isShown()) {
            return null;
        }
        if (name.equals(actionImage(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byImage(g.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String actionImage(View v) {
        if (!(v.getTag() instanceof ActionBar.Action)) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(((ActionBar.Action) v.getTag()).getDrawable());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- the device's push service and notifications ----

    /** Hands a message with the data key=value ... to the manifest's messaging service, as the push service does. */
    private void push(List<String> args) {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        if (info == null) {
            System.out.println("[driver] no service of the manifest takes pushes");
            return;
        }
        Bundle data = new Bundle();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            data.putString(arg.substring(0, Math.max(eq, 0)), arg.substring(eq + 1));
        }
        System.out.println("[driver] push to " + info.serviceInfo.name + ": " + data);
        ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), event).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            ((FirebaseMessagingService) service.get()).onMessageReceived(new RemoteMessage(data));
        } finally {
            service.destroy();
        }
    }

    /** Prints each notification the app posted since the last look; the newest is the one tap-notification taps. */
    private void printNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (notified.add(posted.getNotification())) {
                lastNotification = posted;
                List<String> texts = new ArrayList<>();
                try {
                    texts(posted.getNotification().contentView.apply(app, new FrameLayout(app)), texts);
                } catch (RuntimeException e) {
                    texts.add(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
                }
                System.out.println("[driver] notification " + posted.getId() + ": " + String.join(" / ", texts));
            }
        }
    }

    private static void texts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Taps the last notification: its content intent is sent, and an auto-cancel notification goes away. */
    private void tapNotification() {
        if (lastNotification == null) {
            System.out.println("[driver] no notification to tap");
            return;
        }
        StatusBarNotification tapped = lastNotification;
        lastNotification = null;
        System.out.println("[driver] tap notification " + tapped.getId());
        if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(tapped.getTag(), tapped.getId());
        }
        try {
            tapped.getNotification().contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            System.out.println("[driver] the notification's intent was cancelled");
            return;
        }
        // started from outside any activity: no activity waits for its result
        ShadowActivity.IntentForResult started = shadowOf(top().activity()).getNextStartedActivityForResult();
        if (started != null) {
            start(started.intent, -1);
        }
    }

    // ---- the screen ----

    /** The top activity's window, then the dialogs and popups shown over it. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Entry top = top();
        if (top == null) {
            return roots;
        }
        View decor = top.activity().getWindow().getDecorView();
        roots.add(decor);
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object o : new ArrayList<>((List<?>) views.get(instance))) {
                View root = (View) o;
                if (isActivityWindow(root) || root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) {
                    continue;
                }
                Activity owner = activityOf(root.getContext());
                if (owner == null || owner == top.activity()) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            // only the activity's own window then
        }
        return roots;
    }

    private boolean isActivityWindow(View root) {
        for (Entry e : stack) {
            if (e.activity().getWindow() != null && e.activity().getWindow().peekDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private void printScreen(String label) {
        guarded(this::printNotifications);
        step++;
        Entry top = top();
        System.out.println("==== screen " + step + ": " + (top == null ? "(no activity)" : top.activity().getClass().getName()));
        if (top == null) {
            return;
        }
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                System.out.println("  -- window " + roots.get(i).getClass().getSimpleName());
            }
            describe(roots.get(i), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(screens, String.format("%02d-%s.png", step, label.replaceAll("[^A-Za-z0-9]+", "_")));
        try {
            screenshot(roots, png);
            System.out.println("  (screenshot " + png.getPath() + ")");
        } catch (Throwable t) {
            System.out.println("  (no screenshot: " + t + ")");
        }
    }

    private void describe(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        if (actionImage(v) != null) {
            System.out.println(indent + "[action " + actionImage(v) + "]");
        } else if (v instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(indent + "[field" + id + "] \"" + e.getText() + "\"" + (e.getHint() != null ? " hint: " + e.getHint() : ""));
        } else if (v instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) v;
            System.out.println(indent + "[" + (b.isChecked() ? "x" : " ") + id + "] " + b.getText());
        } else if (v instanceof Button || (v instanceof TextView && v.isClickable())) {
            System.out.println(indent + "[button" + id + "] " + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                System.out.println(indent + t.toString().trim().replace("\n", " / ") + (id.isEmpty() ? "" : "   (" + id.trim() + ")"));
            }
        } else if (!(v instanceof ViewGroup) && v.isClickable() && !id.isEmpty()) {
            System.out.println(indent + "[button" + id + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return "";
        }
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void screenshot(List<View> roots, File png) throws Exception {
        View decor = roots.get(0);
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (int i = 1; i < roots.size(); i++) {
            View r = roots.get(i);
            canvas.drawARGB(0x80, 0, 0, 0);
            int save = canvas.save();
            canvas.translate(Math.max(0, (w - r.getWidth()) / 2f), Math.max(0, (h - r.getHeight()) / 2f));
            r.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- script words ----

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}

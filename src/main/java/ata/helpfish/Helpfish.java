/*
 * Static hub for the help desk that holds a lazily built Retrofit client, a main-thread polling
 * loop counted by fragment, and the list of unread-count listeners. startPolling and endPolling
 * share sPollingFragments and sPoll. The first fragment added posts sPoll, which runs
 * HelpfishService.sync and then posts itself again, and removing the last fragment cancels it. New
 * listeners get the stored count right away, and notifyUnreadMessagesNumberChanged feeds them
 * later. All state is static, and the polling set and listener list are plain collections with no
 * locking.
 */
package ata.helpfish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.ui.HelpfishFragment;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point of the help desk: the ticket API (its base URL is the string resource
 * helpfish_base_url), the signed-in player it acts for, the ticket polling while a help desk
 * screen is shown, and the listeners of the unread message count.
 */
public class Helpfish {
    /**
     * How often the tickets are synced while a help desk screen is resumed.
     */
    private static final long POLLING_INTERVAL_MS = 30 * 1000;

    /**
     * Built once by getApi while holding the class lock, then reused for every call.
     */
    private static HelpfishApi sApi;
    private static final List<OnNewMessagesNumberChangedListener> sListeners = new ArrayList<>();
    /**
     * Fragments that have started polling and not yet ended it; the loop runs while this is
     * non-empty, and being a set, a fragment counts once however often it starts.
     */
    private static final Set<Fragment> sPollingFragments = new HashSet<>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context taken from the first polling fragment, so the repeating sync holds no
     * reference to an activity.
     */
    private static Context sPollingContext;

    private static final Runnable sPoll = new Runnable() {
        @Override
        public void run() {
            HelpfishService.sync(sPollingContext, false);
            // Rescheduled after each sync, so the loop keeps itself alive until endPolling removes
            // the pending callback.
            sHandler.postDelayed(this, POLLING_INTERVAL_MS);
        }
    };

    private static SquidApplication application() {
        return SquidApplication.sharedApplication;
    }

    /**
     * The help desk works once the game has a signed-in player to file tickets for.
     */
    public static boolean isInitialized() {
        SquidApplication app = application();
        // Each link is checked because any of them may be null before a player signs in.
        return app != null && app.accountStore != null && app.accountStore.getPlayer() != null;
    }

    /**
     * Requires isInitialized() to be true; otherwise a null account store or player throws here.
     */
    public static long getUserId() {
        return application().accountStore.getPlayer().userId;
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized HelpfishApi getApi() {
        if (sApi == null) {
            sApi = new Retrofit.Builder()
                    .baseUrl(application().getString(R.string.helpfish_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(HelpfishApi.class);
        }
        return sApi;
    }

    public static Fragment fragmentInstance() {
        return new HelpfishFragment();
    }

    /**
     * Syncs the tickets now and then every POLLING_INTERVAL_MS until every fragment that started
     * polling has ended it.
     */
    public static void startPolling(Fragment fragment) {
        // Only the change from zero to one fragment posts sPoll. Example: A starts (size 1,
        // posts), B starts (size 2, nothing), A ends (size 1), B ends (size 0, cancels). A
        // repeated start from A makes add return false and posts nothing.
        if (sPollingFragments.add(fragment) && sPollingFragments.size() == 1) {
            // The fragment must be attached here, since getActivity() is dereferenced.
            sPollingContext = fragment.getActivity().getApplicationContext();
            sHandler.post(sPoll);
        }
    }

    public static void endPolling(Fragment fragment) {
        // A fragment that never started polling makes remove return false, so it cannot stop
        // another fragment's polling.
        if (sPollingFragments.remove(fragment) && sPollingFragments.isEmpty()) {
            sHandler.removeCallbacks(sPoll);
        }
    }

    /**
     * The listener is told the last known count at once, then every change.
     */
    public static void addOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        // A duplicate registration is ignored, but the listener still receives the current count
        // below.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
        if (application() != null) {
            listener.onNewMessagesNumberChanged(HelpfishSharedPreferences.getNumberOfUnreadMessages(application()));
        }
    }

    public static void removeOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        sListeners.remove(listener);
    }

    static void notifyUnreadMessagesNumberChanged(int newNumber) {
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (OnNewMessagesNumberChangedListener listener : new ArrayList<>(sListeners)) {
            listener.onNewMessagesNumberChanged(newNumber);
        }
    }
}

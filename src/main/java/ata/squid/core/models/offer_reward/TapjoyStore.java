/*
 * Wraps the Tapjoy SDK in a process-wide singleton that connects once and manages one offer-wall
 * placement. Callers either preload with loadOfferWall or call showOrLoadOfferWall, which shows
 * ready content at once or requests it behind a progress dialog. TapjoyPlacementListener routes
 * SDK callbacks back in. Ready content is shown only if a caller is waiting. Dismissal drops the
 * placement and starts a silent reload, and a request failure clears all state. The placement,
 * waiting flag and dialog are changed only while holding this instance's monitor.
 */
package ata.squid.core.models.offer_reward;

import android.app.Activity;
import android.util.Log;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyStore {
    private static final String OFFER_WALL_PLACEMENT = "tapjoy_android_offerwall";
    private static final String TAG = "TapjoyStore";
    /**
     * Created by the first getInstance call; later calls reuse it and can only change the user ID.
     */
    private static TapjoyStore instance;
    private TJPlacement placement = null;
    private final TapjoyPlacementListener placementListener;
    private Integer currentUserId;
    private SkinnedProgressDialog progressDialog;
    /**
     * True only while a caller that asked to see the wall is waiting behind progressDialog.
     */
    private boolean waitingForPlacement = false;

    public static TapjoyStore getInstance(int userId, Activity activity) {
        if (instance == null) {
            instance = new TapjoyStore(userId, activity);
        }
        else {
            // Reuse keeps the first SDK connection. A different user only updates the Tapjoy user
            // ID, and an unchanged user does nothing.
            if (instance.currentUserId != null && instance.currentUserId != userId) {
                instance.currentUserId = userId;
                Tapjoy.setUserID(Integer.toString(userId));
            }
        }

        return instance;
    }

    private TapjoyStore(int userId, Activity activity) {
        Log.d(TAG, "Init");
        currentUserId = userId;
        Hashtable<String, String> connectFlags = new Hashtable<>();
        if (SquidApplication.sharedApplication.gdprManager.isEuropean()) {
            Tapjoy.subjectToGDPR(true);
        }
        // Any realm other than "prod", null included, turns on SDK debug mode and connect logging.
        if (!"prod".equals(SquidApplication.sharedApplication.realm)) {
            Tapjoy.setDebugEnabled(true);
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
        }
        connectFlags.put("TJC_OPTION_USER_ID", Integer.toString(userId));
        Tapjoy.connect(activity.getApplicationContext(),
                ActivityUtils.tr(R.string.tapjoy_sdk_key).toString(),
                connectFlags,
                new TapjoyConnectListener());
        // The listener is shared by every placement this store requests, so callbacks always reach
        // this instance.
        placementListener = new TapjoyPlacementListener(this);
    }

    private void contentClosed() {
        synchronized(this) {
            placement = null;
            // Passing no activity reloads in the background without a dialog, so the next show can
            // find content ready.
            loadOfferWall(null);
        }
    }

    private void contentReady(TJPlacement placement) {
        synchronized(this) {
            // When nobody is waiting, as after a preload or a background reload, the ready content
            // stays in placement for a later showOrLoadOfferWall.
            if (waitingForPlacement) {
                waitingForPlacement = false;
                ActivityUtils.hideProgressDialog(progressDialog);
                progressDialog = null;
                placement.showContent();
            }
        }
    }

    public void clearOfferWall() {
        synchronized(this) {
            if (placement != null)
                placement = null;
            // Dropping the flag stops a late onContentReady from opening the wall after the
            // request was abandoned.
            waitingForPlacement = false;
            if (progressDialog != null) {
                ActivityUtils.hideProgressDialog(progressDialog);
                progressDialog = null;
            }
        }
    }

    public void loadOfferWall() {
        synchronized (this) {
            loadOfferWall(null);
        }
    }

    public void showOrLoadOfferWall(BaseActivity activity) {
        synchronized (this) {
            // A placement can exist while its request is still pending, so readiness is checked
            // before showing.
            if (placement != null && placement.isContentReady()) {
                placement.showContent();
            } else {
                loadOfferWall(activity);
            }
        }
    }

    /**
     * Callers must hold this instance's monitor; every call site does.
     */
    private void loadOfferWall(BaseActivity activity) {

        if (!SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog()) {
            // A non-null activity means a user asked to see the wall, so a dialog is shown until
            // content arrives.
            if (activity != null) {
                waitingForPlacement = true;
                progressDialog = ActivityUtils.showProgressDialog(activity, "Loading...");
            }
            else {
                waitingForPlacement = false;
            }

            // An existing placement is not requested again. A show during a pending request only
            // sets the flag and waits for that request's onContentReady.
            if (placement == null) {
                placement = Tapjoy.getPlacement(OFFER_WALL_PLACEMENT, placementListener);

                Log.d(TAG, "Requesting content");
                placement.requestContent();
            }
        }
    }

    public static class TapjoyConnectListener implements TJConnectListener {
        public void onConnectSuccess() {
            Log.d(TAG, "Connect success");
        }

        public void onConnectFailure() {
            Log.e(TAG, "Connect failed");
        }
    }

    public static class TapjoyPlacementListener implements TJPlacementListener {
        final TapjoyStore store;

        public TapjoyPlacementListener(TapjoyStore store) {
            this.store = store;
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            Log.d(TAG, "Request success!");
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            Log.e(TAG, "Request failure! " + error.message);
            // Clearing the placement lets the next load or show start a fresh request instead of
            // waiting on the failed one.
            store.clearOfferWall();
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            Log.d(TAG, "Content ready!");
            store.contentReady(placement);
        }

        @Override
        public void onContentShow(TJPlacement placement) {

        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            Log.d(TAG, "Content dismissed");
            // After dismissal the old placement is discarded and a new one is requested at once.
            store.contentClosed();
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

        }

        @Override
        public void onClick(TJPlacement placement) {

        }
    }
}

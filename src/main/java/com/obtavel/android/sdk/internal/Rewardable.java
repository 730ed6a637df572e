/*
 * Keeps one rewarded ad object per ad unit id in a static map, so repeated lookups return the same
 * instance. Each object has two slots. The active slot is the request handler, view controller,
 * response and adReady. The prefetch slot holds the same kind of state, filled by prefetchAd while
 * prefetching is on. loadAd moves a loaded prefetch slot into the active one; otherwise it starts
 * its own request. The view controller reports back through the listener methods, which tell the
 * slots apart by comparing the reporting controller with the prefetch controller. Showing tracks
 * an impression and starts a new prefetch, and dismissing empties the active slot; most state
 * changes run under synchronized (this).
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Rewardable extends ObtaVelRewardable implements MRAIDInterstitialListener {

    /**
     * Holds the per-ad-unit cache; the map is created when this nested class is first loaded, and
     * nothing in this class removes entries.
     */
    final static class Singleton {
        private final static Map<String, Rewardable> rewardableMap;

        static {
            rewardableMap = new HashMap<String, Rewardable>();
        }
    }

    /**
     * Returns the cached object for adUnitId, or creates and stores one; the context and
     * parameters are used only on creation, so a later call with other parameters gets the
     * existing object with its old parameters.
     */
    public static Rewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters)
    {
        Rewardable rewardable = Singleton.rewardableMap.get(adUnitId);

        if (rewardable == null) {

            rewardable = new Rewardable(context, adUnitId, parameters);
            Singleton.rewardableMap.put(adUnitId, rewardable);

        }
        return rewardable;
    }

    /**
     * True once getRewardable has stored an object under this id.
     */
    public static boolean exists(String adUnitId)
    {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

    private final Context context;
    private String adUnitId;
    private ObtaVelRewardableListener listener;
    private Map<String, String> parameters;
    /**
     * Set when the active controller reports loaded or when a loaded prefetch is promoted by
     * loadAd; cleared by onDismiss and onFailed, and showAd shows nothing while false.
     */
    private boolean adReady;
    private boolean prefetch;
    /**
     * Set only when the prefetch controller reports loaded; loadAd promotes the prefetch slot only
     * when this is true.
     */
    private boolean prefetchReady;
    private DefaultRequestHandler requestHandler;
    private MRAIDInterstitialViewController mraidInterstitialViewController;
    private AdResponse adResponse;
    private DefaultRequestHandler prefetchRequestHandler;
    private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;
    private AdResponse prefetchAdResponse;

    /**
     * The parameters are assigned before prefetchAd runs, because prefetchAd builds its query from
     * them.
     */
    public Rewardable(final Context context, String adUnitId, final Map<String, String> parameters)
    {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.prefetch = ObtaVelSettings.getPrefetch();
        this.parameters = parameters;

        if ( this.prefetch ) {

           prefetchAd();

        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setListener(ObtaVelRewardableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady()
    {
        return adReady;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Below KitKat only the flag is stored, since prefetchAd does nothing there. Turning prefetch
     * on calls prefetchAd, which returns early if a prefetch handler already exists. Turning it
     * off empties the prefetch slot. The listener is detached before destroy so the discarded
     * controller does not report back to this object.
     */
    public void setPrefetch(boolean prefetch) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            this.prefetch = prefetch;
            return;
        }

        synchronized (this) {

            if (prefetch) {

                this.prefetch = true;
                prefetchAd();

            }
            else if (this.prefetch)
            {
                if (prefetchMRAIDInterstitialViewController != null) {
                    prefetchMRAIDInterstitialViewController.setListener(null);
                    prefetchMRAIDInterstitialViewController.destroy();
                    prefetchMRAIDInterstitialViewController = null;
                }
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;

                this.prefetch = false;
            }
        }
    }

    /**
     * Builds the query from the stored parameters as key=value pairs joined by &, each key and
     * value Uri-encoded, and then encodes the whole string again. For example, {a=1, b=x y}
     * becomes a=1&b=x%20y and is then passed on as a%3D1%26b%3Dx%2520y.
     */
    public void prefetchAd()
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            return;

        synchronized (this) {

            // A non-null prefetch handler means a prefetch is pending or loaded, so at most one
            // prefetch runs at a time.
            if ( prefetch && prefetchRequestHandler == null)
            {
                final Rewardable rewardable = this;
                StringBuilder qBuilder = new StringBuilder();
                if (parameters != null)
                {
                    for (String key : parameters.keySet())
                    {
                        qBuilder.append(String.format("%s%s=%s", qBuilder.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key)) ));
                    }
                }

                // The controller is captured in a local so the callbacks can check that it is
                // still the current prefetch controller.
                final MRAIDInterstitialViewController prefetchController = new MRAIDInterstitialViewController(context, this);
                prefetchMRAIDInterstitialViewController = prefetchController;
                prefetchRequestHandler = new DefaultRequestHandler(
                        new AdRequestUrlBuilder(
                                context,
                                adUnitId,
                                Uri.encode(qBuilder.toString()))
                        ,
                        new AdResponseHandler() {
                            @Override
                            public void processResponse(AdResponse response) {
                                Log.d("obtavel", String.format("prefetched ad %s", response.getURL()));
                                // Drops a late response whose slot was cleared or replaced by
                                // setPrefetch, onFailed or loadAd.
                                if (prefetchController != rewardable.prefetchMRAIDInterstitialViewController)
                                    return;
                                prefetchAdResponse = response;
                                Uri baseUri = Uri.parse(response.getURL());
                                // The base URL keeps only the scheme and host of the response URL,
                                // dropping path and query.
                                prefetchMRAIDInterstitialViewController.loadHTML(response.getResponse(), String.format("%s://%s", baseUri.getScheme(), baseUri.getHost()));
                            }

                            @Override
                            public void processError(AdResponse error) {
                                Log.d("obtavel", String.format("failed to prefetch ad %s", error.getURL()));
                                if (prefetchController != rewardable.prefetchMRAIDInterstitialViewController)
                                    return;
                                // onFailed with the prefetch controller clears the prefetch slot
                                // without telling the listener.
                                onFailed(rewardable.prefetchMRAIDInterstitialViewController);
                            }
                        });

                // Clears any earlier prefetched response before the new request starts.
                prefetchAdResponse = null;

                prefetchRequestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(Map<String, String> parameters)
    {
        // Below KitKat failure is reported at once; onFailed(null) in that branch only notifies
        // the listener.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            onFailed(null);
            return;
        }

        synchronized (this) {

            // A loaded prefetch is moved into the active slot and the prefetch slot is emptied.
            // The listener is told right away, because the ad has already finished loading.
            if (prefetch && prefetchReady && !adReady) {
                //Prefetched interstitial
                mraidInterstitialViewController = prefetchMRAIDInterstitialViewController;
                requestHandler = prefetchRequestHandler;
                adResponse = prefetchAdResponse;
                adReady = prefetchReady;

                prefetchMRAIDInterstitialViewController = null;
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;

                if (listener != null) {
                    listener.onRewardableLoaded(Rewardable.this);
                }
            } else if (requestHandler == null) {

                StringBuilder qBuilder = new StringBuilder();
                // The query uses the stored parameters, while the method argument goes separately
                // through setExtraParams; loadAd() passes null.
                if (this.parameters != null) {
                    for (String key : this.parameters.keySet()) {
                        qBuilder.append(String.format("%s%s=%s", qBuilder.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(this.parameters.get(key))));
                    }
                }

                AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(
                        context,
                        adUnitId,
                        Uri.encode(qBuilder.toString()));

                urlBuilder.setExtraParams(parameters);

                mraidInterstitialViewController = new MRAIDInterstitialViewController(context, this);
                final Rewardable rewardable = this;
                requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
                    @Override
                    public void processResponse(AdResponse response) {
                        Log.d("obtavel", String.format("requested ad %s", response.getURL()));
                        adResponse = response;
                        Uri baseUri = Uri.parse(response.getURL());
                        mraidInterstitialViewController.loadHTML(response.getResponse(), String.format("%s://%s", baseUri.getScheme(), baseUri.getHost()));
                    }

                    @Override
                    public void processError(AdResponse error) {
                        Log.d("obtavel", String.format("failed to request ad %s", error.getURL()));
                        // onFailed with the active controller destroys it, clears the active slot
                        // and notifies the listener, so a later loadAd can request again.
                        onFailed(rewardable.mraidInterstitialViewController);
                    }
                });

                adResponse = null;
                // The response field is cleared before the request so onShown cannot use a stale
                // response.
                requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public void showAd()
    {
        synchronized (this) {
            // Showing does not clear adReady; it stays true until onDismiss or onFailed.
            if (adReady)
                mraidInterstitialViewController.show();
        }
    }

    public MRAIDInterstitialViewController getMRAIDViewController()
    {
        return mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MRAIDInterstitialViewController interstitial) {
        synchronized (this) {
            // Identity decides the slot. A prefetch load only sets prefetchReady and stays silent;
            // the listener hears of it when loadAd promotes it.
            if ( interstitial == prefetchMRAIDInterstitialViewController) {
                prefetchReady = true;
            }
            else {

                adReady = true;

                if (listener != null)
                    listener.onRewardableLoaded(Rewardable.this);
            }
        }
    }

    @Override
    public void onFailed(MRAIDInterstitialViewController interstitial) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            if (listener != null)
                listener.onRewardableFailed(Rewardable.this);

            return;
        }

        synchronized (this) {

            // The prefetch slot is torn down quietly, while an active-slot failure also reaches
            // the listener.
            if ( interstitial == prefetchMRAIDInterstitialViewController) {

                if (prefetchMRAIDInterstitialViewController != null) {
                    prefetchMRAIDInterstitialViewController.destroy();
                    prefetchMRAIDInterstitialViewController = null;
                }

                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
            }
            else
            {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.destroy();
                    mraidInterstitialViewController = null;
                }

                requestHandler = null;
                adResponse = null;
                adReady = false;

                if (listener != null)
                    listener.onRewardableFailed(Rewardable.this);
            }
        }
    }

    @Override
    public void onShow(MRAIDInterstitialViewController interstitial) {
        if (listener != null)
            listener.onRewardableShow(Rewardable.this);
    }

    @Override
    public void onShown(MRAIDInterstitialViewController interstitial) {
        // Uses the active slot's response, so this expects adResponse to be set by a completed
        // request or a promotion. The tracking result is only logged.
        final String impressionUrl = adResponse.getImpressionTrackingUrl();
        TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
            @Override
            public void processTrackerResponse(String response) {
                Log.d("obtavel", String.format("logged impression %s", impressionUrl));
            }

            @Override
            public void processTrackerError(Throwable error) {
                Log.d("obtavel", String.format("failed to log impression %s", impressionUrl));
            }
        });

        // The prefetch slot was emptied when this ad was promoted, so a new prefetch starts here;
        // prefetchAd skips it if one already exists.
        if (prefetch)
        {
            prefetchAd();
        }

        if ( listener != null )
            listener.onRewardableShown(this);
    }

    @Override
    public void onDismiss(MRAIDInterstitialViewController interstitial) {
        // Clears the active slot so the next loadAd promotes a prefetched ad or sends a new
        // request. The listener is told before the controller is destroyed.
        synchronized (this) {
            adReady = false;

            if (listener != null)
                listener.onRewardableDismiss(Rewardable.this);

            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MRAIDInterstitialViewController interstitial) {
        if ( listener != null )
            listener.onRewardableDismissed(this);
    }

    @Override
    public void onBridge(MRAIDInterstitialViewController interstitial, String command, Map<String, String> params)
    {
         // MNHideClose and MNUnhideClose toggle the close button. MNReward passes the type and
         // amount strings from params into an ObtaVelReward. Other commands are ignored.
         if ( command.equals("MNHideClose"))
         {
             interstitial.hideCloseButton();
         }
         else if ( command.equals("MNUnhideClose"))
         {
            interstitial.showCloseButton();
         }
        else if ( command.equals("MNReward"))
         {
             if ( listener != null )
                 listener.onRewardableRewardUser(this, new ObtaVelReward(
                         params.get("type"),
                         params.get("amount")
                 ));
         }
    }
}

/*
 * Interstitial ad controller, one per ad unit id, that fetches ad HTML, loads it into an MRAID
 * view controller and reports progress to a listener. It keeps two slots: the current ad
 * (controller, request handler, response, adReady) and a prefetch slot (the same fields plus
 * prefetchReady). loadAd promotes a ready prefetch into the current slot or else starts a fresh
 * request, and onShown starts the next prefetch. Controller callbacks tell the slots apart by
 * comparing the calling controller with the prefetch controller. Below KitKat no request is ever
 * made, and loadAd reports failure at once.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtavel.android.sdk.ObtaVelInterstitial;
import com.obtavel.android.sdk.ObtaVelInterstitialListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Interstitial extends ObtaVelInterstitial implements
		MRAIDInterstitialListener {
	/**
	 * Registry behind getInterstitial and exists, keyed by ad unit id. It is a plain HashMap with
	 * no locking.
	 */
	static final class Singleton {
		private static final Map<String, Interstitial> interstitialMap = new HashMap<String, Interstitial>();
	};
	private final Context context;
	private String adUnitId;
	private Map<String, String> parameters;
	private boolean prefetch;
	private MRAIDInterstitialViewController mraidInterstitialViewController;
	private DefaultRequestHandler requestHandler;
	private AdResponse adResponse;
	private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;
	private DefaultRequestHandler prefetchRequestHandler;
	private AdResponse prefetchAdResponse;
	private ObtaVelInterstitialListener listener;
	private boolean prefetchReady;
	private boolean adReady;

	/**
	 * When an instance already exists for the id, it is returned unchanged, and the context and
	 * parameters passed here are ignored.
	 */
	public static Interstitial getInterstitial(Context context,
			String adUnitId, Map<String, String> parameters) {
		Interstitial interstitial = Singleton.interstitialMap.get(adUnitId);

		if (interstitial == null) {
			interstitial = new Interstitial(context, adUnitId, parameters);
			Singleton.interstitialMap.put(adUnitId, interstitial);
		}

		return interstitial;
	}

	public static boolean exists(String adUnitId) {
		return Singleton.interstitialMap.containsKey(adUnitId);
	}

	public Interstitial(Context context, String adUnitId,
			Map<String, String> parameters) {
		this.context = context.getApplicationContext();
		this.adUnitId = adUnitId;
		// The prefetch flag is copied once from the settings. When it is on, a request starts
		// inside the constructor, before any listener can be set.
		this.prefetch = ObtaVelSettings.getPrefetch();
		this.parameters = parameters;

		if (prefetch) {
			prefetchAd();
		}
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setListener(ObtaVelInterstitialListener listener) {
		this.listener = listener;
	}

	public boolean isAdReady() {
		return adReady;
	}
	
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	public void setParameters(Map<String, String> value) {
		parameters = value;
	}

	/**
	 * Below KitKat only the flag changes. Turning it off empties the prefetch slot. A prefetch
	 * request still in flight then finds its captured controller no longer equal to the field, now
	 * null, and its callbacks return without effect.
	 */
	public void setPrefetch(boolean value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			prefetch = value;
		}
		else {
			synchronized (this) {
				if (value) {
					prefetch = true;
					prefetchAd();
				}
				else {
			        if (prefetchMRAIDInterstitialViewController != null) {
			        	prefetchMRAIDInterstitialViewController
			                    .setListener(null);
			        	prefetchMRAIDInterstitialViewController.destroy();
			        	prefetchMRAIDInterstitialViewController = null;
			        }

			        prefetchRequestHandler = null;
			        prefetchAdResponse = null;
			        prefetchReady = false;

					prefetch = false;
				}
			}
		}
	}

	public void prefetchAd() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			synchronized (this) {
				// A pending or ready prefetch keeps prefetchRequestHandler non-null, so repeated
				// calls do nothing until loadAd, onFailed or setPrefetch(false) clears the slot.
				if (prefetch && prefetchRequestHandler == null) {
					StringBuilder qBuilder = new StringBuilder();

					if (parameters != null) {
						for (String key : parameters.keySet()) {
							// Builds key=value pairs joined by "&", each part encoded. The whole
							// string is then encoded again as the keywords, so {"a":"1","b":"2"}
							// becomes "a=1&b=2" and is passed as "a%3D1%26b%3D2".
							qBuilder.append(String.format("%s%s=%s", qBuilder.length() > 0 ? "&" : "",
									Uri.encode(key), Uri.encode(parameters.get(key))));
						}
					}

					prefetchMRAIDInterstitialViewController = new MRAIDInterstitialViewController(
							context, this);
					// The callbacks compare this captured controller with the field, so they
					// ignore results from a prefetch that has since been replaced or discarded.
					final MRAIDInterstitialViewController prefetchController = prefetchMRAIDInterstitialViewController;
					final Interstitial owner = this;
					prefetchRequestHandler = new DefaultRequestHandler(
							new AdRequestUrlBuilder(context, adUnitId,
									Uri.encode(qBuilder.toString())),
									new AdResponseHandler() {
								@Override
								public final void processResponse(
										AdResponse adResponse) {
									Log.d("obtavel", String.format(
											"prefetched ad %s",
											adResponse.getURL()));

									if (prefetchController != owner.prefetchMRAIDInterstitialViewController) {
										return;
									}

									owner.prefetchAdResponse = adResponse;

									Uri uri = Uri.parse(adResponse
											.getURL());

									// The base URL is the scheme and host of the request URL, so
									// relative links in the ad HTML resolve against the ad server.
									owner.prefetchMRAIDInterstitialViewController
									.loadHTML(
											adResponse.getResponse(),
											String.format(
													"%s://%s",
													uri.getScheme(),
													uri.getHost()));
								}

								@Override
								public final void processError(
										AdResponse adResponse) {
									Log.d("obtavel",
											String.format(
													"failed to prefetch ad %s",
													adResponse.getURL()));

									if (prefetchController != owner.prefetchMRAIDInterstitialViewController) {
										return;
									}

									// Routes through onFailed with the prefetch controller, which
									// clears the slot without telling the listener.
									owner.onFailed(owner.prefetchMRAIDInterstitialViewController);
								}
							});

					prefetchAdResponse = null;
					prefetchRequestHandler
					.execute(new RequestData[] { RequestData.getInstance(context) });
				}
			}
		}
    }

	@Override
	public void loadAd() {
		loadAd(null);
    }

	@Override
    public void loadAd(Map<String, String> extraParams) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			onFailed(null);
		}
		else {
			synchronized (this) {
				// A ready prefetch is promoted only when no ad is already ready. The whole
				// prefetch slot moves into the current slot, the prefetch slot is cleared, and the
				// listener is notified within this call.
				if (prefetch && prefetchReady && !adReady) {
					mraidInterstitialViewController = prefetchMRAIDInterstitialViewController;
					requestHandler = prefetchRequestHandler;
					adResponse = prefetchAdResponse;
					adReady = prefetchReady;
	
					prefetchMRAIDInterstitialViewController = null;
					prefetchRequestHandler = null;
					prefetchAdResponse = null;
					prefetchReady = false;
	
					if (listener != null) {
						listener.onInterstitialLoaded(this);
					}
				}
				else if (requestHandler == null) {
					// Reached when no ready prefetch can be used. A non-null requestHandler means
					// a request is pending or an ad is loaded, and then the call does nothing.
					StringBuilder qBuilder = new StringBuilder();
	
					if (parameters != null) {
						for (String key : parameters.keySet()) {
							qBuilder.append(String.format("%s%s=%s", qBuilder.length() > 0 ? "&" : "",
									Uri.encode(key), Uri.encode(parameters.get(key))));
						}
					}

					AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, adUnitId,
							Uri.encode(qBuilder.toString()));
					// Extra parameters apply only to this on-demand request; prefetch requests
					// never carry them.
					urlBuilder.setExtraParams(extraParams);

					mraidInterstitialViewController = new MRAIDInterstitialViewController(
							context, this);
					final Interstitial owner = this;
					requestHandler = new DefaultRequestHandler(urlBuilder,
							new AdResponseHandler() {
								@Override
								public final void processResponse(
										AdResponse adResponse) {
									Log.d("obtavel", String.format(
											"requested ad %s",
											adResponse.getURL()));

									owner.adResponse = adResponse;

									Uri uri = Uri.parse(adResponse
											.getURL());

									owner.mraidInterstitialViewController
									.loadHTML(
											adResponse.getResponse(),
											String.format(
													"%s://%s",
													uri.getScheme(),
													uri.getHost()));
								}

								@Override
								public final void processError(
										AdResponse adResponse) {
									Log.d("obtavel",
											String.format(
													"failed to request ad %s",
													adResponse.getURL()));

									owner.onFailed(owner.mraidInterstitialViewController);
								}
							});

					adResponse = null;
					requestHandler
					.execute(new RequestData[] { RequestData.getInstance(context) });
				}
			}
		}
    }

	@Override
	public void showAd() {
		synchronized (this) {
			// Does nothing until the current controller has reported onLoaded or a prefetch has
			// been promoted.
			if (adReady) {
				mraidInterstitialViewController.show();
			}
		}
    }

	public MRAIDInterstitialViewController getMRAIDViewController() {
		return mraidInterstitialViewController;
	}

	@Override
	public void onLoaded(MRAIDInterstitialViewController interstitial) {
		synchronized (this) {
			if (interstitial == prefetchMRAIDInterstitialViewController) {
				prefetchReady = true;
			}
			else {
				adReady = true;

				if (listener != null) {
					listener.onInterstitialLoaded(this);
				}
			}
		}
	}

	@Override
	public void onFailed(MRAIDInterstitialViewController interstitial) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (listener != null) {
				listener.onInterstitialFailed(this);
			}
		}
		else {
			synchronized (this) {
				// A prefetch failure clears that slot silently, so a later prefetchAd can retry. A
				// failure of the current ad clears the current slot and notifies the listener.
				if (interstitial == prefetchMRAIDInterstitialViewController) {
					if (prefetchMRAIDInterstitialViewController != null) {
						prefetchMRAIDInterstitialViewController.destroy();
						prefetchMRAIDInterstitialViewController = null;
					}
					
					prefetchRequestHandler = null;
					prefetchAdResponse = null;
					prefetchReady = false;
				}
				else {
					if (mraidInterstitialViewController != null) {
						mraidInterstitialViewController.destroy();
						mraidInterstitialViewController = null;
					}
					
					requestHandler = null;
					adResponse = null;
					adReady = false;
					
					if (listener != null) {
						listener.onInterstitialFailed(this);
					}
				}
			}
		}
	}

	@Override
	public void onShow(MRAIDInterstitialViewController interstitial) {
		if (listener != null) {
			listener.onInterstitialShow(this);
		}
	}

	@Override
	public void onShown(MRAIDInterstitialViewController interstitial) {
		// Fires the impression tracker from the current response with the device user agent.
		// Success or failure is only logged.
		final String impressionUrl = adResponse.getImpressionTrackingUrl();

		TrackerRequestHandler.track(impressionUrl, RequestData
				.getInstance(context).getUserAgent(),
				new TrackerResponseHandler() {
					@Override
					public final void processTrackerResponse(String response) {
						Log.d("obtavel", String.format(
								"logged impression %s", impressionUrl));
					}

					@Override
					public final void processTrackerError(Throwable responseError) {
						Log.d("obtavel", String.format(
								"failed to log impression %s",
								impressionUrl));
					}
				});

		// Starts the next prefetch as soon as the current ad is shown.
		if (prefetch) {
			prefetchAd();
		}

		if (listener != null) {
			listener.onInterstitialShown(this);
		}
	}

	@Override
	public void onDismiss(MRAIDInterstitialViewController interstitial) {
		synchronized (this) {
			// Clearing the current slot lets the next loadAd promote a prefetch or request again.
			adReady = false;
	
			if (listener != null) {
				listener.onInterstitialDismiss(this);
			}
			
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
		if (listener != null) {
			listener.onInterstitialDismissed(this);
		}
	}

	@Override
	public void onBridge(MRAIDInterstitialViewController interstitial,
			String command, Map<String, String> arguments) {
		// Only these two bridge commands act, toggling the close button; any other command is
		// ignored.
		if (command.equals("MNHideClose")) {
			interstitial.hideCloseButton();
		}
		else if (command.equals("MNUnhideClose")) {
			interstitial.showCloseButton();
		}
	}
}

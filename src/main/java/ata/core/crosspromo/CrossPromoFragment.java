/*
 * Shows a list of cross promotions both as an auto-advancing banner pager and as a recycler list.
 * One loader fetches the promo list; on success, both adapters are built over the same data and
 * share an image cache whose id survives recreation through saved state. A tap on either view
 * starts a second loader that fetches a game link, marks that promo as loading, and on success
 * opens the link with ACTION_VIEW. A Handler advances the pager every five seconds; it exists only
 * while the fragment is resumed and the list has loaded.
 */
package ata.core.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.ATAApplication;
import ata.core.R;
import ata.core.loaders.LoadingResult;
import ata.core.loaders.ModelListLoader;
import ata.core.loaders.ModelLoader;
import ata.core.util.ImageLoadingUtils;
import ata.core.view.ViewPagerIndicator;

import com.google.common.collect.ImmutableList;
import com.safedk.android.utils.Logger;

import java.util.List;

public class CrossPromoFragment extends Fragment implements CrossPromoClickListener {

    private static final String TAG = CrossPromoFragment.class.getSimpleName();

    /**
     * Saved-state keys: onSaveInstanceState writes both, and onCreate and onActivityCreated read
     * them back.
     */
    private static final String EXTRA_LOADING_PROMO_ID = "ata.core.crosspromo.LOADING_PROMO_ID";
    private static final String EXTRA_CACHE_ID = "ata.core.crosspromo.CACHE_ID";

    private static final long CHANGING_PAGE_DELAY = 5000L;  // ms

    /**
     * Loader ids. The link loader is destroyed after each result, so the next tap creates a fresh
     * one with its own arguments.
     */
    private static final int PROMO_LIST_LOADER_ID = 0;
    private static final int GAME_LINK_LOADER_ID = 1;

    private static final int NONE = -1;

    /**
     * Id of the promo whose link is being fetched, or NONE. It is saved so the list can show the
     * loading row again after recreation.
     */
    private int loadingPromoId = NONE;
    private long cacheId;
    private View loadingIndicator;
    private View content;
    private ViewPagerIndicator pageIndicator;
    private ViewPager pager;
    private RecyclerView listView;
    private PagerAdapter pagerAdapter;
    private CrossPromoListAdapter listAdapter;
    /**
     * Non-null only while auto-advance is running; null tells the page listener and onResume that
     * it is stopped.
     */
    private Handler handler;
    private Runnable moveToNextPage = new Runnable() {
        @Override
        public void run() {
            if (pagerAdapter.getCount() > 1) {
                // With 3 pages and page 2 showing, (2 + 1) % 3 = 0 goes back to the first page.
                // The next tick is posted by the page listener reacting to this change, so with 0
                // or 1 page the cycle simply ends.
                int nextPos = (pager.getCurrentItem() + 1) % pagerAdapter.getCount();
                pager.setCurrentItem(nextPos);
            }
        }
    };

    private void closeSelf() {
        Log.d(TAG, "closeSelf");
        // Closes by sending a back press through the activity's dispatcher rather than removing
        // the fragment directly.
        getActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    public static CrossPromoFragment instance() {
        return new CrossPromoFragment();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();

        Bundle args = new Bundle();
        // The same channel value is sent with the link request in onGamePromoClick.
        args.putInt("channel_id", 16);
        // After recreation, initLoader reconnects to an existing loader and redelivers its last
        // result instead of fetching again.
        loaderManager.initLoader(PROMO_LIST_LOADER_ID, args, promoListLoadingCallback);

        if (savedInstanceState != null) {
            loadingPromoId = savedInstanceState.getInt(EXTRA_LOADING_PROMO_ID);
            // Null args are enough here: because a loader with this id still exists, initLoader
            // reuses it and never calls onCreateLoader, which reads those args. Otherwise the
            // saved id is dropped.
            if (loadingPromoId != NONE && loaderManager.getLoader(GAME_LINK_LOADER_ID) != null) {
                loaderManager.initLoader(GAME_LINK_LOADER_ID, null, gameLinkLoadingCallback);
            } else {
                loadingPromoId = NONE;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A new cache is created only on first creation, with a size argument of 1024 * 1024 *
            // 10 = 10,485,760.
            cacheId = ImageLoadingUtils.createCache(1024 * 1024 * 10);
        } else {
            // Reusing the saved id keeps the same cache across a configuration change, which
            // matches the release rule in onDetach.
            cacheId = savedInstanceState.getLong(EXTRA_CACHE_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cross_promo, container, false);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });
        loadingIndicator = view.findViewById(R.id.loading_indicator);

        content = view.findViewById(R.id.content);
        pager = (ViewPager) content.findViewById(R.id.banners_pager);
        pageIndicator = (ViewPagerIndicator) content.findViewById(R.id.page_indicator);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any movement, including the programmatic setCurrentItem, restarts the
                // five-second countdown, so a user swipe postpones auto-advance. This fires
                // repeatedly during a scroll, and each call pushes the deadline back.
                if (handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with the pager.
                pageIndicator.setActivePage(position);
                if (handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        listView = (RecyclerView) content.findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public void layoutDecorated(View child, int left, int top, int right, int bottom) {
                // If this is the last item and it ends above the bottom edge of the recycler view,
                // move it down so it sits at the bottom edge. Otherwise, just use default behavior.
                if (getPosition(child) == getItemCount() - 1 && bottom < getHeight()) {
                    // For example, with a recycler height of 800 and the last item at top 500 and
                    // bottom 600, the height is 100, so the item moves to top 700 and bottom 800.
                    int height = bottom - top;
                    top = getHeight() - height;
                    bottom = top + height;
                }
                super.layoutDecorated(child, left, top, right, bottom);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The cache is released on real removal or when the host finishes, not on configuration
        // change, since the id is restored afterwards.
        if (isRemoving() || getActivity().isFinishing()) {
            ImageLoadingUtils.removeCache(cacheId);
        }
    }

    @Override
    public void onGamePromoClick(CrossPromo promo, @PromoViewId int viewId) {
        Bundle args = new Bundle();
        args.putInt("cross_promo_id", promo.id);
        args.putInt("channel_id", 16);
        args.putInt("clicked_view", viewId);

        // If a link request is still running, initLoader reuses that loader and ignores these
        // args, so further taps have no effect until it finishes and is destroyed.
        getLoaderManager().initLoader(GAME_LINK_LOADER_ID, args, gameLinkLoadingCallback);
    }

    @Override
    public void onPause() {

        if (handler != null) {
            // Stopping here and nulling handler means no page change happens while the fragment is
            // paused.
            handler.removeCallbacks(moveToNextPage);
            handler = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only if the list has already loaded, and the null check keeps a repeated resume
        // from posting twice.
        if (pagerAdapter != null && handler == null) {
            handler = new Handler();
            handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_CACHE_ID, cacheId);
        outState.putInt(EXTRA_LOADING_PROMO_ID, loadingPromoId);
    }

    private LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>> promoListLoadingCallback
            = new LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>>() {

        @Override
        public Loader<LoadingResult<ImmutableList<CrossPromo>>> onCreateLoader(int id, Bundle args) {
            return new ModelListLoader<>(getActivity(),
                    ATAApplication.sharedApplication.remoteClient, "game/cross_promo/get_cross_promos",
                    args, CrossPromo.class);
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader, LoadingResult<ImmutableList<CrossPromo>> result) {
            // Hidden on both success and failure.
            loadingIndicator.setVisibility(View.GONE);
            if (result.isSuccessful) {
                content.setVisibility(View.VISIBLE);

                List<CrossPromo> data = result.data;
                // Images come through the media client, while the list itself was fetched with the
                // remote client.
                pagerAdapter = new BannersPagerAdapter(data, ATAApplication.sharedApplication.mediaRemoteClient, cacheId, CrossPromoFragment.this);
                pager.setAdapter(pagerAdapter);
                pageIndicator.setPageCount(data.size());

                // Starts auto-advance once the list arrives.
                handler = new Handler();
                handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);

                listAdapter = new CrossPromoListAdapter(data, ATAApplication.sharedApplication.mediaRemoteClient,
                        cacheId, CrossPromoFragment.this);
                listView.setAdapter(listAdapter);
                // The list adapter is new, so a loading marker restored from saved state has to be
                // applied again.
                if (loadingPromoId != NONE) {
                    listAdapter.setLoadingPosition(loadingPromoId);
                }
            } else {
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<LoadingResult<GameLink>> gameLinkLoadingCallback = new LoaderManager.LoaderCallbacks<LoadingResult<GameLink>>() {
        @Override
        public Loader<LoadingResult<GameLink>> onCreateLoader(int id, Bundle args) {
            // This runs only for a new loader, which comes from onGamePromoClick with non-null
            // args. It marks the tapped promo as loading before the request starts.
            loadingPromoId = args.getInt("cross_promo_id");
            listAdapter.setLoadingPosition(loadingPromoId);
            return new ModelLoader<>(getActivity(),
                    ATAApplication.sharedApplication.sessionClient, "game/cross_promo/on_click",
                    args, GameLink.class);
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<GameLink>> loader, LoadingResult<GameLink> result) {
            if (result.isSuccessful) {
                Uri gpageUri = Uri.parse(result.data.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, gpageUri);
                // Needed because the activity is started from the application context, which is
                // not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Context appContext = getActivity().getApplicationContext();
                // When no app can handle the link, nothing opens and no message is shown.
                if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                    startActivityLogged(appContext, intent);
                }

            } else {
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
            }

            // Cleanup runs on success and failure alike, and destroying the loader lets the next
            // tap start a new request.
            loadingPromoId = NONE;
            listAdapter.stopLoading();
            getLoaderManager().destroyLoader(loader.getId());
        }

        public static void startActivityLogged(Context context, Intent intent) {
            // Logs a fixed marker line, then starts the intent; a null intent is ignored.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            context.startActivity(intent);
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<GameLink>> loader) {

        }
    };
}

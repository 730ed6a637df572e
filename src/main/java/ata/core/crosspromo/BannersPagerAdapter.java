/*
 * Supplies one banner page per CrossPromo to a ViewPager. Each page is inflated, tagged with its
 * promo and given an asynchronous image load through the shared cache, and it becomes clickable
 * only once that load reports done. Clicks are forwarded to the listener with BANNER_VIEW as the
 * source.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;

import java.lang.ref.WeakReference;
import java.util.List;

class BannersPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final List<CrossPromo> promos;
    private final Client remoteClient;
    /**
     * Identifies the image cache shared with the owner and is passed unchanged to every image
     * load.
     */
    private final long cacheId;
    private final CrossPromoClickListener listener;

    public BannersPagerAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId,
                               CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CrossPromo promo = promos.get(position);
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_banner, container, false);

        ImageView bannerView = page.findViewById(R.id.bannerView);
        // Held weakly so a pending load does not keep a page alive after destroyItem; if the page
        // is gone, the callback does nothing.
        final WeakReference<View> viewRef = new WeakReference<View>(page);

        ImageLoadingUtils.loadImage(bannerView, promo.banner, remoteClient, cacheId, new ImageLoadingUtils.OnLoadedListener() {
            @Override
            public void onLoaded() {
                View theView = viewRef.get();
                if (theView != null) {
                    theView.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
                    // Set here rather than at inflation, so a banner cannot be clicked while its
                    // image is still loading.
                    theView.setOnClickListener(BannersPagerAdapter.this);
                }
            }
        });

        // onClick reads this tag back to find the promo.
        page.setTag(promo);
        container.addView(page);
        return page;
    }

    @Override
    public void onClick(View view) {
        CrossPromo clickedItem = (CrossPromo) view.getTag();
        listener.onGamePromoClick(clickedItem, CrossPromoClickListener.BANNER_VIEW);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }
}

/*
 * Container fragment that shows a marketplace feature as tabs: a horizontal header list of tab
 * names above a ViewPager with one page fragment per tab. newInstance stores the feature as a
 * string in the arguments, and onCreate parses it back when the system recreates the fragment.
 * Pages built from the feature are held in mFragments and given to the pager adapter in setupView.
 * Clicking a header and swiping the pager each update the other. Login is forwarded to the pages,
 * which are children of this fragment.
 */
package ata.squid.pimd.widget;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.pimd.R;
import ata.squid.pimd.store.TabbedMarketplacePopupPage;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TabbedMarketplaceFeature extends GenericContainerFragment {

    public ViewPager viewPager;
    /**
     * Kept in the same order as mf.data and the header names, so position i means the same tab in
     * the header and in the pager.
     */
    private ArrayList<TabbedMarketplacePopupPage> mFragments = new ArrayList<>();
    private PagerAdapter mPagerAdapter;
    private GenericHeaderAdapter mHeaderAdapter;
    private RecyclerView mHeader;

    private MarketplaceFeature mf;
    private MagicTextView chatText;
    private ImageView innerImage;

    public static TabbedMarketplaceFeature newInstance(MarketplaceFeature data) {
        TabbedMarketplaceFeature instance = new TabbedMarketplaceFeature();
        Bundle args = new Bundle();
        // onCreate parses this string with JSONObject, so the round trip depends on toString
        // producing JSON that Model.create accepts.
        args.putString("feature", data.toString());
        instance.setArguments(args);
        instance.mf = data;
        // Pages are built here from the data; an instance the system recreates builds them again
        // in onCreate from the feature kept in its arguments.
        for (MarketplaceFeature.MarketplaceTabbedFeatureTab feature : data.data) {
            TabbedMarketplacePopupPage marketplacePopupPage = TabbedMarketplacePopupPage.newInstance(feature.tabName, feature.tabEntries, instance);
            instance.mFragments.add(marketplacePopupPage);
        }
        return instance;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates has only its arguments, where newInstance keeps the
        // feature; its pages are built again from it.
        if (mf == null) {
            try {
                mf = Model.create(MarketplaceFeature.class, new JSONObject(getArguments().getString("feature")));
            } catch (JSONException | ModelException e) {
                // A feature that cannot be parsed stops creation with an exception instead of
                // showing an empty popup.
                throw new IllegalStateException(e);
            }
            for (MarketplaceFeature.MarketplaceTabbedFeatureTab feature : mf.data) {
                mFragments.add(TabbedMarketplacePopupPage.newInstance(feature.tabName, feature.tabEntries, this));
            }
        }
    }

    @Override
    public void onLogin() {
        super.onLogin();
        // The activity passes its login to top-level fragments only: the pages, which the system
        // recreates before the login, get it here to fill their rows.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            ((TabbedMarketplacePopupPage) page).onLogin();
        }
    }

    @Override
    public String getTitle() {
        // A title override from the feature data wins; otherwise the fixed store title is used.
        if (mf != null && mf.titleOverride != null) return mf.titleOverride;
        return "JD's Party Store";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both adapters are created in setupView, so this relies on setupView having run before
        // resume.
        mHeaderAdapter.notifyDataSetChanged();
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Public no-argument constructor for the system to use when it recreates the fragment.
     */
    public TabbedMarketplaceFeature() {}

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_marketplace_popup_pager, container, false);
        mHeader = (RecyclerView) view.findViewById(R.id.nav_header);
        viewPager = (ViewPager) view.findViewById(R.id.tabbed_marketplace_popup_viewpager);
        chatText = (MagicTextView) view.findViewById(R.id.tabbed_marketplace_popup_text);
        innerImage = (ImageView) view.findViewById(R.id.inner_image);

        // innerImage holds a drawable resource name, looked up in the application's package; a
        // name with no matching drawable gives id 0, which getDrawable rejects with an exception.
        if (mf.innerImage != null) {
            Resources res = getResources();
            Drawable img = res.getDrawable(res.getIdentifier(mf.innerImage, "drawable", SquidApplication.sharedApplication.getPackageName()));
            innerImage.setImageDrawable(img);
        }

        if (mf.chatBoxText != null) {
            chatText.setText(mf.chatBoxText);
        }

        mHeaderAdapter = new GenericHeaderAdapter(inflater);
        ArrayList<String> headers = new ArrayList<>();
        // Headers are built in the same order as the pages, so the two lists line up by position.
        for (MarketplaceFeature.MarketplaceTabbedFeatureTab feature : mf.data) {
            headers.add(feature.tabName);
        }
        mHeaderAdapter.updateHeaders(headers);
        mHeader.setLayoutManager(new CenterLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            // A header tap scrolls the header, moves the pager with animation and marks the tapped
            // header as selected.
            mHeaderAdapter.setClickListener(new GenericHeaderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mHeader.smoothScrollToPosition(position);
                viewPager.setCurrentItem(position, true);
                mHeaderAdapter.setSelectedItem(position);
            }
        });
        mHeader.setAdapter(mHeaderAdapter);
        // The child fragment manager makes the pages children of this fragment, which is the list
        // onLogin iterates.
        mPagerAdapter = new GenericPagerAdapter<>(mFragments, getChildFragmentManager());

        viewPager.setAdapter(mPagerAdapter);
        // Start state: the first tab is selected and shown without animation.
        mHeader.smoothScrollToPosition(0);
        mHeaderAdapter.setSelectedItem(0);
        viewPager.setCurrentItem(0, false);
        // Clearing first leaves this listener as the only one on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe keeps the header in step with the pager, mirroring the click listener
                // above.
                mHeader.smoothScrollToPosition(position);
                mHeaderAdapter.setSelectedItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    @Override
    public int getTheme() {
        return R.style.TitledFragment;
    }
}

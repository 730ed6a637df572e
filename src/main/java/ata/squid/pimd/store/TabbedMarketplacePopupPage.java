/*
 * Fills a scrolling page with one block per tab subentry, each showing a header, a description and
 * a child ItemRequirementFragment for that subentry's trigger item. newInstance puts the subentry
 * list into the arguments as JSON, and onCreate rebuilds the list from there when the field is
 * empty. onCreateView only inflates the scroll view and saves the inflater and container. The
 * actual content is built later by updateView, which needs onCreateView to have run first and
 * builds the content only once per view.
 */
package ata.squid.pimd.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ItemRequirementFragment;
import ata.squid.pimd.widget.TabbedMarketplaceFeature;

import com.qwerjk.better_text.MagicTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TabbedMarketplacePopupPage extends BaseFragment {
    /**
     * Subentries to render, each giving a trigger item id plus optional name and description
     * overrides.
     */
    List<MarketplaceFeature.MarketplaceTabbedFeatureTabSubentry> tabDat;
    String name;
    private ScrollView mScrollView;
    TabbedMarketplaceFeature parent;
    /**
     * Saved from onCreateView so updateView can inflate entries with the same parent later.
     */
    private ViewGroup container;
    LayoutInflater inflater;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
    /**
     * name and parent are set as plain fields and not put in the bundle, so they are lost if the
     * system recreates the fragment; tabDat is kept in the bundle too, as JSON.
     */
    public static TabbedMarketplacePopupPage newInstance(String name, List<MarketplaceFeature.MarketplaceTabbedFeatureTabSubentry> tabDat, TabbedMarketplaceFeature parent) {
        Bundle args = new Bundle();
        try {
            args.putString("tabDat", JSONObjects.convertToJSON(tabDat).toString());
        } catch (ModelException e) {
            throw new IllegalStateException(e);
        }

        TabbedMarketplacePopupPage frag = new TabbedMarketplacePopupPage();
        frag.setArguments(args);
        frag.name = name;
        frag.tabDat = tabDat;
        frag.parent = parent;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the system recreates has only its arguments, where newInstance keeps tabDat.
        if (tabDat == null) {
            try {
                tabDat = JSONObjects.buildList(new JSONArray(getArguments().getString("tabDat")), MarketplaceFeature.MarketplaceTabbedFeatureTabSubentry.class);
            } catch (JSONException | ModelException e) {
                throw new IllegalStateException(e);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.generic_scroll_view,
                container, false);
        mScrollView = (ScrollView) rootView.findViewById(R.id.generic_scroll_view);
        this.inflater = inflater;
        this.container=container;
        return rootView;
    }

    public void updateView () {
        super.updateView();
        // A scroll view that already holds the list means a previous call built it, so repeated
        // updates do not stack duplicate entries or child fragments.
        if (mScrollView.getChildCount() != 0 || tabDat == null) { return;}

        LinearLayout holder = new LinearLayout(getContext());
        holder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(holder);
        for (int i=0;i<tabDat.size();i++) {
            MarketplaceFeature.MarketplaceTabbedFeatureTabSubentry dat = tabDat.get(i);
            View v = inflater.inflate(R.layout.marketplace_popup_combination_item, container, false);
            MagicTextView header = v.findViewById(R.id.tabbed_marketplace_popup_header_text);
            MagicTextView description = v.findViewById(R.id.tabbed_marketplace_popup_description_text);
            FrameLayout placeholder = v.findViewById(R.id.tabbed_marketplace_popup_requirement_placeholder);
            // Both a null override and the literal text "(null)" count as no override; the header
            // then falls back to the tech tree item's name, while an override is shown in upper
            // case.
            if (dat.nameOverride != null && !"(null)".equals(dat.nameOverride)) {
                header.setText(dat.nameOverride.toUpperCase());
            } else {
                header.setText(core.techTree.getItem(tabDat.get(i).triggerId).name);
            }
            // Same rule as the header, falling back to the tech tree item's description.
            if (dat.descriptionOverride != null && !"(null)".equals(dat.descriptionOverride)) {
                description.setText(dat.descriptionOverride);
            } else {
                description.setText(core.techTree.getItem(tabDat.get(i).triggerId).getDescription());
            }

            // offset the id so each entry gets its own fragment container
            placeholder.setId(placeholder.getId()+i);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Each child fragment is added through the child fragment manager into its entry's
            // placeholder, so it shares this page's lifecycle.
            transaction.add(placeholder.getId(), ItemRequirementFragment.newInstance(dat.triggerId, false), null);
            transaction.commit();
            holder.addView(v);
        }
    }
}

/*
 * Shows, for one box, the chance of each group of rewards it can give. The box and collection pack
 * ids come in through the constructor and are kept in the fragment arguments. The title is built
 * from the box's tech-tree item. Once the view exists, the odds are requested from the collection
 * pack manager. On success the groups are sorted from most to least likely and handed to a list
 * adapter, which shows each group's reward amounts with colored rarity names beside its
 * percentage.
 */
package ata.squid.pimd.box_odds;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JSONObjects;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxOddsDialog extends GenericContainerFragment {

    /**
     * Id of the box item, used only to build the title.
     */
    private int boxId;
    /**
     * Id of the pack whose odds are requested from the server.
     */
    private int collectionPackId;
    /**
     * Assigned in setupView; the success callback sets its adapter, so it must already be set when
     * the response arrives.
     */
    ListView listView;

    /**
     * Colors are read once, when the class loads, from the shared application's resources, so that
     * instance must exist before this class is first used. Rarities missing from this map fall
     * back to black in getView.
     */
    private static final Map<CollectionPack.Rarity, Integer> RARITY_TO_COLOR = Collections.unmodifiableMap(new HashMap<CollectionPack.Rarity, Integer>() {{
        put(CollectionPack.Rarity.ULTRA, SquidApplication.sharedApplication.getResources().getColor(R.color.box_rarity_ultra_purple));
        put(CollectionPack.Rarity.SUPER, SquidApplication.sharedApplication.getResources().getColor(R.color.box_rarity_super_orange));
        put(CollectionPack.Rarity.RARE, SquidApplication.sharedApplication.getResources().getColor(R.color.box_rarity_rare_green));
        put(CollectionPack.Rarity.COMMON, SquidApplication.sharedApplication.getResources().getColor(R.color.box_rarity_common_grey));
    }});

    /**
     * Display names for the same four rarities. A rarity absent from the color map never reaches
     * this map and shows the common name instead.
     */
    private static final Map<CollectionPack.Rarity, String> RARITY_TO_NAME = Collections.unmodifiableMap(new HashMap<CollectionPack.Rarity, String>() {{
        put(CollectionPack.Rarity.ULTRA, SquidApplication.sharedApplication.getResources().getString(R.string.box_rarity_ultra));
        put(CollectionPack.Rarity.SUPER, SquidApplication.sharedApplication.getResources().getString(R.string.box_rarity_super));
        put(CollectionPack.Rarity.RARE, SquidApplication.sharedApplication.getResources().getString(R.string.box_rarity_rare));
        put(CollectionPack.Rarity.COMMON, SquidApplication.sharedApplication.getResources().getString(R.string.box_rarity_common));
    }});

    /**
     * This no-argument constructor lets the system recreate the fragment; the ids are then read
     * from the arguments in onCreate.
     */
    public BoxOddsDialog() {
    }

    public BoxOddsDialog(int boxId, int collectionPackId) {
        super();
        this.boxId = boxId;
        this.collectionPackId = collectionPackId;
        // Kept in the arguments too, so a fragment recreated by the system reads them back in
        // onCreate.
        Bundle args = new Bundle();
        args.putInt("boxId", boxId);
        args.putInt("collectionPackId", collectionPackId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments overwrite the constructor fields, so a newly built fragment and a
        // recreated one end up with the same ids.
        boxId = getArguments().getInt("boxId");
        collectionPackId = getArguments().getInt("collectionPackId");
    }

    @Override
    public String getTitle() {
        Item box = core.techTree.getItem(boxId);
        // Falls back to the generic title when the item is unknown or its name is empty.
        if (box != null && !box.name.isEmpty()) {
            return box.name + getResources().getString(R.string.box_odds_suffix);
        } else {
            return getResources().getString(R.string.box_odds_title);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request is asynchronous, so either callback may run after the dialog has been
        // closed.
        core.collectionPackManager.getCollectionPackOdds(collectionPackId, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Skips the toast once the fragment is detached, since there is no activity to
                // show it on.
                if (getBaseActivity() == null || !isAdded()) {
                    return;
                }
                ActivityUtils.makeToast(getBaseActivity(), "Could not load odds", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                try {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // The groups sit in the response under the "array" key.
                    List<CollectionPackOddsGrouping> oddsGrouping = JSONObjects.buildList(response.getJSONArray("array"), CollectionPackOddsGrouping.class);
                    Collections.sort(oddsGrouping, new Comparator<CollectionPackOddsGrouping>() {
                        @Override
                        public int compare(CollectionPackOddsGrouping grouping, CollectionPackOddsGrouping other) {
                            // The arguments are reversed, which gives descending order: odds of
                            // 0.05, 0.6 and 0.35 are listed as 0.6, 0.35, 0.05.
                            return Double.compare(other.odds, grouping.odds);
                        }
                    });
                    BoxItemOddsAdapter itemsAdapter = new BoxItemOddsAdapter(getActivity(), oddsGrouping);
                    listView.setAdapter(itemsAdapter);
                } catch (JSONException e) {
                    // A malformed response surfaces as a FriendlyException carrying the JSON error
                    // message.
                    throw new RemoteClient.FriendlyException(e.getMessage());
                }
            }
        });
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns the empty extras instance, so view models created through this fragment's
        // default factory get no extras from it.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.box_odds_dialog, viewGroup, false);
        listView = view.findViewById(R.id.list_view);
        return view;
    }

    /**
     * Renders one row per odds group, reading from the same list that was given to the base
     * ArrayAdapter.
     */
    public static class BoxItemOddsAdapter extends ArrayAdapter<CollectionPackOddsGrouping> {

        private final Activity context;
        private final List<CollectionPackOddsGrouping> items;

        public BoxItemOddsAdapter(Activity context, List<CollectionPackOddsGrouping> items) {
            super(context, R.layout.list_item_game, items);
            this.context = context;
            this.items = items;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Reuses the recycled row when one is passed in; a new row is inflated only when there
            // is none.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.collection_pack_odds_grouping_row, parent, false);

            final CollectionPackOddsGrouping item = items.get(position);
            TextView itemNameTxt = convertView.findViewById(R.id.contents);

            List<CollectionPackRarityRewardAmounts> grouping = item.contents;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Puts a newline only between entries, so there is no leading or trailing blank line;
            // an empty contents list leaves the text empty.
            Boolean firstItem = Boolean.TRUE;
            for (CollectionPackRarityRewardAmounts amounts : grouping) {
                if (Boolean.TRUE.equals(firstItem)) {
                    firstItem = Boolean.FALSE;
                } else {
                    builder.append("\n");
                }
                int minAmount = amounts.minAmount;
                int maxAmount = amounts.maxAmount;
                // Equal bounds print one number, so 3 and 3 give "3 "; otherwise a range is
                // printed, so 2 and 5 give "2-5 ".
                if (minAmount == maxAmount) {
                    builder.append(String.format("%d ", minAmount));
                } else {
                    builder.append(String.format("%d-%d ", minAmount, maxAmount));
                }

                CollectionPack.Rarity rarity = CollectionPack.Rarity.fromInt(amounts.rarity);
                int color;
                // The default name for rarity codes not in the maps; such entries get the common
                // name but the black key color.
                String rarity_name = SquidApplication.sharedApplication.getResources().getString(R.string.box_rarity_common);
                if (RARITY_TO_COLOR.containsKey(rarity)) {
                    color = RARITY_TO_COLOR.get(rarity);
                    rarity_name = RARITY_TO_NAME.get(rarity);
                } else {
                    color = SquidApplication.sharedApplication.getResources().getColor(R.color.box_key_black);
                }

                // Convert rarity to lower case, set color to that specified for rarity
                String content = rarity_name.toLowerCase();
                // The span covers only the rarity name. EXCLUSIVE_EXCLUSIVE keeps the newline and
                // amount appended next from taking its color.
                int spanStart = builder.length();
                builder.append(content);
                int spanEnd = builder.length();
                builder.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            itemNameTxt.setText(builder, TextView.BufferType.SPANNABLE);

            TextView itemOddsTxt = convertView.findViewById(R.id.odds);
            // Odds arrive as a fraction and are scaled before formatting, so 0.25 is passed as 25
            // and a percent sign is appended.
            itemOddsTxt.setText(TunaUtility.formatFloatDecimal(item.odds*100) + "%");
            return convertView;
        }
    }

}

/*
 * Shows one page of buildings that can be bought for a land slot, as a list whose unlocked rows
 * show cost, attack bars and a build button and whose locked rows show what unlocks them.
 * newInstance stores the buildings, world, location, trade-in value and trade flag in fields, and
 * leaves the arguments Bundle empty. onCreateView wraps the list in BuildingAdapter, and
 * updateLevel changes which stats level bindView reads before redrawing the rows. Pressing build
 * either buys directly or, in trade mode, trades after a confirm dialog. Both paths share one
 * callback, which logs an analytics event and, on success, shows a toast, sets a result and
 * finishes the host activity.
 */
package ata.squid.pimd.kingdom;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.kingdom.KingdomBuyBuildingCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ConfirmExchangeDialogFragment;

import com.google.common.collect.Lists;

import java.util.List;

public class KingdomBuyBuildingPage extends BaseFragment {
    /**
     * Event names logged to Firebase Analytics when a buy or trade succeeds or fails.
     */
    private static final String FIREBASE_BUY_BUILDING_SUCCESS_TAG = "ANDROID_BUY_BUILDING_SUCCESS";
    private static final String FIREBASE_BUY_BUILDING_FAIL_TAG = "ANDROID_BUY_BUILDING_FAIL";
    private ListView mListView;
    public List<Building> buildings;
    private int world;
    private long location;

    /**
     * Credit subtracted from the displayed cost; the shown cost never drops below zero.
     */
    private long value;
    /**
     * Key into building.stats for the stats and cost shown on each row; newInstance starts it at
     * 1.
     */
    private int level;

    /**
     * When true, build opens a confirm dialog and calls tradeBuilding instead of buyBuilding.
     */
    private boolean isTrade;

    /**
     * Plain purchase page, with the trade flag off.
     */
    public static KingdomBuyBuildingPage newInstance(List<Building> buildings, int world, long location, long value) {
        return newInstance(buildings, world, location, value, false);
    }

    public static KingdomBuyBuildingPage newInstance(List<Building> buildings, int world, long location, long value, boolean isTrade) {
        Bundle args = new Bundle();

        KingdomBuyBuildingPage fragment = new KingdomBuyBuildingPage();
        fragment.setArguments(args);
        fragment.buildings = buildings;
        fragment.world = world;
        fragment.location = location;
        fragment.value = value;
        fragment.isTrade = isTrade;
        fragment.level = 1;
        return fragment;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.generic_list_view, container, false);

        mListView = (ListView) rootView.findViewById(R.id.generic_list_view);
        mListView.setAdapter(new BuildingAdapter(buildings));

        return rootView;
    }

    /**
     * Can run before onCreateView, as the hosting activity does right after newInstance, so the
     * list may still be null; the stored level is still read by later binds.
     */
    public void updateLevel(int newLevel) {
        level = newLevel;
        if (mListView != null) {
            mListView.invalidateViews();
        }
        updateView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    public class BuildingAdapter extends HeterogeneousAdapter<ViewHolder, Building> {
        public List<Building> buildings;
        /**
         * Largest level-1 blended attack among unlocked buildings, used as the 100% mark for the
         * strength bars; maxSpyAttack does the same for the intelligence bars.
         */
        private final long maxAttack;
        private final long maxSpyAttack;
        /**
         * Count of unlocked buildings, used so that stripe colours on locked rows restart at the
         * first locked row.
         */
        private int numUnlocked = 0;
        private Toast prettyToast;

        public BuildingAdapter(List<Building> buildings) {
            // The base class gets an empty list; rows come from this adapter's own buildings field
            // through the overridden getCount and getItem. Each layout is paired by index with its
            // holder class.
            super(getActivity().getBaseContext(), new int[] { R.layout.kingdom_buy_building_item, R.layout.kingdom_buy_building_item_locked }, new Class[] { ViewHolderUnlocked.class, ViewHolderLocked.class }, Lists.<Building>newArrayList());

            // A null list is treated as empty, which leaves both maxima at 0.
            if (buildings == null) {
                buildings = Lists.newArrayList();
            }

            this.buildings = buildings;

            long maxAttack = 0;
            long maxSpyAttack = 0;

            // The maxima use level-1 stats, whatever level the page later shows.
            for (Building b : buildings) {
                if (isItemUnlocked(b)) {
                    numUnlocked += 1;
                    BuildingStats stats = b.stats.get(1);
                    if (stats.getBlendedAttack() > maxAttack) {
                        maxAttack = stats.getBlendedAttack();
                    }
                    if (stats.getBlendedSpyAttack() > maxSpyAttack) {
                        maxSpyAttack = stats.getBlendedSpyAttack();
                    }
                }
            }
            this.maxAttack = maxAttack;
            this.maxSpyAttack = maxSpyAttack;
        }

        private void showToast(CharSequence text) {
            showToast(text, Toast.LENGTH_SHORT);
        }

        /**
         * One toast is created lazily and reused, so a new message replaces the old one. It is
         * only created while the fragment is added; otherwise nothing is shown.
         */
        private void showToast(CharSequence text, int duration) {
            if (prettyToast == null && isAdded())
                prettyToast = ActivityUtils.makePrettyToast(getActivity(), "", Toast.LENGTH_SHORT);

            if (prettyToast != null) {
                prettyToast.setDuration(duration);
                ActivityUtils.updatePrettyToastMessage(prettyToast, text);
                prettyToast.show();
            }
        }

        private void showToast(int strId) {
            showToast(ActivityUtils.tr(strId));
        }

        /**
         * Builds a non-cancelable alert whose only way out is the OK button.
         */
        public AlertDialog createFailureDialog(RemoteClient.Failure failure) {
            final CharSequence errorMessage = getFailureMessage(failure);

            final InfoAlertDialog dialog = new InfoAlertDialog(getActivity());
            dialog.setMessage(errorMessage);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
            dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            return dialog;
        }

        @Override
        public int getCount() {
            return buildings.size();
        }

        @Override
        public Building getItem(int position) {
            return buildings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A building is unlocked when the player's level in its level-1 unlock achievement reaches
         * the required level.
         */
        public boolean isItemUnlocked(Building building) {
            BuildingStats buildingStats = building.stats.get(1);
            return core.accountStore.getAccolades().getAchievementLevel(buildingStats.unlockAchievementId) >= buildingStats.unlockAchievementLevel;
        }

        /**
         * Falls back to a generic error string when the failure carries no friendly message.
         */
        public CharSequence getFailureMessage(RemoteClient.Failure failure) {
            CharSequence msg = failure.friendlyMessage;

            if (msg == null) {
                msg = ActivityUtils.tr(R.string.error_unknown_error);
            }

            return msg;
        }

        @Override
        public Class<? extends ViewHolder> getViewType(int position) {
            // The row type follows unlock state, so a recycled view always comes with the matching
            // holder class.
            return isItemUnlocked(getItem(position)) ? ViewHolderUnlocked.class : ViewHolderLocked.class;
        }

        @Override
        public void bindView(final int position, final Building building, View convertView, ViewGroup parent, ViewHolder viewHolder) {
            // A level-1 player building wrapper is used only to fetch the thumbnail image.
            ata.squid.core.models.player.Building playerBuilding = new ata.squid.core.models.player.Building(building, 1, 0);
            BuildingStats buildingStats = building.stats.get(level);

            viewHolder.name.setText(building.name);
            core.mediaStore.fetchBuildingImage(playerBuilding, MediaStore.ImageModifier.THUMBNAIL, viewHolder.avatar);

            if (isItemUnlocked(building)) {
                final ViewHolderUnlocked viewHolderUnlocked = (ViewHolderUnlocked) viewHolder;

                // At level 1 the cost is that level's cost. Above level 1 it is the sum of levels
                // 1 through level. For example, level 3 with costs 100, 200 and 400 gives 700; a
                // value of 250 shows 450, and a value of 800 shows Free.
                long upgradeCost = buildingStats.cost;
                if (level > 1) {
                    upgradeCost = 0;
                    for (int i = 1; i <= level; i++) {
                        BuildingStats stats = building.stats.get(i);
                        upgradeCost += stats.cost;
                    }
                }
                long cost = Math.max(upgradeCost - value, 0);
                viewHolderUnlocked.cost.setText(cost == 0 ? "Free" : Utility.formatDecimal(cost, true, true));

                // Unlocked rows alternate light and dark by position.
                if (position % 2 == 0) {
                    viewHolderUnlocked.bg.setImageResource(R.color.dorm_tower_building_unlocked_light);
                } else {
                    viewHolderUnlocked.bg.setImageResource(R.color.dorm_tower_building_unlocked_dark);
                }

                viewHolderUnlocked.attack.setText(TunaUtility.formatDecimal(buildingStats.getBlendedAttack()));
                // Bar percent is this level's blended attack over maxAttack. For example, 50
                // against a max of 200 gives 25.
                viewHolderUnlocked.strProgress.setProgress((int) Math.round(((double) buildingStats.getBlendedAttack() / (double) maxAttack) * 100));

                viewHolderUnlocked.spyAttack.setText(TunaUtility.formatDecimal(buildingStats.getBlendedSpyAttack()));
                viewHolderUnlocked.intProgress.setProgress((int) Math.round(((double) buildingStats.getBlendedSpyAttack() / (double) maxSpyAttack) * 100));
                // A building with no tier shows 0.
                viewHolderUnlocked.tierNumber.setText("" + (building.stats.get(1).tier == null ? 0 : building.stats.get(1).tier));

                // Enabled while the player can afford it, so a recycled row is set either way.
                viewHolderUnlocked.buildButton.setEnabled(core.accountStore.getBankAccount().getBalance() >= cost);

                // Full cost before the value deduction, passed with value to the confirm dialog.
                final long itemCost = upgradeCost;
                viewHolderUnlocked.buildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Bundle params = new Bundle();
                        // The analytics location is the rounded base-2 logarithm of location; a
                        // location of 8 is logged as 3.
                        params.putLong("location", (int) Math.round(Math.log(location)/Math.log(2)));
                        params.putLong("building_id", building.id);

                        final BaseActivity activity = getBaseActivity();
                        // A single callback serves both the buy path and the trade path.
                        final UICallback<Void> handler = new UICallback<Void>(activity) {
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                core.firebaseAnalytics.logEvent(FIREBASE_BUY_BUILDING_FAIL_TAG, params);
                                super.onFailure(failure);
                            }

                            @Override
                            public void onResult(Void result) {
                                core.firebaseAnalytics.logEvent(FIREBASE_BUY_BUILDING_SUCCESS_TAG, params);
                                CharSequence msg = ActivityUtils.tr(R.string.kingdom_bought);
                                showToast(msg);
                                // Tells the caller through the result code that a building was
                                // bought, then closes the activity.
                                activity.setResult(KingdomBuyBuildingCommonActivity.RESULT_BOUGHT);
                                activity.finish();
                            }
                        };

                        if (isTrade) {
                            // The dialog shows the building currently on the slot next to the new
                            // one, with the costs. The trade request is sent only when the
                            // dialog's button is clicked.
                            ConfirmExchangeDialogFragment.newInstance(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    core.purchaseManager.tradeBuilding(building.id, world, location, handler);
                                }
                            }, itemCost, value,
                            core.accountStore.getProperty().getWorld(world).getLandSlot(location).getBuilding(), building)
                            .show(getChildFragmentManager(), "exchange_fragment_confirm");
                        } else {
                            core.purchaseManager.buyBuilding(building.id, world, location, handler);
                        }
                        }
                    });
            } else {
                ViewHolderLocked viewHolderLocked = (ViewHolderLocked) viewHolder;

                // Locked stripes count from the first locked row and start dark. With 3 unlocked
                // rows, position 3 is dark and position 4 is light.
                if ((position - numUnlocked) % 2 == 0) {
                    viewHolderLocked.bg.setImageResource(R.color.dorm_tower_building_locked_dark);
                } else {
                    viewHolderLocked.bg.setImageResource(R.color.dorm_tower_building_locked_light);
                }

                // Shows the required achievement's description for the required level, taken from
                // the stats at the current level.
                viewHolderLocked.unlock.setText(core.techTree.getAchievement(buildingStats.unlockAchievementId).levelDescriptions.get(buildingStats.unlockAchievementLevel));
            }
        }
    }


    /**
     * Holder fields are filled by view id through Injector. Both row layouts supply the avatar and
     * name views.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.kingdom_buy_building_item_avatar)
        public ImageView avatar;
        @Injector.InjectView(R.id.kingdom_buy_building_item_name)
        public TextView name;
    }

    /**
     * Holder for the purchasable row layout.
     */
    public static class ViewHolderUnlocked extends KingdomBuyBuildingPage.ViewHolder {
        @Injector.InjectView(R.id.kingdom_buy_building_item_build)
        public TextView buildButton;
        @Injector.InjectView(R.id.kingdom_buy_building_item_cost)
        public TextView cost;
        @Injector.InjectView(R.id.background)
        public ImageView bg;

        @Injector.InjectView(R.id.kingdom_buy_building_item_attack)
        public TextView attack;
        @Injector.InjectView(R.id.kingdom_buy_building_strength_progress)
        public ProgressBar strProgress;
        @Injector.InjectView(R.id.kingdom_buy_building_item_spy_attack)
        public TextView spyAttack;
        @Injector.InjectView(R.id.kingdom_buy_building_intelligence_progress)
        public ProgressBar intProgress;
        @Injector.InjectView(R.id.tier_number)
        public TextView tierNumber;
    }

    /**
     * Holder for the locked row layout.
     */
    public static class ViewHolderLocked extends KingdomBuyBuildingPage.ViewHolder {
        @Injector.InjectView(R.id.background)
        public ImageView bg;
        @Injector.InjectView(R.id.kingdom_buy_building_item_unlock)
        public TextView unlock;
    }
}

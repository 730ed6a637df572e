/*
 * Draws the dorm tower as a scrolling list of floors, each with a left and a right room slot taken
 * from the account's worlds of land. setupView chooses the layout, wraps the list in roof, ceiling
 * and base views, binds DormAdapter and computes highestExplored and roomsRented, which decide how
 * many rows exist and what the counters read. For each row the adapter works out a floor, a world
 * and two land bits, draws each slot as unexplored, empty or built, and attaches a listener that
 * explores land, opens the building shop or opens the building info screen. Results from those
 * screens call update, and a successful explore recomputes the tower height. A guild-info observer
 * and a ticking countdown drive the party board in the ceiling header, and onPause and onDestroy
 * release both.
 */
package ata.squid.pimd.kingdom;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Land;
import ata.squid.core.models.player.World;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.mission.MissionActivity;
import ata.squid.pimd.party.PartyActivity;
import ata.squid.pimd.room.ViewRoomDetailActivity;
import ata.squid.pimd.widget.ThreeStarView;

import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KingdomActivity extends KingdomCommonActivity implements ActivityNavigator, ObservableTickableTimer.TickableTimerObserver {

    /**
     * Floor index from which the older door artwork is fetched through the media store; floors
     * below it use the bundled default drawable.
     */
    private static final int OLD_DORMS_BASE_INDEX = 15;
    /**
     * Analytics event names logged after a land purchase succeeds, after it fails, and once per
     * onCreate.
     */
    private static final String FIREBASE_BUY_LAND_SUCCESS_TAG = "ANDROID_BUY_LAND_SUCCESS";
    private static final String FIREBASE_BUY_LAND_FAIL_TAG = "ANDROID_BUY_LAND_FAIL";
    private static final String FIREBASE_DORM_TOWER_VISITED_TAG = "ANDROID_DORM_TOWER_VISITED";

    /**
     * Row views for one floor, filled by the injector from the dorm_floor layout and stored as the
     * row's tag so recycled rows can skip the lookups. The private constructor means only this
     * activity's code creates holders.
     */
    public class ViewHolder {
        @Injector.InjectView(R.id.dorm_left_level_badge)
        private ImageView leftBadge;
        @Injector.InjectView(R.id.dorm_right_level_badge)
        private ImageView rightBadge;
        @Injector.InjectView(R.id.three_star_view_left)
        private ThreeStarView leftStars;
        @Injector.InjectView(R.id.three_star_view_right)
        private ThreeStarView rightStars;
        @Injector.InjectView(R.id.dorm_left_level)
        private TextView leftLevel;
        @Injector.InjectView(R.id.dorm_right_level)
        private TextView rightLevel;
        @Injector.InjectView(R.id.dorm_disable_mask)
        private View disableMask;
        @Injector.InjectView(R.id.dorm_floor_number)
        private TextView floorNumber;
        @Injector.InjectView(R.id.dorm_left_door)
        private ImageView leftDoor;
        @Injector.InjectView(R.id.dorm_right_door)
        private ImageView rightDoor;
        @Injector.InjectView(R.id.dorm_left_building)
        private ImageView leftBuilding;
        @Injector.InjectView(R.id.dorm_right_building)
        private ImageView rightBuilding;
        @Injector.InjectView(R.id.dorm_left_sign)
        private ImageView leftSign;
        @Injector.InjectView(R.id.dorm_right_sign)
        private ImageView rightSign;
        @Injector.InjectView(R.id.dorm_left_upgrade)
        private View leftUpgrade;
        @Injector.InjectView(R.id.dorm_right_upgrade)
        private View rightUpgrade;
        @Injector.InjectView(R.id.dorm_left_upgrade_arrow)
        private ImageView leftUpgradeArrow;
        @Injector.InjectView(R.id.dorm_right_upgrade_arrow)
        private ImageView rightUpgradeArrow;
        @Injector.InjectView(R.id.dorm_left_construction)
        private ImageView constructionLeft;
        @Injector.InjectView(R.id.dorm_right_construction)
        private ImageView constructionRight;
        @Injector.InjectView(R.id.dorm_construction_sign_left)
        private ImageView constructionSignLeft;
        @Injector.InjectView(R.id.dorm_construction_sign_right)
        private ImageView constructionSignRight;
        @Injector.InjectView(R.id.dorm_construction_banner)
        private ImageView constructionBanner;

        /**
         * Widgets of the "new floor" popup; setNewFloorPopupVisibility shows or hides all three
         * together.
         */
        @Injector.InjectView(R.id.new_floor_grey)
        private Button newFloorBG;
        @Injector.InjectView(R.id.new_floor_text)
        private MagicTextView newFloorText;
        @Injector.InjectView(R.id.new_floor_button)
        private MagicTextView newFloorButton;

        private ViewHolder() {}
    }

    /**
     * List adapter with one row per floor, the top floor first. Rows have no model objects:
     * getView derives the floor, the world and the land bits from the position and the activity's
     * highestExplored.
     */
    public class DormAdapter extends BaseAdapter {
        /**
         * Inflates dorm_floor rows and injects their annotated views into a ViewHolder.
         */
        private Injector.ViewInjector<ViewHolder> viewInjector;

        public DormAdapter() {
            viewInjector = new Injector.ViewInjector<ViewHolder>(KingdomActivity.this, R.layout.dorm_floor, ViewHolder.class);
        }

        @Override
        public int getCount() {
            // Two lands make one floor, so the row count is capped at totalLandCount / 2.
            // Otherwise it is highestExplored + 1, which includes the floor at highestExplored
            // itself. Example: highestExplored 2 with 62 lands gives min(3, 31) = 3 rows.
            return Math.min(highestExplored + 1, getTotalLandCount() / 2);
        }

        @Override
        public Object getItem(int position) {
            // No backing objects exist; callers get null and must not rely on getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup vg) {
            // Same value as getCount; recomputed here so positions map to floors against the
            // current highestExplored.
            int highest = Math.min(highestExplored + 1, getTotalLandCount() / 2);

            // Row 0 is the top floor. With 5 rows, position = 0..4 maps to floor 5..1 and worldFloor
            // 4..0.
            int floor = highest - position; // Flip it so tallest is first
            // Zero-based floor index across every world, used to pick the world, the land bits and
            // the door artwork.
            int worldFloor = floor - 1;

            // Each world holds 62 lands, which is 31 floors, so worldFloor 30 is in world 1 and
            // worldFloor 31 is the first floor of world 2.
            World world = getWorld(getWorldFromIndex(worldFloor));

            final ViewHolder holder;
            View view = v;

            // A null convertView means a fresh row: inflate it, inject a holder and tag it.
            // Otherwise the tagged holder is reused, and every view below has to be reset because
            // it may still show another floor's state.
            if (v == null) {
                view = viewInjector.injectView(vg);
                holder = new ViewHolder();
                viewInjector.injectMembers(view, holder);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // True when this floor is at or below the highest explored floor; it chooses between
            // the normal look and the construction mask at the end of getView.
            boolean explored = worldFloor <= highestExplored;

            // A recycled row may still run the endless placeholder pulse from an earlier floor, so
            // it is stopped before the row is redrawn.
            holder.leftBuilding.clearAnimation();
            holder.rightBuilding.clearAnimation();

            // newFloor is a one-shot flag set after exploring raises the tower. The first row
            // drawn for the new top floor consumes it and shows the popup, and clearing it keeps
            // recycled rows from showing the popup again.
            if (worldFloor == highestExplored && newFloor) {
                newFloor = false;
                setNewFloorPopupVisibility(holder, true);
            } else {
                setNewFloorPopupVisibility(holder, false);
            }

            /** Set left side **/
            long landId = 1L << ((worldFloor - (world.getId() - 1) * 62 / 2) * 2);
            Land land = world.getLandSlot(landId);

            View.OnClickListener leftClickListener;

            // A missing or still-covered slot is shown as a construction zone. Its repair icon
            // appears only when the bank balance covers the world's next land cost, and a tap
            // starts the explore purchase.
            if (land == null || !land.isUncovered()) {
                // Land not explored yet: show construction zone
                holder.leftUpgrade.setVisibility(shouldShowExplore(world) ? View.VISIBLE : View.INVISIBLE);
                holder.leftUpgradeArrow.setImageResource(ata.squid.common.R.drawable.icon_tower_repair);
                holder.leftUpgradeArrow.setVisibility(holder.leftUpgrade.getVisibility());
                holder.leftSign.setVisibility(View.INVISIBLE);
                holder.constructionLeft.setVisibility(View.VISIBLE);
                holder.leftBuilding.setVisibility(View.INVISIBLE);
                holder.leftBadge.setVisibility(View.INVISIBLE);
                holder.leftLevel.setVisibility(View.INVISIBLE);
                holder.leftStars.setHidden(true);

                loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.LEFT_CLOSED,holder.leftDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_left_closed : ata.squid.common.R.drawable.floor1_left_off);

                // The slot's bit and world are captured now, so the listener acts on this slot
                // even after the row is recycled, because a new listener replaces it on every
                // bind.
                leftClickListener = new ExploreLandListener(landId, world);
            } else {
                holder.leftSign.setVisibility(View.VISIBLE);
                holder.constructionLeft.setVisibility(View.INVISIBLE);

                loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.LEFT_CLOSED, holder.leftDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_left_closed : ata.squid.common.R.drawable.floor1_left_off);
                holder.leftBuilding.setVisibility(View.VISIBLE);

                // The slot is uncovered but has no building yet: show the pulsing placeholder and
                // open the building shop on tap.
                if (land.getBuilding() == null) {
                    holder.leftBuilding.setImageResource(R.drawable.building_placeholder);
                    holder.leftBuilding.setAnimation(fadeInOut);
                    holder.leftBadge.setVisibility(View.INVISIBLE);
                    holder.leftStars.setHidden(true);
                    holder.leftLevel.setVisibility(View.INVISIBLE);
                    holder.leftUpgrade.setVisibility(View.INVISIBLE);
                    holder.leftUpgradeArrow.setVisibility(holder.leftUpgrade.getVisibility());

                    leftClickListener = new BuyBuildingListener(landId, world);

                } else {

                    // A built slot gets the open-door artwork in place of the closed door set just
                    // above.
                    loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.LEFT_OPEN, holder.leftDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_left_open : ata.squid.common.R.drawable.floor1_left_on);
                    holder.leftSign.setVisibility(View.INVISIBLE);

                    // Large-screen resources load the full-size building image; other screens load
                    // the SMALL variant.
                    if (getResources().getBoolean(R.bool.screen_large)) {
                        core.mediaStore.fetchBuildingImage(land.getBuilding(), MediaStore.ImageModifier.NONE,
                                holder.leftBuilding);
                    } else {
                        core.mediaStore.fetchBuildingImage(land.getBuilding(), MediaStore.ImageModifier.SMALL,
                                holder.leftBuilding);
                    }

                    holder.leftBadge.setVisibility(View.VISIBLE);
                    // Stars count levels above the first, so a level 1 building shows 0 stars and
                    // level 3 shows 2.
                    holder.leftStars.setStarNum(land.getBuilding().getLevel() - 1);
                    // The badge shows the tier from the stats entry keyed 1, or "0" when that tier
                    // is null.
                    holder.leftLevel.setText(land.getBuilding().getBuilding().stats.get(1).tier == null ? "0" : Integer.toString(land.getBuilding().getBuilding().stats.get(1).tier));


                        holder.leftLevel.setVisibility(holder.leftBadge.getVisibility());


                    holder.leftStars.setHidden(false);

                    leftClickListener = new BuildingInfoListener(landId, world);

                    // The upgrade arrow appears only when a stats entry exists for the next level
                    // and the balance covers its cost.
                    holder.leftUpgrade.setVisibility(shouldShowUpgrade(land) ? View.VISIBLE : View.INVISIBLE);
                    holder.leftUpgradeArrow.setImageResource(ata.squid.common.R.drawable.icon_tower_upgrade);
                    holder.leftUpgradeArrow.setVisibility(holder.leftUpgrade.getVisibility());
                }
            }

            // Door and building share one listener, so tapping either one does the same action.
            holder.leftDoor.setOnClickListener(leftClickListener);
            holder.leftBuilding.setOnClickListener(leftClickListener);

            /** Set right side **/
            landId = landId << 1;
            land = world.getLandSlot(landId);

            View.OnClickListener rightClickListener;

            // The right slot follows the same three cases as the left one: covered, uncovered and
            // empty, or built.
            if (land == null || !land.isUncovered()) {
                // Land not explored yet: show construction zone
                holder.rightUpgrade.setVisibility(shouldShowExplore(world) ? View.VISIBLE : View.INVISIBLE);
                holder.rightUpgradeArrow.setImageResource(ata.squid.common.R.drawable.icon_tower_repair);
                holder.rightUpgradeArrow.setVisibility(holder.rightUpgrade.getVisibility());
                holder.rightStars.setHidden(true);
                holder.constructionRight.setVisibility(View.VISIBLE);
                holder.rightSign.setVisibility(View.INVISIBLE);
                holder.rightBuilding.setVisibility(View.INVISIBLE);
                holder.rightBadge.setVisibility(View.INVISIBLE);
                holder.rightLevel.setVisibility(View.INVISIBLE);

                loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.RIGHT_CLOSED, holder.rightDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_right_closed : ata.squid.common.R.drawable.floor1_right_off);

                rightClickListener = new ExploreLandListener(landId, world);
            } else {
                holder.constructionRight.setVisibility(View.INVISIBLE);
                holder.rightSign.setVisibility(View.VISIBLE);
                holder.rightBuilding.setVisibility(View.VISIBLE);

                loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.RIGHT_CLOSED, holder.rightDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_right_closed : ata.squid.common.R.drawable.floor1_right_off);

                if (land.getBuilding() == null) {
                    holder.rightBuilding.setImageResource(R.drawable.building_placeholder);
                    holder.rightBuilding.setAnimation(fadeInOut);
                    holder.rightBadge.setVisibility(View.INVISIBLE);
                    holder.rightLevel.setVisibility(View.INVISIBLE);
                    holder.rightStars.setHidden(true);
                    holder.rightUpgrade.setVisibility(View.INVISIBLE);
                    holder.rightUpgradeArrow.setVisibility(holder.rightUpgrade.getVisibility());

                    rightClickListener = new BuyBuildingListener(landId, world);
                } else {

                    loadImageViewForDoor(worldFloor, MediaStore.DormDoorType.RIGHT_OPEN, holder.rightDoor, core.isNewDormBackgroundEnabled ? ata.squid.common.R.drawable.lvl1_dorm_door_right_open : ata.squid.common.R.drawable.floor1_right_on);

                    holder.rightSign.setVisibility(View.INVISIBLE);

                    if (getResources().getBoolean(R.bool.screen_large)) {
                        core.mediaStore.fetchBuildingImage(land.getBuilding(), MediaStore.ImageModifier.NONE,
                                holder.rightBuilding);
                    } else {
                        core.mediaStore.fetchBuildingImage(land.getBuilding(), MediaStore.ImageModifier.SMALL, holder.rightBuilding);
                    }

                    holder.rightBadge.setVisibility(View.VISIBLE);
                    holder.rightStars.setStarNum(land.getBuilding().getLevel() - 1);

                    holder.rightLevel.setText(land.getBuilding().getBuilding().stats.get(1).tier == null ? "0" : Integer.toString(land.getBuilding().getBuilding().stats.get(1).tier));

                        holder.rightLevel.setVisibility(holder.rightBadge.getVisibility());


                    holder.rightStars.setHidden(false);

                    rightClickListener = new BuildingInfoListener(landId, world);

                    holder.rightUpgrade.setVisibility(shouldShowUpgrade(land) ? View.VISIBLE : View.INVISIBLE);
                    holder.rightUpgradeArrow.setImageResource(ata.squid.common.R.drawable.icon_tower_upgrade);
                    holder.rightUpgradeArrow.setVisibility(holder.rightUpgrade.getVisibility());
                }
            }

            holder.rightDoor.setOnClickListener(rightClickListener);
            holder.rightBuilding.setOnClickListener(rightClickListener);

            // floor is one-based, so the label reads worldFloor + 1.
            holder.floorNumber.setText(Integer.toString(floor));

            // The explored look removes the mask, signs and banner and enables both doors. The
            // other branch draws the construction dressing and disables the doors, and taps on the
            // mask show an under-construction alert.
            if (explored) {
                holder.disableMask.setVisibility(View.GONE);
                holder.constructionSignLeft.setVisibility(View.GONE);
                holder.constructionSignRight.setVisibility(View.GONE);
                holder.constructionBanner.setVisibility(View.GONE);

                holder.leftDoor.setEnabled(true);
                holder.rightDoor.setEnabled(true);
            } else {
                holder.disableMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.showAlertDialog(KingdomActivity.this, getString(R.string.dorm_tower_under_construction_message), getString(R.string.dorm_tower_under_construction_title));
                    }
                });

                setUpConstructionView(holder, worldFloor);

                holder.leftDoor.setEnabled(false);
                holder.rightDoor.setEnabled(false);
            }

            return view;
        }
    }

    /**
     * Varies the construction decoration by floor index so neighbouring floors don't look the
     * same. Even indices show the left sign and odd ones the right. Each sign is unflipped only
     * for one residue mod 3, and the banner is chosen by (position * 3) % 4. Example: position 5
     * shows the right sign flipped (5 % 3 = 2) and banner 3 (15 % 4); position 6 shows the left
     * sign unflipped and banner 2. It also makes the disable mask visible.
     */
    public void setUpConstructionView(final ViewHolder holder, int position) {
        // Determine which sign should be visible
        if (position % 2 == 0) {
            holder.constructionSignLeft.setVisibility(View.VISIBLE);
            holder.constructionSignRight.setVisibility(View.GONE);
        } else {
            holder.constructionSignLeft.setVisibility(View.GONE);
            holder.constructionSignRight.setVisibility(View.VISIBLE);
        }

        holder.constructionSignLeft.setImageResource((position % 3 == 0) ? ata.squid.common.R.drawable.constructionsign : R.drawable.constructionsign_flipped);
        holder.constructionSignRight.setImageResource((position % 3 == 1) ? ata.squid.common.R.drawable.constructionsign : R.drawable.constructionsign_flipped);

        int[] banners = new int[] { ata.squid.common.R.drawable.constructionbanner0, ata.squid.common.R.drawable.constructionbanner1, ata.squid.common.R.drawable.constructionbanner2, ata.squid.common.R.drawable.constructionbanner3 };
        holder.constructionBanner.setVisibility(View.VISIBLE);
        holder.constructionBanner.setImageResource(banners[(position * 3) % banners.length]);

        holder.disableMask.setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for a covered slot. It confirms the price, buys the land and refreshes the
     * tower on success.
     */
    public class ExploreLandListener implements View.OnClickListener {
        private final long location;
        private final World world;

        public ExploreLandListener(long location, World world) {
            this.location = location;
            this.world = world;
        }

        @Override
        public void onClick(View v) {
            // Viewing someone else's tower makes the tap do nothing.
            if (!isOwnKingdom) return;

            // The dialog field blocks a second confirmation while one is on screen, for example
            // after a quick double tap.
            if (rentDormDialog != null && rentDormDialog.isShowing()) {
                // Confirmation dialog is already showing
                return;
            }

            // The confirmation text shows the world's next land cost formatted as a decimal.
            rentDormDialog = ActivityUtils.showConfirmationDialog(KingdomActivity.this,ActivityUtils.tr(R.string.kingdom_explore_confirm,TunaUtility.formatDecimal(world.getNextLandCost())),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Bundle params = new Bundle();

                            // The location is a single-bit mask, so log base 2 gives its bit
                            // index; for example 256 becomes 8. The index, not the mask, is
                            // logged.
                            params.putLong("location", (int)Math.round(Math.log(location) / Math.log(2)));
                            params.putInt("world", world.getId());

                            // The purchase runs remotely under a progress callback labelled with
                            // the exploring text; the overrides below decide what happens on the
                            // result.
                            core.purchaseManager.buyLand(world.getId(), location, new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_exploring)) {
                                @Override
                                public void onResult(Void v) throws RemoteClient.FriendlyException {
                                    core.firebaseAnalytics.logEvent(FIREBASE_BUY_LAND_SUCCESS_TAG, params);

                                    ActivityUtils.makeToast(KingdomActivity.this, R.string.kingdom_explored, Toast.LENGTH_LONG).show();

                                    // The explored height is compared before and after
                                    // recalculation. Only a new floor sets newFloor for the popup
                                    // and scrolls the list by one row.
                                    int previous = highestExplored;
                                    calculateHighestExplored();

                                    if (highestExplored != previous) {
                                        shouldAnimate = true;
                                        newFloor = true;
                                        dorm.smoothScrollByOffset(1);
                                    }

                                    // The list must be refreshed after calculateHighestExplored,
                                    // because getCount reads the updated height.
                                    adapter.notifyDataSetChanged();
                                    updateRoomRentedNum();
                                    Bundle bundle = new Bundle();
                                    // After each purchase the number of rented rooms is logged as
                                    // the player's level.
                                    bundle.putLong("level", roomsRented);
                                    core.firebaseAnalytics.logEvent("level_up", bundle);
                                }

                                @Override
                                public void onFailure(RemoteClient.Failure e) {
                                    // An "insufficient" message, matched case-insensitively, is
                                    // treated as running out of cash. The player is offered the
                                    // jobs screen and onComplete is called in place of the
                                    // inherited failure handling; other failures go to
                                    // super.onFailure. The fail event is logged in both cases.
                                    if (e.friendlyMessage != null && e.friendlyMessage.toString().toLowerCase().contains("insufficient")) {
                                        ActivityUtils.showConfirmationDialog(KingdomActivity.this,getString(R.string.dorm_tower_do_jobs_prompt),new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        startActivityLogged(KingdomActivity.this, ActivityUtils.appIntent(MissionCommonActivity.class));
                                                    }
                                                },getString(R.string.dorm_tower_out_of_cash)
                                        );
                                        onComplete();
                                    } else {
                                        super.onFailure(e);
                                    }

                                    core.firebaseAnalytics.logEvent(FIREBASE_BUY_LAND_FAIL_TAG, params);
                                }
                            });
                        }
                    }, getString(R.string.kingdom_confirm_buy_land_title));
        }
    }

    /**
     * Click handler for an uncovered slot without a building. It opens the building purchase
     * screen for this world and slot, and the result comes back to onActivityResult, which
     * refreshes the list.
     */
    public class BuyBuildingListener implements View.OnClickListener {
        private World world;
        private final long location;

        public BuyBuildingListener(long location, World world) {
            this.location = location;
            this.world = world;
        }

        @Override
        public void onClick(View v) {
            if (!isOwnKingdom) return;

            // The world id and land bit travel as extras so the purchase screen knows which slot
            // to fill.
            Intent intent = new Intent(getBaseContext(),KingdomBuyTiredBuildingActivity.class);
            Bundle extras = new Bundle();

            extras.putInt("world_id", world.getId());
            extras.putLong("location_id",location);

            intent.putExtras(extras);
            startActivityForResultLogged(KingdomActivity.this, intent, REQUEST_BUY_BUILDING);
        }
    }

    /**
     * Click handler for a built slot. It opens the building info screen and, unlike the other two
     * handlers, also works on towers that aren't the player's own, passing is_own so the info
     * screen knows.
     */
    public class BuildingInfoListener implements View.OnClickListener {
        private final long location;
        private World world;

        public BuildingInfoListener(long location, World world) {
            this.location = location;
            this.world = world;
        }

        @Override
        public void onClick(View v) {
            // The building is read from the world at click time, so the screen gets the slot's
            // current level and unit count, and the slot must still hold a building.
            Building building = world.getLandSlot(location).getBuilding();

            Intent intent = ActivityUtils.appIntent(KingdomBuildingInfoActivity.class);

            intent.putExtra("building_id", building.getId());
            intent.putExtra("level", building.getLevel());
            intent.putExtra("unit_count", building.getUnitCount());
            intent.putExtra("is_own",isOwnKingdom);
            intent.putExtra("world",world.getId());
            intent.putExtra("land_id",location);
            startActivityForResultLogged(KingdomActivity.this, intent, REQUEST_BUILDING_INFO);
        }
    }

    /**
     * Countdown text in the ceiling header, written by onTick and by the guild observer.
     */
    MagicTextView boardTimer;
    /**
     * Zero-based index of the highest floor the tower shows, set by calculateHighestExplored; it
     * controls the row count and the explored check.
     */
    protected int highestExplored;
    /**
     * Number of uncovered lands across all worlds, shown as "rented/total".
     */
    protected int roomsRented = 0;
    /**
     * Set in onCreate and cleared after its first use in setupView, so only the first setup jumps
     * the list to the top floor.
     */
    public boolean scrollToTop;
    private ImageView skyView;
    private ImageView starsView;
    protected boolean isOwnKingdom;
    View base;
    ObserverActivity.Observes<GuildInfo> guildInfoChanged;
    GuildInfo playerGuildInfo;
    private View roof;
    /**
     * Raised after a successful explore adds a floor, and consumed by the first getView that draws
     * that floor.
     */
    protected boolean newFloor = false;
    /**
     * Prop slot indices chosen by generateProps.
     */
    HashSet<Integer> propLocations;
    protected int userId;

    /**
     * Decoration slots per floor used when sizing the prop pool.
     */
    private final int PROP_SLOTS_PER_FLOOR = 4;
    /**
     * Shared pulse animation for empty-slot placeholders, built in onCreate.
     */
    private Animation fadeInOut;
    private boolean shouldAnimate = false;
    /**
     * Last explore confirmation dialog, kept so a second one is not opened while it shows.
     */
    private InfoAlertDialog rentDormDialog;
    /**
     * Ticker behind the party countdown; this activity observes it while a party is scheduled or
     * running.
     */
    public ObservableTickableTimer partyCountdown = new ObservableTickableTimer();

    public DormAdapter adapter;
    /**
     * The floor list, with its state saved by the injector.
     */
    @Injector.InjectView(saveState = true, value = R.id.dorm_list_view)
    private ListView dorm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Alpha goes from 0 to 1 over 2000 ms, then reverses, without end, so a placeholder fades
        // in and out on a 4 second cycle.
        fadeInOut = new AlphaAnimation(0.0f, 1.0f);
        fadeInOut.setInterpolator(new DecelerateInterpolator());
        fadeInOut.setDuration(2000);
        fadeInOut.setRepeatCount(Animation.INFINITE);
        fadeInOut.setRepeatMode(Animation.REVERSE);

        core.firebaseAnalytics.logEvent(FIREBASE_DORM_TOWER_VISITED_TAG, new Bundle());
        scrollToTop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cleared and guild observation dropped whenever the screen leaves the
        // foreground or is destroyed, so neither can update detached views.
        partyCountdown.clear();
        if(playerGuildInfo != null)
        stopObserving(playerGuildInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        partyCountdown.clear();
        if(playerGuildInfo != null)
        stopObserving(playerGuildInfo);
    }

    /**
     * Nothing to do on login for this screen.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }

    /**
     * Walks every land of every world in order. Each uncovered land at index i marks floor
     * roomBase + i / 2 as explored and adds to roomsRented. While every land seen so far is
     * uncovered, it also tracks the highest fully rented floor. The result is the larger of the
     * highest floor with any uncovered land and the floor just above the unbroken run. Example:
     * lands 0 to 3 uncovered and land 4 covered give highestExplored 1 and a full run through
     * floor 1, so the result is 2 and three rows are shown. With no uncovered land the field keeps
     * its previous value.
     */
    private void calculateHighestExplored() {
        roomsRented = 0;
        int roomBase = 0;
        int highestConsecutiveWorld = 0;
        boolean isConsecutive = true;

        List<World> worlds = core.accountStore.getProperty().getAllWorlds();

        for (int world = 0; world < worlds.size(); world++) {
            World currWorld = worlds.get(world);

            for (int i = 0; i < currWorld.getLands().size(); i++) {
                if (currWorld.getLands().get(i).isUncovered()) {
                    // Two lands per floor, so land i of a world sits on floor i / 2 above
                    // roomBase.
                    highestExplored = roomBase + (i / 2);
                    if (isConsecutive) {
                        // (i + 1) / 2 - 1 is the last floor whose two lands are both uncovered: i
                        // = 0 gives -1 and i = 1 gives 0.
                        highestConsecutiveWorld = roomBase + (i + 1) / 2 - 1;
                    }

                    roomsRented++;
                } else {
                    // One covered land ends the unbroken run for the rest of the walk, across
                    // worlds as well.
                    isConsecutive = false;
                }
            }

            // The next world's floors are numbered from just above the highest explored floor
            // found so far.
            roomBase = highestExplored + 1;
        }

        // Adding one to the run exposes the next floor to buy into, even when no land on it is
        // uncovered yet.
        highestExplored = Math.max(highestExplored, highestConsecutiveWorld + 1);
    }

    // Picks prop slots deterministically, seeded from the user id
    private void generateProps() {
        // The pool has four slots per floor. Example: 62 lands gives 31 floors and 124 slots.
        int numRooms = getTotalLandCount();
        int numProps = numRooms / 2 * PROP_SLOTS_PER_FLOOR;
        // Masking the inverted user id to 31 bits and adding 2^31 gives a fixed, non-negative
        // value between 2^31 and 2^32 - 1 for each user, so every visit picks the same props.
        long rand = (long) (0x7FFFFFFF & (~userId)) + (long) Math.pow(2, 31);
        int maxVal = numProps + 1;
        // The square root of a value below maxVal squared is at most maxVal - 1, so count falls
        // between 1 and maxVal. Example: maxVal 125 and a remainder of 10000 give sqrt 100 and
        // count 25; an odd seed halves that to 12.
        int count = maxVal - (int) Math.sqrt(rand % (maxVal * maxVal));
        int numVals = Math.min(rand % 2 == 1 ? count / 2 : count, numProps);
        maxVal = numProps;

        HashSet<Integer> locations = new HashSet<Integer>(numVals);
        // The candidate list holds slot indices 0 to numProps - 1; removing each pick keeps the
        // chosen slots distinct. With no lands numVals is 0 and the loop never runs.
        ArrayList<Integer> pool = new ArrayList<Integer>(maxVal);

        for (int i = 0; i < maxVal; i++) {
            pool.add(i);
        }

        for (int i = numVals; i > 0; i--) {
            // The seed is shifted by i % 7 bits to vary each pick, and the modulo keeps the
            // position inside the shrinking pool.
            int position = (int)((rand >> (i % 7)) % pool.size());

            locations.add(pool.get(position));

            pool.remove(position);
        }

        propLocations = locations;
    }

    /**
     * Restarts the player stats observation so it starts again with current values, then redraws
     * the floors.
     */
    public void update() {
        playerStats.stopObservation();
        playerStats.startObservation();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning screen may have changed land or buildings, so the list is refreshed when
        // the adapter exists.
        if(adapter != null) update();

        if (requestCode == REQUEST_BUILDING_INFO) {
            if (resultCode == KingdomBuildingInfoActivity.RESULT_REFUND) {
                // A refund result expects data carrying refund_amount; the toast shows 0 when the
                // extra is absent.
                ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.kingdom_refund, data.getLongExtra("refund_amount",0)), Toast.LENGTH_LONG).show();
            } else if (resultCode == KingdomBuildingInfoActivity.RESULT_UPGRADED) {
                ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.kingdom_upgraded), Toast.LENGTH_SHORT).show();

                // After an upgrade, the info screen for the same slot is reopened from the current
                // model with no transition, so it comes back showing the new level.
                if (data != null && data.hasExtra("land_id") && data.hasExtra("world")) {
                    long landId = data.getExtras().getLong("land_id");
                    int worldId = data.getExtras().getInt("world");
                    Building building = getWorld(worldId).getLandSlot(landId).getBuilding();

                    Intent intent = ActivityUtils.appIntent(KingdomBuildingInfoActivity.class);

                    intent.putExtra("building_id", building.getId());
                    intent.putExtra("level", building.getLevel());
                    intent.putExtra("unit_count", building.getUnitCount());
                    intent.putExtra("is_own", isOwnKingdom);
                    intent.putExtra("world", worldId);
                    intent.putExtra("land_id", landId);
                    startActivityForResultLogged(this, intent, REQUEST_BUILDING_INFO);
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    public void setupView() {
        super.setupView();

        // With no user_id extra the screen uses the logged-in player's id, which makes
        // isOwnKingdom true.
        userId = getIntent().getIntExtra("user_id", core.accountStore.getPlayer().userId);

        isOwnKingdom = userId == core.accountStore.getPlayer().userId;

        // The own tower uses the shell layout with the rented counter and bank shown and the mini
        // profile hidden; other towers use the plain layout.
        if (isOwnKingdom) {
            setContentViewWithMiniShell(R.layout.kingdom, R.color.purple);
            findViewById(R.id.room_rented_text_container).setVisibility(View.VISIBLE);
            findViewById(R.id.player_stats_mini_profile_container).setVisibility(View.GONE);
            findViewById(R.id.player_stats_atm_container).setVisibility(View.VISIBLE);
        } else {
            setContentView(R.layout.kingdom);
        }

        setTitle(R.string.kingdom_title);

        if (scrollToTop) {
            // The listener waits for the first layout pass, selects the first row after the
            // headers, which is the top floor, and then removes itself so it runs once.
            dorm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    dorm.setSelectionAfterHeaderView();
                    dorm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            scrollToTop = false;
        }

        skyView = findImageViewById(R.id.dorm_sky);
        starsView = findImageViewById(R.id.dorm_stars);

        // The base is the list footer, drawn below floor 1; it holds one of the rented counters
        // and the left upgrade views the party code toggles.
        base = getLayoutInflater().inflate(R.layout.dorm_base, null);
        if (core.isNewDormBackgroundEnabled) {
            ((ImageView) base.findViewById(R.id.dorm_base_image)).setImageResource(ata.squid.common.R.drawable.lvl0_dorm);
        }

        dorm.addFooterView(base);

        // Headers are added in order, so the roof comes first and the ceiling with the party board
        // sits below it.
        roof = getLayoutInflater().inflate(R.layout.dorm_roof, null);
        dorm.addHeaderView(roof);

        View ceil = getLayoutInflater().inflate(R.layout.dorm_ceil, null);
        boardTimer = (MagicTextView) ceil.findViewById(R.id.dorm_ceil_timer_text);
        dorm.addHeaderView(ceil);

        // Redraws the ceiling's party board from guild info. It first clears the countdown, and it
        // does nothing more when there is no guild info or the guild id is 0.
        guildInfoChanged = new BaseObserves<ata.squid.core.models.player.GuildInfo>() {

            @Override
            public void onUpdate(final GuildInfo update, Object route) {
                partyCountdown.clear();

                if (update != null && update.guildId != 0) {

                    // View changes wait for the ceiling header's next layout, and the listener
                    // removes itself so each update is applied once.
                    ceil.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            ceil.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            try {
                                ImageView baseImage = ceil.findViewById(R.id.dorm_ceil_base_image);
                                TextView boardTitle = (MagicTextView) ceil.findViewById(R.id.dorm_ceil_board_title);
                                ImageView enterParty = ceil.findViewById(R.id.dorm_ceil_enter_party);
                                ImageView bubble = ceil.findViewById(R.id.dorm_ceil_bubble);
                                ImageView bubbleIcon = ceil.findViewById(R.id.dorm_ceil_bubble_icon);
                                ImageView leftUpgrade = base.findViewById(R.id.dorm_left_upgrade);
                                ImageView leftUpgradeHammer = base.findViewById(R.id.dorm_left_upgrade_hammer);

                                // A nonzero instance state means a party is scheduled or running.
                                // Before its start time the board counts down to the start; after
                                // it, the board counts down to the end and the enter button,
                                // bubble and icon all open the party.
                                if (update.instanceState != 0) { // IS PARTY
                                    if ((long)core.getCurrentServerTime() < update.instanceStateStart) { // Is before start time

                                        baseImage.setImageResource(ata.squid.common.R.drawable.floor_party_off);
                                        boardTitle.setText("STARTS IN");
                                        enterParty.setVisibility(View.VISIBLE);
                                        enterParty.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ActivityUtils.showAlertDialog(KingdomActivity.this,"A Party is starting soon! Come back when the timer is done, or use a Party Yacht to start it instantly!");
                                            }
                                        });
                                        bubble.setVisibility(View.GONE);
                                        bubbleIcon.setVisibility(View.GONE);

                                    } else { // Party is currently on

                                        baseImage.setImageResource(ata.squid.common.R.drawable.floor_party_on);
                                        boardTitle.setText("ENDS IN");

                                        enterParty.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                openParty(update);
                                            }
                                        });
                                        enterParty.setVisibility(View.VISIBLE);

                                        bubble.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                openParty(update);
                                            }
                                        });
                                        bubble.setVisibility(View.VISIBLE);
                                        bubbleIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                openParty(update);
                                            }
                                        });
                                        bubbleIcon.setVisibility(View.VISIBLE);


                                        // While a party runs, the left upgrade views in the base
                                        // footer are hidden; the branch for no party shows them
                                        // again.
                                        leftUpgrade.setVisibility(View.GONE);
                                        leftUpgradeHammer.setVisibility(View.GONE);
                                    }
                                    // The countdown starts for both the scheduled and the running
                                    // party; onTick picks which time to count toward.
                                    startPartyTimer();
                                } else { // IS NOT PARTY

                                    baseImage.setImageResource(ata.squid.common.R.drawable.floor_party_off);

                                    enterParty.setVisibility(View.VISIBLE);
                                    enterParty.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityUtils.showAlertDialog(KingdomActivity.this,"There's no Party happening soon. Ask your Club's Admins to start one, or complete some Jobs in the meantime");
                                        }
                                    });
                                    bubble.setVisibility(View.GONE);
                                    bubbleIcon.setVisibility(View.GONE);
                                    // With no party the board shows a dashed placeholder, because
                                    // no timer runs to write it.
                                    boardTimer.setText("-- : -- : --");
                                    leftUpgrade.setVisibility(View.VISIBLE);
                                    leftUpgradeHammer.setVisibility(View.VISIBLE);
                                }

                                ImageView guildImage = ceil.findViewById(R.id.dorm_ceil_guild_image);
                                // The guild avatar is fetched with the club placeholder as its
                                // default, and tapping it opens the guild profile screen.
                                core.mediaStore.fetchGroupAvatarImage(update.guildAvatarId,ata.squid.common.R.drawable.placeholder_clubavatar,guildImage);
                                guildImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
                                        startActivityLogged(KingdomActivity.this, intent);
                                    }
                                });
                            } catch (Exception e) {
                                // Failures while updating the ceiling views are ignored
                            }
                        }
                    });
                }
            }
        };

        // Registers the observer and runs it once with the current value, so the ceiling is filled
        // without waiting for a change.
        observe(playerGuildInfo = core.accountStore.getGuildInfo(),guildInfoChanged);
        guildInfoChanged.onUpdate(playerGuildInfo, null);

        adapter = new DormAdapter();
        dorm.setAdapter(adapter);

        // Positions the list near the bottom floor; on the first setup the layout listener
        // registered above then moves it to the top on the next layout pass.
        dorm.setSelection(getTotalLandCount() / 2); // Start at bottom of the dorm

        // The height must be computed before refreshing the adapter, because its row count is read
        // from highestExplored; roomsRented from the same pass feeds updateRoomRentedNum.
        calculateHighestExplored();
        adapter.notifyDataSetChanged();
        generateProps();
        updateRoomRentedNum();

        // Marks the dorm tower item in the side menu as active and removes its click handler, so
        // choosing the current screen does nothing.
        ImageView hamburgerDormTowerIcon = this.findViewById(R.id.menu_dorm_tower_icon);
        hamburgerDormTowerIcon.setImageResource(ata.squid.common.R.drawable.hamburger_ico_dorm_tower_active);
        TextView hamburgerDormTowerText = this.findViewById(R.id.menu_dorm_tower_text);
        hamburgerDormTowerText.setTextColor(getResources().getColor(R.color.ui_light_purple));
        RelativeLayout hamburgerDormTower = this.findViewById(R.id.btn_menu_dormtower);
        hamburgerDormTower.setOnClickListener(null);
    }

    /**
     * Opens the party screen for the guild's current instance; group mission type 2 uses
     * PartyActivity and other types use the group mission status screen. A cancellable progress
     * dialog stays up while the user's guild is fetched, and cancelling it finishes this activity.
     * Success hides the dialog and launches the screen; failure hides it and shows an alert.
     */
    public void openParty(GuildInfo update) {
        final Intent partyIntent = ActivityUtils.appIntent(update.instanceGroupMissionType == 2 ? PartyActivity.class : GroupMissionStatusCommonActivity.class);
        partyIntent.putExtra("guild_id",update.guildId);
        partyIntent.putExtra("instance_id",update.instanceId);
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(KingdomActivity.this,getString(R.string.guild_event_loading_party),true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                finish();
            }
        } );
        GuildProfile.getGuildForUser(new RemoteClient.Callback<GuildProfile>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                ActivityUtils.hideProgressDialog(dialog);
                ActivityUtils.showAlertDialog(KingdomActivity.this, "Please restart your game");
            }

            @Override
            public void onSuccess(GuildProfile guildProfile) {
                ActivityUtils.hideProgressDialog(dialog);
                startActivityLogged(KingdomActivity.this, partyIntent);
            }
        });
    }

    /**
     * Starts the ticker and registers this activity, so onTick begins updating the board.
     */
    final void startPartyTimer(){
        partyCountdown.start();
        partyCountdown.addObserver(this);
    }


    @Override
    public void onTick() {
        if(playerGuildInfo == null) {
            partyCountdown.removeObserver(this);
            return;
        }
        if (playerGuildInfo.instanceState != 0) {
            long beginOrEnd = -1;
            if (core.getCurrentServerTime() < playerGuildInfo.instanceStateStart) {
                beginOrEnd = playerGuildInfo.instanceStateStart;
            } else {
                beginOrEnd = playerGuildInfo.instanceStateEnd;
            }
            int timeLeft = (int) beginOrEnd - core.getCurrentServerTime();
            boardTimer.setText(Utility.formatHHMMSS(timeLeft));
            if (timeLeft <= 0) {
                GuildInfo instance = core.accountStore.getGuildInfo();
                if (guildInfoChanged != null) {
                    guildInfoChanged.onUpdate(instance, null);
                }
            }
        }
    }

    /**
     * Writes roomsRented out of the total land count, for example "7/62", to the footer and roof
     * when they exist, and to the main counter only for the player's own tower, whose layout shows
     * it.
     */
    private void updateRoomRentedNum() {
        String roomRentedString = roomsRented + "/" + getTotalLandCount();

        if (base != null) {
            TextView text = base.findViewById(R.id.dorm_base_rented);
            text.setText(roomRentedString);
        }

        if (roof != null) {
            TextView text = roof.findViewById(R.id.dorm_roof_rented);
            text.setText(roomRentedString);
        }

        if (isOwnKingdom) {
            TextView mainText = findViewById(R.id.room_rented_text);
            mainText.setText(roomRentedString);
        }
    }

    public World getWorld(int id) {
        return core.accountStore.getProperty().getWorld(id);
    }

    /**
     * Lands across all worlds; half of this is the greatest number of floors the list can show.
     */
    public int getTotalLandCount() {
        return core.accountStore.getProperty().getTotalLandCount();
    }

    /**
     * Maps a zero-based floor index to a one-based world id at 31 floors per world. Example: 30
     * gives 1, 31 gives 2 and 62 gives 3.
     */
    public int getWorldFromIndex(int landIndex) {
        return (int)Math.floor((2.0 * landIndex) / 62) + 1;
    }

    /**
     * Opens the room detail screen as a new local session.
     */
    public void enterDorm(View v) {
        Intent intent = new Intent(this, ViewRoomDetailActivity.class);

        intent.putExtra("new_session",true);
        intent.putExtra("is_remote",false);
        startActivityLogged(this, intent);
    }

    /**
     * The tapped view must be a direct child of a floor row, because the row's tag holds its
     * ViewHolder; the popup is hidden.
     */
    public void openNewFloor(View v) {
        setNewFloorPopupVisibility((ViewHolder)((View) v.getParent()).getTag(), false);
    }

    private void setNewFloorPopupVisibility(ViewHolder holder, boolean visible) {
        if (visible) {
            (holder).newFloorBG.setVisibility(View.VISIBLE);
            (holder).newFloorButton.setVisibility(View.VISIBLE);
            (holder).newFloorText.setVisibility(View.VISIBLE);
        } else {
            (holder).newFloorBG.setVisibility(View.INVISIBLE);
            (holder).newFloorButton.setVisibility(View.INVISIBLE);
            (holder).newFloorText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The new background fetches the newer door art for any floor. The older background fetches
     * art only from OLD_DORMS_BASE_INDEX up and uses the bundled drawable below it. defaultResId
     * is passed to both fetch calls.
     */
    private void loadImageViewForDoor(int floorIndex, MediaStore.DormDoorType dormDoorType, ImageView destination, int defaultResId) {
        if (core.isNewDormBackgroundEnabled) {
            core.mediaStore.fetchDormDoorImageV3(floorIndex, dormDoorType, destination, defaultResId);
        } else if (floorIndex >= OLD_DORMS_BASE_INDEX) {
            core.mediaStore.fetchDormDoorImage(floorIndex, dormDoorType, destination, defaultResId);
        } else {
            destination.setImageResource(defaultResId);
        }
    }

    /**
     * Opens the jobs screen as a new session.
     */
    public void openJob(View v) {
        Intent intent = new Intent(this, MissionActivity.class);

        intent.putExtra("new_session",true);

        startActivityLogged(this, intent);
    }

    /**
     * Returns false when the core or its account store is missing; otherwise it is true when the
     * bank balance covers the world's next land cost.
     */
    private boolean shouldShowExplore(World world) {
        if (core == null || core.accountStore == null) return false;

        return core.accountStore.getBankAccount().getBalance() >= world.getNextLandCost();
    }

    /**
     * Returns false for a missing land, building or definition, for missing stats, or when no
     * stats entry exists for the next level, such as at the top level. Otherwise it compares the
     * balance with that entry's cost; for example a level 3 building checks the cost keyed 4.
     */
    private boolean shouldShowUpgrade(Land land) {
        if (land == null || land.getBuilding() == null || land.getBuilding().getBuilding() == null) return false;
        ImmutableMap<Integer,BuildingStats> stats = land.getBuilding().getBuilding().stats;
        if ( stats == null || !stats.containsKey(land.getBuilding().getLevel() + 1) ) return false;
        BuildingStats nextStat =  stats.get(land.getBuilding().getLevel() + 1);
        return core.accountStore.getBankAccount().getBalance() >= nextStat.cost;
    }

    /**
     * Plays the side-menu press effect, then shows the player's pets.
     */
    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    /**
     * Plays the side-menu press effect, then shows the player's room.
     */
    public void onRoomButtonClicked(View v) {
            hamburgerMenuButtonClickEffect(v);
            showRoom(this);
    }

    /**
     * Writes a fixed debug line through Logger, then starts the activity for a result; a null
     * intent is ignored and nothing is started.
     */
    public static void startActivityForResultLogged(androidx.activity.ComponentActivity activity, android.content.Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if(intent == null)
            return;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the method above for plain starts through any context: it logs, then returns
     * silently on a null intent.
     */
    public static void startActivityLogged(android.content.Context context, android.content.Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
            return;
        context.startActivity(intent);
    }

}

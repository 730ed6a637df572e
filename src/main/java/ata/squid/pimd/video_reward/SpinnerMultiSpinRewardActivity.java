/*
 * Shows the wheel results passed in the intent as a grid over a rotating background, with a
 * collect button that closes the screen. Tapping a grid item reads the reward from the view tag
 * and opens details by reward type: box or key items start a details activity, other items, points
 * and balance each open a details dialog. The rotation starts in onLogin and is stopped in
 * onPause.
 */
package ata.squid.pimd.video_reward;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.WheelReward;
import ata.squid.core.models.video_reward.WheelResult;
import ata.squid.pimd.R;

import com.safedk.android.utils.Logger;

import java.util.List;

public class SpinnerMultiSpinRewardActivity extends BaseActivity {

    public static final String ARGS_REWARDS_LIST = "rewards_list";
    private static final int MAX_SPAN_COUNT = 4;

    @Injector.InjectView(R.id.rewards_grid) private RecyclerView rewardsGrid;
    @Injector.InjectView(R.id.collect_button) private View collectButton;
    @Injector.InjectView(R.id.reward_radium) private ImageView rewardRadium;

    /**
     * Ignores views whose tag is not a WheelReward and reward types that fromInt cannot map; a
     * mapped type outside the three cases below does nothing.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();
            if(!(tag instanceof WheelReward)){
                return;
            }
            final WheelReward reward = (WheelReward) tag;
            final WheelReward.Type rewardType = WheelReward.Type.fromInt(reward.rewardType);
            if(rewardType == null) {
                return;
            }
            switch (rewardType){
                case ITEM:
                    // Looks the item up in the tech tree by the reward's sub id to decide between
                    // the box/key screen and the item dialog.
                    Item item = core.techTree.getItem(reward.rewardSubId);
                    if (item.isBox() || item.isKey()){
                        Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                        intent.putExtra("item_id", reward.rewardSubId);
                        intent.putExtra("reward_item", 0);
                        intent.putExtra("user_id", core.accountStore.getPlayer().userId);
                        startActivityLogged(SpinnerMultiSpinRewardActivity.this, intent);

                    } else {
                        ItemDetailsCommonDialog.showItemDetails(reward.rewardSubId,
                                core.accountStore.getPlayer().userId, true,
                                getSupportFragmentManager());
                    }
                    break;
                case POINTS:
                    ItemDetailsCommonDialog.showPointsItemDetails(
                            getSupportFragmentManager());
                    break;
                case BALANCE:
                    ItemDetailsCommonDialog.showBalanceItemDetails(
                            getSupportFragmentManager());
                    break;
            }
        }
    };

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.spinner_multi_spin_reward);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.infinite_rotation);
        rewardRadium.startAnimation(anim);

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerMultiSpinRewardActivity.this.finish();
            }
        });

        // A null or empty list leaves the grid with no layout manager or adapter, so only the
        // background and collect button show.
        final List<WheelResult> rewardsList = getIntent().getParcelableArrayListExtra(ARGS_REWARDS_LIST);

        if(rewardsList != null && !rewardsList.isEmpty()){
            // Columns equal the result count up to four: 2 results give 2 columns, 7 give 4
            // columns over two rows.
            int spanCount = Math.min(rewardsList.size(), MAX_SPAN_COUNT);
            final GridLayoutManager layoutManager = new GridLayoutManager(rewardsGrid.getContext(), spanCount);
            rewardsGrid.setLayoutManager(layoutManager);
            final WheelRewardAdapter adapter = new WheelRewardAdapter(rewardsList, onItemClickListener);
            rewardsGrid.setAdapter(adapter);
        }
    }

    /**
     * Stops the rotation started in onLogin.
     */
    @Override
    public void onPause(){
        super.onPause();
        rewardRadium.clearAnimation();
    }

    /**
     * Writes a fixed debug log line, then starts the activity; a null intent returns without
     * starting anything.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}

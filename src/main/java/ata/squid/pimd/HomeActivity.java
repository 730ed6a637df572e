/*
 * HomeActivity's onLogin sets up the group mission list and the options, timer and quest buttons.
 * It then handles one-shot requests: a channel unsubscribe and a support conversation carried in
 * the intent, and a review dialog flagged in the home preferences. onNewIntent copies the intent
 * requests onto the current intent so that the next onLogin acts on them. The shared tickable
 * timer drives onTick, which pushes the countdown into every visible card. The war, peace and
 * mission callbacks only change the adapter's state. The store promo is shown once per flag set,
 * and the cached promo is cleared after a purchase succeeds.
 */
package ata.squid.pimd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.quest.QuestlineCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile.GuildWarState;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.home.GroupMissionMenuViewAdapter;
import ata.squid.pimd.home.HomeOptionsDialogFragment;
import ata.squid.pimd.home.TimerItemsFragment;
import ata.squid.pimd.store.StorePromoDialog;
import ata.squid.pimd.widget.ReviewDialog;

/**
 * The home screen and launcher. The war and group mission states of HomeCommonActivity are shown
 * as cards in the group mission menu; the store promo is offered once after each login (the
 * login screen sets the flag).
 */
public class HomeActivity extends HomeCommonActivity implements StorePromoDialog.StorePromoPurchaseListener, ActivityNavigator {
    /**
     * Channel id sent by the chat screen when the user is too young for that channel.
     */
    private static final String EXTRA_UNSUBSCRIBE_CHANNEL = "unsubscribe_channel";

    /**
     * Read by onLogin and onTick, so the view must be injected before either runs; onTick walks
     * only its attached children.
     */
    @Injector.InjectView(R.id.home_group_mission_list) protected RecyclerView groupMissionList;

    /**
     * Created with the activity, since HomeCommonActivity.onLogin feeds it before the list view
     * exists.
     */
    private final GroupMissionMenuViewAdapter groupMissionAdapter = new GroupMissionMenuViewAdapter();

    @Override
    public void onLogin() {
        super.onLogin();

        groupMissionList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached after super.onLogin, so the first layout already shows any
        // mission or war state pushed while the parent logged in.
        groupMissionList.setAdapter(groupMissionAdapter);

        // Each click shows a new dialog instance, tagged with its class name in the fragment
        // manager.
        findViewById(R.id.home_options_button).setOnClickListener(v ->
                HomeOptionsDialogFragment.newInstance().show(getSupportFragmentManager(), HomeOptionsDialogFragment.class.getName()));
        findViewById(R.id.home_timer_items_button).setOnClickListener(v ->
                new TimerItemsFragment().show(getSupportFragmentManager(), TimerItemsFragment.class.getName()));
        // The quest phone opens the stories, as it does on the tutorial's home.
        findViewById(R.id.quest_phone_button).setOnClickListener(v ->
                startActivity(ActivityUtils.appIntent(QuestlineCommonActivity.class)));

        Intent intent = getIntent();
        // The default of 0 is never used, because hasExtra is checked first; the extra is removed
        // afterwards so a repeated onLogin on the same intent does not unsubscribe again.
        if (intent.hasExtra(EXTRA_UNSUBSCRIBE_CHANNEL)) {
            core.publicChatStore.chatChannelSettings.setChannelSubscriptionStatus(intent.getIntExtra(EXTRA_UNSUBSCRIBE_CHANNEL, 0), false);
            intent.removeExtra(EXTRA_UNSUBSCRIBE_CHANNEL);
        }
        // The key is a string resource, shared with the support notification that sets it.
        String helpshiftExtra = getString(R.string.helpshift_show_conversation_extra);
        if (intent.getBooleanExtra(helpshiftExtra, false)) {
            // Removed before the conversation opens, so later onLogin calls on this intent do not
            // reopen it.
            intent.removeExtra(helpshiftExtra);
            core.helpshiftManager.showConversation(this);
        }

        // Cleared again in HomeCommonActivity.onPause.
        tickableTimer.addObserver(this);
        // The observer is added before the timer starts, so the first tick already reaches this
        // activity.
        tickableTimer.start();

        // Set when a finished quest's answer asks for a review (QuestActivity, QuestResultActivity).
        SharedPreferences prefs = getSharedPreferences(HOME_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean("shouldShowReviewDialog", false)) {
            // commit writes the cleared flag synchronously before the dialog appears, so each time
            // the flag is set the review dialog is offered exactly once.
            prefs.edit().putBoolean("shouldShowReviewDialog", false).commit();
            new ReviewDialog().show(getSupportFragmentManager(), ReviewDialog.class.getName());
        }
    }

    public void onPetsButtonClicked(View button) {
        // Plays the menu button effect, then opens the player's own pets; onRoomButtonClicked does
        // the same for the room.
        hamburgerMenuButtonClickEffect(button);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showRoom(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This screen's extras are moved onto the current intent and handled at the next onLogin.
        if (intent.hasExtra(EXTRA_UNSUBSCRIBE_CHANNEL)) {
            // Only a present key is copied; when the new intent lacks it, any pending value on the
            // current intent is left as is.
            getIntent().putExtra(EXTRA_UNSUBSCRIBE_CHANNEL, intent.getIntExtra(EXTRA_UNSUBSCRIBE_CHANNEL, 0));
        }
        String helpshiftExtra = getString(R.string.helpshift_show_conversation_extra);
        if (intent.getBooleanExtra(helpshiftExtra, false)) {
            // Only a true value is carried over, so a new intent can add a pending conversation
            // request but never cancel one.
            getIntent().putExtra(helpshiftExtra, true);
        }
    }

    @Override
    public void onTick() {
        super.onTick();
        // The cards only refresh their countdown when ticked.
        for (int i = 0; i < groupMissionList.getChildCount(); i++) {
            // Every attached holder is cast to MenuItemViewHolder, so the list must only ever hold
            // that holder type or the cast throws.
            RecyclerView.ViewHolder holder = groupMissionList.getChildViewHolder(groupMissionList.getChildAt(i));
            ((GroupMissionMenuViewAdapter.MenuItemViewHolder) holder).tickTimer();
        }
    }

    @Override
    public void displayGroupMission(GroupMissionInstance groupMissionInstance) {
        groupMissionAdapter.setActiveGroupMission(groupMissionInstance);
    }

    @Override
    public void displayGlobalMission(GroupMissionInstance groupMissionInstance) {
        groupMissionAdapter.setActiveGlobalGroupMission(groupMissionInstance);
    }

    @Override
    public void showPeaceState() {
        // Peace clears both the war card and the guild mission card, leaving only the global
        // mission card possibly shown.
        groupMissionAdapter.setWarState(null);
        groupMissionAdapter.setActiveGroupMission(null);
    }

    /**
     * The war card takes the place of the guild's group mission card.
     */
    @Override
    public void showWarState(GuildWarState warState) {
        // The mission is cleared before the war state is set, so the two cards are never set at
        // once.
        groupMissionAdapter.setActiveGroupMission(null);
        groupMissionAdapter.setWarState(warState);
    }

    @Override
    public void setUpStorePromo() {
        SharedPreferences prefs = getSharedPreferences(HOME_PREFS, MODE_PRIVATE);
        Product product = core.androidStoreManager.getCachedPromoProduct();
        // If any check fails, the method returns without touching the flag, so the promo can still
        // be offered on a later call once an active promo product is cached.
        if (!prefs.getBoolean("shouldShowStorePromoDlg", false) || product == null || !product.isPromoActive()) {
            return;
        }
        // Cleared before the dialog shows, so one login flag gives at most one promo dialog.
        prefs.edit().putBoolean("shouldShowStorePromoDlg", false).commit();
        StorePromoDialog.newInstance(product).show(getSupportFragmentManager(), StorePromoDialog.class.getName());
    }

    @Override
    public void onPurchaseStorePromo(String productId) {
        // The purchase runs with this activity; a failure is ignored and leaves the cached promo
        // unchanged.
        core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // A null result means no purchase completed, so the promo stays cached.
                if (result != null) {
                    core.androidStoreManager.updateCachedPromoProduct(null);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
        });
    }

    @Override
    public void onDismissStorePromo() {}
}

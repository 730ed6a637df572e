/*
 * Base activity for another player's profile, with static helpers that route a user id to either
 * the own-profile or the remote-profile activity. startProfileActivity also keeps a
 * per-application "RemoteProfile" activity count; when incrementing reports true it resets the
 * count and relaunches Home before opening the profile. The matching decrement happens in
 * handleBackPress. ItemGridAdapter turns item ids into known tech-tree Items sorted in descending
 * order, and subclasses fill the cells. The moderator dialog callbacks either open a custom-reason
 * dialog or send a user report.
 */
package ata.squid.common.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.ModeratorDialog;
import ata.squid.common.R;
import ata.squid.common.allies.CustomReasonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.safedk.android.utils.Logger;

/**
 * Base activity for viewing another player's profile
 *
 */

public abstract class ViewProfileCommonActivity extends BaseIABActivity
        implements ModeratorDialog.ModeratorDialogListener {
    /**
     * Home is started with CLEAR_TOP and NEW_TASK before the profile intent, so the profile opens
     * on top of Home.
     */
    public static void startProfileActivity(Context context, int uid){
        SquidApplication app = (SquidApplication)context.getApplicationContext();
        final Intent intent;

        // Compares against the logged-in player's id through the shared application instance.
        if(uid == SquidApplication.sharedApplication.accountStore.getPlayer().userId)
        {
            intent = ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class);
            // Opening the player's own profile always resets the remote-profile count.
            app.resetActivityCount();
            Intent referrer = ActivityUtils.appIntent(HomeCommonActivity.class);
            referrer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(context, referrer);
        }
        else
        {
            intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
            intent.putExtra("user_id", uid);

            if(app.incrementActivityCount("RemoteProfile"))
            {
                app.resetActivityCount();
                Intent referrer = ActivityUtils.appIntent(HomeCommonActivity.class);
                referrer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityLogged(context, referrer);
                // Counts the profile about to open after the reset, so the new sequence starts at
                // one.
                app.incrementActivityCount("RemoteProfile");
            }
        }
        startActivityLogged(context, intent);
    }

    /**
     * Builds the same routing intent as startProfileActivity but neither starts it nor touches the
     * activity count.
     */
    public static Intent viewProfile(Context context, int uid){
        final Intent intent;

        if(uid == SquidApplication.sharedApplication.accountStore.getPlayer().userId)
        {
            intent = ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class);
        }

        else
        {
            intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
            intent.putExtra("user_id", uid);
        }

        return intent;
    }

    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public boolean handleBackPress() {
        // Undoes one RemoteProfile increment from startProfileActivity before the normal back
        // handling runs.
        SquidApplication app = (SquidApplication)this.getApplication();
        app.decrementActivityCount("RemoteProfile");
        return super.handleBackPress();
    }
    
    public abstract void setProfileContent();

    /**
     * Empty by default; subclasses override it to react to profile updates.
     */
    public void onProfileChange(Profile profile, Object extra) {
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }
    
    public class ItemGridAdapter extends BaseAdapter {
        protected final ImmutableList<Item> items;
        protected final ImmutableMap<Integer, Integer> counts;

        /**
         * By default the grid shows counts and is not clickable; showCount and setClickable change
         * these flags.
         */
        protected boolean showCount = true;
        protected boolean clickable = false;

        public ItemGridAdapter(ImmutableList<Integer> itemIDs) {
            ImmutableList.Builder<Item> theItems = processItems(itemIDs);
            // Sorts by Item natural order and reverses it, so the highest-ranked item comes first;
            // this constructor sets counts to null.
            items = Ordering.natural().immutableSortedCopy(theItems.build()).reverse();
            counts = null;
        }

        public ItemGridAdapter(ImmutableList<Integer> itemIDs, ImmutableMap<Integer, Integer> counts) {
            ImmutableList.Builder<Item> theItems = processItems(itemIDs);
            items = Ordering.natural().immutableSortedCopy(theItems.build()).reverse();
            this.counts = counts;
        }

        /**
         * Ids with no tech-tree Item are dropped, and duplicate ids stay duplicated; for ids [5,
         * 9, 5] with 9 unknown, the result holds item 5 twice.
         */
        private ImmutableList.Builder<Item> processItems(ImmutableList<Integer> itemIDs)
        {
            ImmutableList.Builder<Item> theItems = new ImmutableList.Builder<>();

            for (int i : itemIDs)
            {
                Item item = core.techTree.getItem(i);
                if(item != null)
                    theItems.add(item);
            }
            return theItems;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_select_item, parent, false);
            }

            return view;
        }

        public void showCount(boolean value) {
            showCount = value;
        }
        public void setClickable(boolean value) {
            clickable = value;
        }
    }

    public ItemGridAdapter makeItemGridAdapter(ImmutableList<Integer> itemIDs) {
        return new ItemGridAdapter(itemIDs);
    }
    public ItemGridAdapter makeItemGridAdapter(ImmutableList<Integer> itemIDs,
                                               ImmutableMap<Integer, Integer> counts) {
        return new ItemGridAdapter(itemIDs, counts);
    }

    @Override
    public void onCustomButton(int reportedUserId, String msg) {
        // Opens a dialog where the user gives a custom reason for reporting this user.
        CustomReasonDialog dialog = new CustomReasonDialog(msg, reportedUserId, this);
        dialog.show(getSupportFragmentManager(), "CustomReasonDialog");
    }

    @Override
    public void onSendModeratorAction(int reportedUserId, String reason, String action) {
        // Only the report-user action is handled; any other action does nothing. The progress
        // callback shows the reporting text, and a toast confirms success.
        if (action == ModeratorManager.ACTION_REPORT_USER) {
            core.moderatorManager.reportUser(reportedUserId, reason, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.view_profile_reporting)) {
                @Override
                public void onResult(Void result) throws RemoteClient.FriendlyException {
                    ActivityUtils.makeToast(ViewProfileCommonActivity.this, ActivityUtils.tr(R.string.view_profile_user_reported_success), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

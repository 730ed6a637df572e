/*
 * Lets the player pick one custom group mission action and hands the choice back as this
 * activity's result. onLogin reads the "actions" extra and inflates the screen. For each action it
 * asks the subclass for a frame by list index and for a panel in that frame, then fills the panel.
 * A tap on a panel copies "instance_id" and "graceful_no_effect" from the launching intent into a
 * result intent, adds the chosen action, sets RESULT_OK and finishes.
 */
package ata.squid.common.groupmission;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.groupmission.GroupMissionTarget;

import java.util.List;

public abstract class GroupMissionActionSelectCommonActivity extends BaseActivity {

    /**
     * One selectable row, bound to a single CustomAction through updateWithAction; the subclass
     * decides which frame holds it.
     */
    public abstract class ActionPanel extends Injector.InjectorViewController implements View.OnClickListener {

        @Injector.InjectView(R.id.gm_action_icon)
        protected ImageView icon;

        @Injector.InjectView(R.id.gm_action_name)
        protected TextView name;

        @Injector.InjectView(R.id.gm_action_desc)
        protected TextView description;

        @Injector.InjectView(R.id.gm_action_select)
        protected LinearLayout select;

        private GroupMissionTarget.CustomAction action;

        public ActionPanel(ViewGroup container) {
            super(container, R.layout.group_mission_action, ActionPanel.class);
            // The listener is set on the whole inflated view, so a tap anywhere on the panel
            // selects its action.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
            // Assumes the launching intent carries extras; Bundle getInt gives 0 and getBoolean
            // gives false when a key is missing.
            intent.putExtra("instance_id", getIntent().getExtras().getInt("instance_id"));
            intent.putExtra("graceful_no_effect", getIntent().getExtras().getBoolean("graceful_no_effect"));
            // Returns whatever updateWithAction stored last, which is null if the panel was never
            // updated.
            intent.putExtra("action", action);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        public void updateWithAction(final GroupMissionTarget.CustomAction action) {

            name.setText(action.name);
            description.setText(action.description);
            // Kept so that onClick returns the same object the panel shows.
            this.action = action;

            core.mediaStore.fetchGroupMissionCustomActionImage(action.iconId, icon);
        }
    }

    /**
     * These tokens are matched against CustomAction.urlElement by GroupMissionFightDelegate to
     * choose item pickers and buff sets.
     */
    public static final String ITEM_ACTION_URL = "item_action";
    public static final String SCOUT_URL = "scout";
    public static final String ATTACK_URL = "attack";
    public static final String STEAL_URL = "steal";
    public static final String ASSASSINATE_URL = "assassinate";

    /**
     * Called once per action with indices 0 to size - 1, in list order.
     */
    public abstract ViewGroup frameForAction(int action);

    public abstract ActionPanel createActionPanel(ViewGroup frame);

    @SuppressWarnings("unchecked")
    @Override
    public void onLogin() {
        // The unchecked cast relies on the "actions" extra being a list of CustomAction, as
        // GroupMissionFightDelegate.fightInstance puts it.
        List<GroupMissionTarget.CustomAction> actions = (List<GroupMissionTarget.CustomAction>) getIntent().getExtras().get("actions");

        setContentView(R.layout.group_mission_action_select);

        // With no "actions" extra, the layout is shown with no panels added.
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                createActionPanel(frameForAction(i)).updateWithAction(actions.get(i));
            }
        }
    }
}

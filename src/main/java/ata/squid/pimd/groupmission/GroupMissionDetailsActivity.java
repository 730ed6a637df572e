/*
 * Shows one group mission taken from the launching intent and lets the user start it for their
 * guild. updateProfileView fills the title, duration, description, record, requirements and
 * background from that mission. It wires the engage button to a confirmation dialog followed by an
 * instance request. It then sets the warning text and the button state from the guild profile.
 * allowToStart decides both whether the warning is visible and whether the button is enabled, so
 * the two always agree.
 */
package ata.squid.pimd.groupmission;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.groupmission.GroupMissionDetailsCommonActivity;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.StatImageView;

public class GroupMissionDetailsActivity extends GroupMissionDetailsCommonActivity {

    @Injector.InjectView(R.id.gm_image_background)
    private ImageView background;

    @Injector.InjectView(R.id.gm_details_title)
    private TextView title;

    @Injector.InjectView(R.id.gm_details_duration)
    private StatImageView duration;

    @Injector.InjectView(R.id.gm_details_description)
    private TextView description;

    @Injector.InjectView(R.id.gm_details_record)
    private StatImageView record;

    @Injector.InjectView(R.id.gm_details_warning)
    private TextView warning;

    @Injector.InjectView(R.id.gm_details_requirements)
    private View requirementsView;

    @Injector.InjectView(R.id.gm_details_members)
    private TextView membersRequired;

    @Injector.InjectView(R.id.gm_details_items)
    private TextView itemsRequired;

    @Injector.InjectView(R.id.gm_details_item_icon)
    private ImageView itemIcon;

    @Injector.InjectView(R.id.gm_details_engage)
    private View engageButton;

	/**
	 * Set from the intent on each updateProfileView call and read later by the engage button's
	 * click listeners.
	 */
	private GroupMission mission;

    /**
     * True only when the user has a guild with no war, no pending war request and no active
     * instance, and the user's role holds the PIMD_PARTIES power. It reads the activity's
     * guildProfile field, not the argument passed to updateProfileView.
     */
    private boolean allowToStart() {
        GuildProfile guildProfile = this.guildProfile;

        return
            guildProfile.guild != null &&
            guildProfile.guild.war == null &&
            guildProfile.guild.warRequest == null &&
            guildProfile.guild.instance == null &&
            pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_PARTIES) ;
    }
    
    @Override
    public void renderContentView() {
        setContentView(R.layout.group_mission_details);
        setTitle(R.string.group_mission_details_title);
    }
    
    @Override
    public void updateProfileView(GuildProfile guildProfile) {

    	// The mission is passed along in the intent extras
    	mission = (GroupMission) getIntent().getExtras().getSerializable("mission");
    	
        title.setText(mission.title);
        duration.setText(ActivityUtils.tr(R.string.gm_details_duration, mission.duration));
        description.setText(mission.description);
        
        Integer bestTime = mission.bestTime;
        if (bestTime != null) {
            record.setText(Utility.formatHHMMSS(bestTime));
        } else {
            // A mission with no best time shows "N/A" instead of an HH:MM:SS value.
            record.setText("N/A");
        }
        
        // The panel is hidden only when neither a member count nor an item is required; if just
        // one is required, the other text view keeps its layout text.
        if (mission.requiredGroupMembers == null && mission.requiredItemId == null) {
            
            requirementsView.setVisibility(View.GONE);
        
        } else {
            
            if (mission.requiredGroupMembers != null) {
                membersRequired.setText(ActivityUtils.tr(R.string.gm_details_members_required, mission.requiredGroupMembers));
            }
            
            if (mission.requiredItemId != null) {
            	// The item is looked up by id only for its name; the count comes from
            	// requiredItemCount.
            	Item item = core.techTree.getItem(mission.requiredItemId);
                itemsRequired.setText(ActivityUtils.tr(R.string.gm_details_items_required, item.name, mission.requiredItemCount));
                core.mediaStore.fetchItemImage(mission.requiredItemId, true, itemIcon);
            }
        }
        
        core.mediaStore.fetchGroupMissionBackgroundImage(mission.id, background);
        
        engageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only after the user confirms. The progress callback shows the
                        // gm_engaging text while the request is pending, and on success it shows
                        // an alert naming the mission.
                        core.groupMissionManager.instanceRequest(1, guildId, mission.id,
                                new BaseActivity.ProgressCallback<GuildProfile>(ActivityUtils.tr(R.string.gm_engaging)) {
                            @Override
                            public void onResult(GuildProfile guild) throws RemoteClient.FriendlyException {
                                ActivityUtils.showAlertDialog(GroupMissionDetailsActivity.this,
                                        ActivityUtils.tr(R.string.gm_confirmed, mission.title));
                            }
                        });
                    }
                };
                ActivityUtils.showConfirmationDialog(GroupMissionDetailsActivity.this,
                        ActivityUtils.tr(R.string.gm_confirmation, mission.title), positiveListener);
            }
        });

        // Each of the next two checks sets the warning text for one blocking reason.
        if (!pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_PARTIES))
        {
            warning.setText("Insufficient club rights to start party!");
        }

        // This check runs after the rights check, so when both apply, the active-party message
        // replaces the rights message.
        if (guildProfile.guild != null && guildProfile.guild.instance != null)
        {
            warning.setText("There already is an active party!");
        }

        // The warning is shown exactly when starting is not allowed. When the guild is missing or
        // at war, neither check above sets text, so the warning keeps whatever text it already
        // had.
        if (allowToStart()) 
            warning.setVisibility(View.GONE);
        else
            warning.setVisibility(View.VISIBLE);

        engageButton.setEnabled(allowToStart());
    }
}

package ata.squid.common.groupmission;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists guild-type group missions grouped by series and lets the player start or forfeit one.
 * updateProfileView fetches every series, then each series' missions in separate requests. Results
 * go into groupMissionSeries and the groupMissions map, keyed by series id. Once every series has
 * an entry, whether loaded or failed, updateGroupMissions builds a series view for each guild-type
 * series, and each series view builds mission views from the map. onRequestGroupMission asks for
 * confirmation and requests an instance, or switches to forfeit when the guild's current instance
 * is that same mission.
 */
public abstract class GroupMissionSelectionCommonActivity extends BaseGuildActivity {

    /**
     * Subclasses choose the layout; updateWithMission fills title, duration and the engage
     * button's enabled state.
     */
    public abstract class MissionViewController extends Injector.InjectorViewController {

        @Injector.InjectView(R.id.gm_title)
        public TextView title;

        @Injector.InjectView(R.id.gm_description)
        public TextView description;

        @Injector.InjectView(R.id.gm_duration)
        public TextView duration;

        @Injector.InjectView(R.id.gm_engage_button)
        public View engageButton;

        public MissionViewController(ViewGroup container, int layoutId, Class<? extends MissionViewController> subClass) {
            super(container, layoutId, subClass);
        }

        public void updateWithMission(GroupMission mission) {
            title.setText(mission.title);
            // The value is scaled by 3600 before formatting; for example, a duration of 2 is
            // passed as 7200.
            duration.setText(Utility.formatDuration(mission.duration * 3600));
            // The engage button is disabled when the mission is not enabled.
            engageButton.setEnabled(mission.enabled);
        }

    }

    public abstract class MissionSeriesViewController extends Injector.InjectorViewController {

        @Injector.InjectView(R.id.gm_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.gm_missions)
        public ViewGroup missionsInSeries;

        public MissionSeriesViewController(ViewGroup container, int layoutId, Class<? extends MissionSeriesViewController> subClass) {
            super(container, layoutId, subClass);
        }

        public void updateWithSeries(GroupMission.GroupMissionSeries series) {
            // Cleared first so that repeated updates do not stack duplicate mission views.
            missionsInSeries.removeAllViews();

            // Needs an entry for series.series in the outer map; updateGroupMissions only runs
            // once every series has one.
            for (GroupMission groupMission : groupMissions.get(series.series)) {
                createMissionViewController(missionsInSeries).updateWithMission(groupMission);
            }
        }
    }

    @Injector.InjectView(R.id.group_mission_list)
    public ViewGroup groupMissionList;

    /**
     * Series are kept in server order, while the TreeMap keeps mission lists sorted by series id.
     */
    private final List<GroupMission.GroupMissionSeries> groupMissionSeries = new ArrayList<GroupMission.GroupMissionSeries>();
    private final Map<Integer, List<GroupMission>> groupMissions = new TreeMap<Integer, List<GroupMission>>();

    public abstract MissionSeriesViewController createSeriesViewController(ViewGroup container);
    public abstract MissionViewController createMissionViewController(ViewGroup container);

    /**
     * True only when the guild is loaded and has no war, no war request and no active instance.
     */
    public boolean allowToStart() {
        Guild guild = guildProfile.guild;
        return guild != null && guild.war == null && guild.warRequest == null && guild.instance == null;
    }

    /**
     * Forfeits whatever instance the guild currently has, by guild.instance.id, once the player
     * confirms the surrender alert.
     */
    public void onForfeitGroupMission(final GroupMission groupMission) {
        final String forfeitingText = getString(R.string.group_mission_forfeiting);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guild guild = guildProfile.guild;

                core.groupMissionManager.instanceForfeit(guild.instance.id,
                        new ProgressCallback<Void>(forfeitingText) {
                    @Override
                    public void onResult(Void result) throws RemoteClient.FriendlyException
                    {
                        // Reloads the guild profile and instance list after the forfeit so both
                        // reflect the ended instance.
                        guildProfile.loadFromServer();
                        core.groupMissionManager.reloadGroupMissionInstances();
                    }
                });
            }
        };

        ActivityUtils.showConfirmationDialog(this, getString(R.string.group_mission_surrender_alert), listener);

    }

    public void onRequestGroupMission(final GroupMission groupMission) {
        Guild guild = guildProfile.guild;

        // Requesting the mission the guild is already running turns into a forfeit prompt instead.
        if (guild != null && guild.instance != null && guild.instance.groupMissionId == groupMission.id) {
            onForfeitGroupMission(groupMission);
            return;
        }

        View.OnClickListener requestClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent only after the confirmation dialog is accepted; on success an alert names
                // the mission.
                core.groupMissionManager.instanceRequest(1, guildId, groupMission.id, new ProgressCallback(ActivityUtils.tr(R.string.gm_engaging)) {
                    @Override
                    public void onResult(Object result) throws RemoteClient.FriendlyException {
                        ActivityUtils.showAlertDialog(GroupMissionSelectionCommonActivity.this, ActivityUtils.tr(R.string.gm_confirmed, groupMission.title));
                    }
                });
            }
        };

        ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.gm_confirmation, groupMission.title), requestClickListener);
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.group_missions);
        setTitle(R.string.group_mission_title);
    }

    @Override
    public void updateProfileView(GuildProfile guildProfile) {

        // Cached data is reused only when both collections are non-empty and every series has a
        // mission list; otherwise everything is fetched again.
        if (groupMissionSeries.size() > 0 && groupMissions.size() > 0 && groupMissions.size() == groupMissionSeries.size()) {

            updateGroupMissions();

        } else {

            // The dialog is cancelable, and cancelling it finishes the activity.
            final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, getString(R.string.group_mission_loading), true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });

            core.groupMissionManager.getSeries(1, new BaseActivity.UICallback<ImmutableList<GroupMission.GroupMissionSeries>>() {
                @Override
                public void onResult(ImmutableList<GroupMission.GroupMissionSeries> groupMissionSeries) throws RemoteClient.FriendlyException {

                    // With no series, the dialog is hidden and nothing is drawn; the cached
                    // collections are left unchanged.
                    if(groupMissionSeries.size() == 0) {
                        ActivityUtils.hideProgressDialog(dialog);
                        return;
                    }

                    // Both caches are cleared before refilling so old entries cannot count toward
                    // the completion check.
                    GroupMissionSelectionCommonActivity.this.groupMissionSeries.clear();
                    GroupMissionSelectionCommonActivity.this.groupMissions.clear();

                    for (int i = 0 ; i < groupMissionSeries.size() ; i++) {
                        final GroupMission.GroupMissionSeries series = groupMissionSeries.get(i);
                        GroupMissionSelectionCommonActivity.this.groupMissionSeries.add(series);
                        final int seriesId = series.series;

                        // One request per series, so callbacks may arrive in any order.
                        core.groupMissionManager.getSeriesMissions(1, guildId, seriesId, new RemoteClient.Callback<ImmutableList<GroupMission>>() {
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                // A failed series gets an empty list, so the entry count still
                                // reaches the series total and the dialog closes.
                                onSeriesMissionLoaded(new ImmutableList.Builder<GroupMission>().build());
                            }

                            public void onSeriesMissionLoaded(ImmutableList<GroupMission> groupMissions) {
                                // The put is synchronized on the activity.
                                synchronized (GroupMissionSelectionCommonActivity.this) {
                                    GroupMissionSelectionCommonActivity.this.groupMissions.put(seriesId, groupMissions);
                                }

                                // Rendering happens when the last entry arrives; with 3 series,
                                // the put that makes the map size 3 triggers it. Duplicate series
                                // ids share one key, so the sizes would never match.
                                if (GroupMissionSelectionCommonActivity.this.groupMissions.size() == GroupMissionSelectionCommonActivity.this.groupMissionSeries.size()) {
                                    ActivityUtils.hideProgressDialog(dialog);
                                    updateGroupMissions();
                                }
                            }

                            @Override
                            public void onSuccess(ImmutableList<GroupMission> result) throws RemoteClient.FriendlyException {
                                onSeriesMissionLoaded(result);
                            }
                        });
                    }
                }
            });
        }
    }

    public void updateGroupMissions() {

        // The list is rebuilt from scratch on each call.
        groupMissionList.removeAllViews();

        for(GroupMission.GroupMissionSeries series : this.groupMissionSeries) {
            // Only GUILD_TYPE series are shown; series of other types are fetched but skipped
            // here.
            if (series.type == GroupMission.GroupMissionType.GUILD_TYPE) {
                createSeriesViewController(groupMissionList).updateWithSeries(series);
            }
        }
    }
}

/*
 * Lists the newest clubs with filter switches for four join policies and a stat requirement, which
 * write to the inherited joinPolicies and filterByStatRequirement fields. After each switch
 * change, a bitmask of the current filters is compared with the one stored at the last search, and
 * a stale-results notice is shown when they differ. renderContentView sets the defaults (auto and
 * invite policies, stat filter on), plays the first club tutorial step when due, attaches the
 * adapter and records the starting bitmask. onSearch records the bitmask again and starts a new
 * search.
 */
package ata.squid.pimd.guild;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.squid.common.guild.GuildNewestCommonActivity;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.ClubQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialDialogueView;

import com.qwerjk.better_text.MagicTextView;

public class GuildNewestActivity extends GuildNewestCommonActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.guild_filter_auto) public LinearLayout filterAutoLayout;
    @Injector.InjectView(R.id.guild_filter_open) public LinearLayout filterOpenLayout;
    @Injector.InjectView(R.id.guild_filter_invite) public LinearLayout filterInviteLayout;
    @Injector.InjectView(R.id.guild_filter_closed) public LinearLayout filterClosedLayout;
    @Injector.InjectView(R.id.guild_filter_stat_requirement) public LinearLayout filterStatRequirementLayout;
    @Injector.InjectView(R.id.guild_search_stale) public MagicTextView resultsStaleText;
    @Injector.InjectView(R.id.tutorial_dialogue_view) public TutorialDialogueView tutorialDialogueView;
    /**
     * Bitmask of the filter state at the last search or the initial render; compared with
     * hashToggleState to decide whether the results are stale.
     */
    private byte toggleStateCache;

    private void formatToggleLabel(LinearLayout filterLinearLayout, String filterText) {
        MagicTextView filterLabel = filterLinearLayout.findViewById(R.id.button_slide_toggle_heading);
        filterLabel.setText(filterText);
        filterLabel.setTextSize(11f);
        filterLabel.setSingleLine(true);
        filterLabel.setTextColor(Color.WHITE);
        filterLabel.setGravity(Gravity.RIGHT);

        MagicTextView filterDescription = filterLinearLayout.findViewById(R.id.button_slide_toggle_description);
        // Height 0 hides the description, so only the label shows.
        filterDescription.setHeight(0);
    }

    private byte hashToggleState() {
        // Bit 4 holds the stat filter and bit n holds join policy n, so the policy values 0 to 3
        // never overlap it; e.g. stat on with policies 3 and 2 gives 16 + 8 + 4 = 28.
        byte result = (byte)(filterByStatRequirement ? 1 << 4 : 0);
        for (Integer policy : joinPolicies) {
            result += 1 << policy;
        }
        return result;
    }

    private void setupFilterToggle(LinearLayout filterLinearLayout, Integer joinPolicyNumerical, String filterText, boolean state) {
        formatToggleLabel(filterLinearLayout, filterText);
        Switch filterSwitch = filterLinearLayout.findViewById(R.id.button_slide_toggle_switch);
        // The initial state is set before the listener is attached, so the listener does not fire
        // and callers must add default policies themselves.
        filterSwitch.setChecked(state);
        filterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking adds the policy; unchecking removes it only while another policy stays
            // selected, otherwise the switch is flipped back on so the last selected policy cannot
            // be turned off.
            if (!joinPolicies.contains(joinPolicyNumerical) || isChecked) {
                if (isChecked) joinPolicies.add(joinPolicyNumerical);
            } else {
                if (joinPolicies.size() > 1) joinPolicies.remove(joinPolicyNumerical);
                else filterSwitch.setChecked(true);
            }
            updateStaleTextState();
        });
    }

    private void updateStaleTextState() {
        // The notice is hidden only when the current filters match those of the last search.
        if (hashToggleState() == toggleStateCache) resultsStaleText.setVisibility(View.GONE);
        else resultsStaleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoResults() {
        ActivityUtils.showAlertDialog(this, getResources().getString(R.string.search_results_empty));
    }

    @Override
    public void onSearch(View v) {
        // The snapshot is taken before searching, which also hides the stale notice.
        toggleStateCache = hashToggleState();
        updateStaleTextState();
        logAdapter.searchGuilds();
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_newest);
        setTitle(R.string.new_guilds_title);

        // The tutorial dialogue plays only while the club questline is at its find-club step; the
        // state is then advanced to completed, so later renders skip it.
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.CLUB) == ClubQuestline.CLUB_FIRST_FIND_CLUB) {
            tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_alexa_tuto_stroke);
            tutorialDialogueView.setSpeechTitle("Alexa");
            tutorialDialogueView.clearSpeechContent();
            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_club_alexa_2));
            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_club_alexa_3));
            tutorialDialogueView.start();

            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.CLUB, MiniTutorial.COMPLETED);
            MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.CLUB, core.accountStore, null);
        }

        setupFilterToggle(filterAutoLayout, 3, getResources().getString(R.string.guild_filter_auto), true); // AUTO is JOIN_POLICY 3
        // Added by hand because setupFilterToggle's initial check does not run the listener.
        joinPolicies.add(3);
        setupFilterToggle(filterOpenLayout, 1, getResources().getString(R.string.guild_filter_open), false); // OPEN is JOIN_POLICY 1
        setupFilterToggle(filterInviteLayout, 2, getResources().getString(R.string.guild_filter_invite), true); // INVITE is JOIN_POLICY 2
        joinPolicies.add(2);
        setupFilterToggle(filterClosedLayout, 0, getResources().getString(R.string.guild_filter_closed), false); // CLOSED is JOIN_POLICY 0

        formatToggleLabel(filterStatRequirementLayout, getResources().getString(R.string.guild_filter_stats));
        Switch filterSwitch = filterStatRequirementLayout.findViewById(R.id.button_slide_toggle_switch);
        // The stat filter defaults to on; the field is set directly for the same reason.
        filterSwitch.setChecked(true); filterByStatRequirement = true;
        filterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filterByStatRequirement = isChecked;
            updateStaleTextState();
        });

        // The adapter is created only once and reused if the view is rendered again.
        if (logAdapter == null) {
            logAdapter = new GuildNewestCommonActivity.NewestGuildWithSearchByNameAdapter(null);
        }

        ((AmazingListView)findViewById(R.id.guild_newest_list_view)).setAdapter(logAdapter);

        // The baseline is taken after the defaults are set, so the stale notice starts hidden.
        toggleStateCache = hashToggleState();
        updateStaleTextState();
        logAdapter.notifyMayHaveMorePages();
    }

    /**
     * The menu handlers play the button effect, then open the user's own pets or room.
     */
    public void onPetsButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}

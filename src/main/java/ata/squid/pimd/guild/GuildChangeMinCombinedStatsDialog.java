/*
 * Dialog that edits a guild's minimum combined stats. newInstance creates the arguments bundle
 * before setGuild, because setGuild writes the guild into it as a string, and onCreate reads that
 * string back when the fragment is recreated without a guild. setupView fills the field with the
 * current value and wires the save button to saveMinCombinedStats. That method parses the text,
 * sends it to the guild manager and closes the dialog on success.
 */
package ata.squid.pimd.guild;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragmentWithListener;

public class GuildChangeMinCombinedStatsDialog extends GenericContainerFragmentWithListener {
    @Injector.InjectView(R.id.min_combined_stats_save_button)
    private TextView minCombinedStatsButton;

    @Injector.InjectView(R.id.min_combined_stats_input)
    private EditText minCombinedStatsInput;

    private Guild guild;


    /**
     * The input must parse as a long. Empty text, "1,000" or a value beyond Long's range throws
     * NumberFormatException, which shows an alert and sends nothing.
     */
    private void saveMinCombinedStats(View view) {
        long minCombinedStats;
        try {
            minCombinedStats = Long.parseLong(minCombinedStatsInput.getText().toString());
        } catch (NumberFormatException e) {
            Log.e("mincs dialog", e.getMessage());
            ActivityUtils.showAlertDialog(getBaseActivity(), "Invalid number");
            return;
        }
        core.guildManager.setMinCombinedStats(guild.id, minCombinedStats, new BaseDialogFragment.ProgressCallback<Guild>(getBaseActivity(),
                getString(R.string.guild_profile_set_mincs_msg)) {
            @Override
            public void onResult(Guild result) throws RemoteClient.FriendlyException {
                // Closes only after the server accepts the value; failures are not handled here,
                // so they go to ProgressCallback and the dialog stays open.
                GuildChangeMinCombinedStatsDialog.this.dismiss();
                Log.d("mincs dialog", "Success");
            }
        });
    }

    public static GuildChangeMinCombinedStatsDialog newInstance(Guild guild) {
        final GuildChangeMinCombinedStatsDialog dialogFragment = new GuildChangeMinCombinedStatsDialog();
        dialogFragment.setArguments(new Bundle());
        dialogFragment.setGuild(guild);
        return dialogFragment;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates has only its arguments, where setGuild keeps the guild.
        if (guild == null) {
            guild = Guild.fromString(getArguments().getString("guild"));
        }
    }

    @Override
    public String getTitle() {
        return "MIN COMBINED STATS";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Frame and content heights are set to wrap content, so the dialog is only as tall as the
        // input and the button.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        View fragFrame = v.findViewById(R.id.fragment_frame);
        fragFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Pad the container to give the content a margin
        int pad = getResources().getDimensionPixelOffset(R.dimen.fragment_container_padding);
        v.setPadding(pad, pad, pad, pad);

        View contentFrame = v.findViewById(R.id.fragment_content);
        contentFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return v;
    }

    /**
     * Keeps the guild both in the field and, as a string, in the arguments. The arguments must
     * already exist, which newInstance ensures.
     */
    public void setGuild(Guild guild) {
        this.guild = guild;
        getArguments().putString("guild", guild.toString());
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.guild_change_min_combined_stats_dialog, container, false);
        // Looks both views up directly in the newly inflated layout, so they are set before the
        // code below uses them.
        minCombinedStatsButton = v.findViewById(R.id.min_combined_stats_save_button);
        minCombinedStatsInput = v.findViewById(R.id.min_combined_stats_input);

        // Selecting all text on focus means typing replaces the current value.
        minCombinedStatsInput.setText(String.valueOf(guild.minCombinedStats));
        minCombinedStatsInput.setSelectAllOnFocus(true);

        minCombinedStatsButton.setOnClickListener(btn -> saveMinCombinedStats(btn));

        return v;
    }

}

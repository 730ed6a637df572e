/*
 * Dialog that changes a guild's join policy through four radio buttons. newInstance sets an
 * arguments bundle and then the guild, which setGuild also stores there as a string for onCreate
 * to read back after recreation. setupView checks the button for the current policy and gives each
 * button a click listener that sends the matching policy, all sharing one callback. When the
 * server answers, the callback checks the button for the policy it returned and stores the
 * returned guild, so later clicks and any recreation use it.
 */
package ata.squid.pimd.guild;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragmentWithListener;

public class GuildChangePolicyDialog extends GenericContainerFragmentWithListener {
    @Injector.InjectView(R.id.radio_button_auto_join)
    private RadioButton autoJoinButton;

    @Injector.InjectView(R.id.radio_button_closed)
    private RadioButton closeButton;

    @Injector.InjectView(R.id.radio_button_invite_only)
    private RadioButton inviteOnlyButton;

    @Injector.InjectView(R.id.radio_button_on_request)
    private RadioButton onRequestButton;

    private Guild guild;

    /**
     * Unknown policy values reach the default label, which shares the on-request case, so one
     * button is always checked.
     */
    private void checkRadioButtonBasedOnJoinPolicy(int joinPolicy) {
        switch (joinPolicy) {
            default:
            case Guild.JOIN_POLICY_ON_REQUEST:
                checkRadioButton(onRequestButton);
                break;
            case Guild.JOIN_POLICY_INVITE_ONLY:
                checkRadioButton(inviteOnlyButton);
                break;
            case Guild.JOIN_POLICY_AUTO_JOIN:
                checkRadioButton(autoJoinButton);
                break;
            case Guild.JOIN_POLICY_CLOSED:
                checkRadioButton(closeButton);
                break;
        }
    }

    /**
     * Clears all four first so only the chosen button ends up checked. For example, if a click
     * checks closed but the server returns invite-only, closed is cleared and invite-only is
     * checked.
     */
    private void checkRadioButton(RadioButton radioButton) {
        uncheckAllRadioButton();
        radioButton.setChecked(true);
    }

    public static GuildChangePolicyDialog newInstance(Guild guild) {
        final GuildChangePolicyDialog dialogFragment = new GuildChangePolicyDialog();
        dialogFragment.setArguments(new Bundle());
        dialogFragment.setGuild(guild);
        return dialogFragment;
    }

    private void uncheckAllRadioButton() {
        autoJoinButton.setChecked(false);
        onRequestButton.setChecked(false);
        inviteOnlyButton.setChecked(false);
        closeButton.setChecked(false);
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
        return "POLICY";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        View fragFrame = v.findViewById(R.id.fragment_frame);

        // Wrap-content heights let the dialog shrink to fit the four buttons.
        fragFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        View contentFrame = v.findViewById(R.id.fragment_content);
        contentFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Pad the container to give the content a margin
        int pad = getResources().getDimensionPixelOffset(R.dimen.fragment_container_padding);
        v.setPadding(pad, pad, pad, pad);

        return v;
    }

    public void setGuild(Guild guild) {
        this.guild = guild;
        // Requires the arguments to exist; newInstance sets them before calling this.
        getArguments().putString("guild", guild.toString());
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.guild_change_policy_dialog, container, false);

        // Looks the buttons up in the newly inflated layout before they are checked or given
        // listeners.
        autoJoinButton = v.findViewById(R.id.radio_button_auto_join);
        onRequestButton = v.findViewById(R.id.radio_button_on_request);
        inviteOnlyButton = v.findViewById(R.id.radio_button_invite_only);
        closeButton = v.findViewById(R.id.radio_button_closed);

        checkRadioButtonBasedOnJoinPolicy(guild.joinPolicy);

        // One callback instance serves all four buttons, and each click calls show on it before
        // starting its request.
        BaseDialogFragment.ProgressCallback<Guild> callback = new BaseDialogFragment.ProgressCallback<Guild>(getBaseActivity(), false,
                getString(R.string.guild_profile_change_join_policy_msg)) {
            @Override
            public void onResult(Guild result) throws RemoteClient.FriendlyException {
                // Checks the button from the returned guild rather than the one clicked, so the
                // dialog shows the policy the server holds.
                checkRadioButtonBasedOnJoinPolicy(result.joinPolicy);
                // Updates both the field and the arguments, so the next click uses this guild's
                // id.
                setGuild(result);

                Log.d("policy dialog", "Success");
            }
        };

        autoJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.show();
                // guild is read when the click happens, so the request uses the guild stored by
                // the latest result.
                core.guildManager.setJoinPolicy(guild.id, Guild.JOIN_POLICY_AUTO_JOIN, callback);
            }
        });

        onRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.show();
                core.guildManager.setJoinPolicy(guild.id, Guild.JOIN_POLICY_ON_REQUEST, callback);
            }
        });

        inviteOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.show();
                core.guildManager.setJoinPolicy(guild.id, Guild.JOIN_POLICY_INVITE_ONLY, callback);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.show();
                core.guildManager.setJoinPolicy(guild.id, Guild.JOIN_POLICY_CLOSED, callback);
            }
        });

        return v;
    }

}

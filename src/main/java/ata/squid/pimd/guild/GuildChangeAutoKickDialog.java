/*
 * Lets the user choose a guild's auto-kick time from five radio buttons. A click stores the value
 * in autoKickTimeSelect and asks the server how many inactive guests that value affects. If the
 * value and that count are both nonzero, the user must confirm before the value is sent; otherwise
 * it is sent at once. After a successful set, the returned time goes into the guild, which
 * setGuild also writes as a string into the fragment arguments so that onCreate can rebuild it.
 * newInstance creates the arguments bundle that setGuild writes to.
 */
package ata.squid.pimd.guild;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragmentWithListener;

public class GuildChangeAutoKickDialog extends GenericContainerFragmentWithListener {
    /**
     * Saved state, changed only after the server confirms a new time.
     */
    private Guild guild;
    /**
     * The pending choice. It can differ from guild.autoKickTime while a request or a confirmation
     * prompt is open.
     */
    private int autoKickTimeSelect;

    private RadioButton oneMonthAutoKickButton;
    private RadioButton twoWeeksAutoKickButton;
    private RadioButton sevenDaysAutoKickButton;
    private RadioButton threeDaysAutoKickButton;
    private RadioButton neverAutoKickButton;

    /**
     * Each case value is exactly one that a click listener assigns, so a stored time maps back to
     * its button. Any other value, 0 included, checks the never button.
     */
    private void checkRadioButtonBasedOnAutoKickTime(int autoKickTime) {
        switch(autoKickTime){
            case 2592000:
                checkRadioButton(oneMonthAutoKickButton);
                break;
            case 1209600:
                checkRadioButton(twoWeeksAutoKickButton);
                break;
            case 604800:
                checkRadioButton(sevenDaysAutoKickButton);
                break;
            case 259200:
                checkRadioButton(threeDaysAutoKickButton);
                break;
            default:
                checkRadioButton(neverAutoKickButton);
                break;
        }
    }

    private void checkRadioButton(RadioButton radioButton) {
        // Clearing all five first makes sure only one button ends up checked, because this code
        // sets every check state itself.
        uncheckAllRadioButton();
        radioButton.setChecked(true);
    }

    private void uncheckAllRadioButton() {
        oneMonthAutoKickButton.setChecked(false);
        twoWeeksAutoKickButton.setChecked(false);
        sevenDaysAutoKickButton.setChecked(false);
        threeDaysAutoKickButton.setChecked(false);
        neverAutoKickButton.setChecked(false);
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
            // The guild comes back through Guild.fromString from the string that setGuild stored
            // with Guild.toString.
            guild = Guild.fromString(getArguments().getString("guild"));
        }
    }

    @Override
    public String getTitle() {
        return "GUILD AUTO-KICK SETTINGS";
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Both the frame and the content are set to wrap content, so the dialog's height follows
        // the radio list. The dialog then gets the same padding on all four sides.
        view.findViewById(R.id.fragment_frame).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.fragment_content).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int padding = getResources().getDimensionPixelOffset(R.dimen.fragment_container_padding);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public void setAutoKickTimeSelect(int autoKickTime) {
        // Changes only the pending value; the buttons and the server are left as they are.
        this.autoKickTimeSelect = autoKickTime;
    }

    public static GuildChangeAutoKickDialog newInstance(Guild guild) {
        GuildChangeAutoKickDialog newGuildChangeAutoKickDialog = new GuildChangeAutoKickDialog();
        // The bundle must exist before setGuild, because setGuild writes into getArguments().
        newGuildChangeAutoKickDialog.setArguments(new Bundle());
        newGuildChangeAutoKickDialog.setGuild(guild);
        // Starts the pending choice at the guild's saved time.
        newGuildChangeAutoKickDialog.setAutoKickTimeSelect(guild.autoKickTime);
        return newGuildChangeAutoKickDialog;
    }

    public void setGuild(Guild guild) {
        // The field and its copy in the arguments are kept in step. This method is called again
        // after each successful change, so a recreated dialog shows the new time.
        this.guild = guild;
        getArguments().putString("guild", guild.toString());
    }


    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guild_change_auto_kick_dialog, container, false);

        oneMonthAutoKickButton = view.findViewById(R.id.radio_button_one_month);
        twoWeeksAutoKickButton = view.findViewById(R.id.radio_button_two_weeks);
        sevenDaysAutoKickButton = view.findViewById(R.id.radio_button_seven_days);
        threeDaysAutoKickButton = view.findViewById(R.id.radio_button_three_days);
        neverAutoKickButton = view.findViewById(R.id.radio_button_never);


        // The first check comes from the saved time, not from autoKickTimeSelect.
        checkRadioButtonBasedOnAutoKickTime(guild.autoKickTime);


        // One callback object serves all five buttons. It reads autoKickTimeSelect when the result
        // arrives, so it acts on the most recently clicked value.
        BaseDialogFragment.ProgressCallback<Integer> getInactiveGuestsNumberCallback = new BaseDialogFragment.ProgressCallback<Integer>(getBaseActivity(), false, getString(R.string.guild_profile_change_auto_kick_msg)) {
            @Override
            public void onResult(Integer inactiveGuestsNumber) throws RemoteClient.FriendlyException {
                // Once the count arrives, the buttons are set to match the pending choice.
                checkRadioButtonBasedOnAutoKickTime(autoKickTimeSelect);

                BaseDialogFragment.ProgressCallback<Integer> setAutoKickTimeCallback = new BaseDialogFragment.ProgressCallback<Integer>(GuildChangeAutoKickDialog.this.getBaseActivity(),false, GuildChangeAutoKickDialog.this.getString(R.string.guild_profile_set_auto_kick_msg)) {
                    @Override
                    public void onResult(Integer autoKickTime) throws RemoteClient.FriendlyException {
                        // The time the server returns is stored, not autoKickTimeSelect.
                        guild.autoKickTime = autoKickTime;
                        setGuild(guild);
                    }
                };

               // For example, choosing the 604800 button when 3 guests are inactive shows "3
               // inactive guests will be kicked right now…" and waits for an answer. Choosing
               // never (0), or any value when the count is 0, skips the prompt and sends the value
               // at once.
               if(autoKickTimeSelect > 0 && inactiveGuestsNumber != 0){
                    String text = inactiveGuestsNumber + " inactive guests will be kicked right now, do you want to proceed?";
                    View.OnClickListener onClickListener1  = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            core.guildManager.setAutoKickTime(guild.id , autoKickTimeSelect, setAutoKickTimeCallback);
                        }
                    };

                    View.OnClickListener onClickListener2 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On cancel nothing is sent; the pending choice goes back to the saved
                            // time and that button is checked again.
                            autoKickTimeSelect = guild.autoKickTime;
                            checkRadioButtonBasedOnAutoKickTime(autoKickTimeSelect);
                        }
                    };

                    ActivityUtils.showConfirmationDialog(GuildChangeAutoKickDialog.this.getActivity(),text, R.string._continue,R.string._cancel, onClickListener1, onClickListener2 ,"Hold up!");
                }
                else {
                    core.guildManager.setAutoKickTime(guild.id , autoKickTimeSelect, setAutoKickTimeCallback);
                }
            }
        };

        oneMonthAutoKickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress indicator is shown before the request, and the value is stored
                // before the call so the result is handled for this button. The other four
                // listeners follow the same order with their own values.
                getInactiveGuestsNumberCallback.show();
                autoKickTimeSelect = 2592000;
                core.guildManager.getInactiveGuestsNumber(guild.id , autoKickTimeSelect, getInactiveGuestsNumberCallback);

            }
        });
        twoWeeksAutoKickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInactiveGuestsNumberCallback.show();
                autoKickTimeSelect = 1209600;
                core.guildManager.getInactiveGuestsNumber(guild.id , autoKickTimeSelect, getInactiveGuestsNumberCallback);
            }
        });
        sevenDaysAutoKickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInactiveGuestsNumberCallback.show();
                autoKickTimeSelect = 604800;
                core.guildManager.getInactiveGuestsNumber(guild.id , autoKickTimeSelect, getInactiveGuestsNumberCallback);

            }
        });
        threeDaysAutoKickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInactiveGuestsNumberCallback.show();
                autoKickTimeSelect = 259200;
                core.guildManager.getInactiveGuestsNumber(guild.id , autoKickTimeSelect, getInactiveGuestsNumberCallback);

            }
        });

        neverAutoKickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInactiveGuestsNumberCallback.show();
                // 0 means never, so the confirmation step in the callback is skipped.
                autoKickTimeSelect = 0;
                core.guildManager.getInactiveGuestsNumber(guild.id , autoKickTimeSelect, getInactiveGuestsNumberCallback);

            }
        });

       return view;
    }

}

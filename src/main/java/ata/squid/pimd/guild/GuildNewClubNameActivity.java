/*
 * Lets a club change its name. On login it asks the guild manager for the rename cost and labels
 * the accept button with that cost or as free, closing the screen if the cost cannot be fetched.
 * The name field is filled from text saved in onPause when there is any, otherwise from the club's
 * current name, and is limited to 30 characters with a live count of characters left. Pressing
 * accept sends the field's text to setName and closes the screen after a confirmation toast.
 */
package ata.squid.pimd.guild;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.qwerjk.better_text.MagicTextView;

public class GuildNewClubNameActivity extends BaseGuildActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.edit_club_name) private EditText editClubName;
    @Injector.InjectView(R.id.guild_avatar) private ImageView guildAvatar;
    @Injector.InjectView(R.id.characters_left) private TextView charactersLeft;
    @Injector.InjectView(R.id.accept_button) private MagicTextView acceptButton;

    /**
     * Maximum name length, shared by the input filter and the remaining-characters count.
     */
    private final int MAX_GUILD_NAME = 30;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        core.guildManager.getNameChangeCost(new BaseActivity.ProgressCallback<Integer>(ActivityUtils.tr(R.string.guild_new_club_name_retrieving_cost)) {

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // After the base failure handling, a toast is shown and the screen closes, so
                // renaming is not offered without a known cost.
                super.onFailure(failure);
                ActivityUtils.makeToast(GuildNewClubNameActivity.this, R.string.guild_new_club_name_retrieve_cost_failure, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onResult(Integer cost) throws RemoteClient.FriendlyException {
                // A cost of zero or below is labelled as free.
                if (cost > 0) {
                    acceptButton.setText(ActivityUtils.tr(R.string.guild_new_club_name_accept_for_cost, cost));
                } else {
                    acceptButton.setText(ActivityUtils.tr(R.string.guild_new_club_name_accept_for_free));
                }
            }

        });
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_new_club_name);
        setTitle(ActivityUtils.tr(R.string.guild_new_club_name_title));
    }

    @Override
    public void updateProfileView(GuildProfile guildProfile) {
        this.guildProfile = guildProfile;

        core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, guildAvatar);
        // Text saved under "guildName" by onPause wins over the server name, so an edit in
        // progress survives leaving and returning.
        if (!loadEditTextState(editClubName, "guildName")) {
            editClubName.setText(guildProfile.guild.name);
        }
        // The count is set once from the loaded text; the watcher below keeps it current after
        // every edit.
        updateRemaining(editClubName.getText());
        editClubName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_GUILD_NAME) });
        editClubName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRemaining(editClubName.getText());
            }

        });

        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                core.guildManager.setName(guildId, editClubName.getText().toString(), new BaseActivity.ProgressCallback<Guild>(ActivityUtils.tr(R.string.guild_new_club_name_changing_name)) {

                    @Override
                    public void onResult(Guild result) {
                        ActivityUtils.makeToast(GuildNewClubNameActivity.this, ActivityUtils.tr(R.string.guild_new_club_name_changed_name), Toast.LENGTH_LONG).show();
                        finish();
                    }

                });
            }

        });
    }

    public void updateRemaining(Editable text){
        // Remaining is 30 minus the current length, e.g. "Club" leaves 26.
        charactersLeft.setText(ActivityUtils.tr(R.string.input_dialog_chars_remained, MAX_GUILD_NAME - text.length()));
    }

    @Override
    public void onPause() {
        // The field is saved before the base pause runs, so updateProfileView can restore it
        // later.
        saveEditTextState(editClubName, "guildName");
        super.onPause();
    }

    public void onPetsButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}

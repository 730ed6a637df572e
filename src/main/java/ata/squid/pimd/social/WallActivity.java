/*
 * Shows a user's wall and adds a text entry footer that appears only when the server allows the
 * player to comment on it. createWallCommon builds the wall helper from the logged-in player's id
 * and moderator status. onLogin hides the entry views and asks the message manager whether the
 * player may comment on ownerId's wall. It then shows either the entry footer, wiring it up
 * through setupInput, or a disabled notice. Both send paths go through wallCommon with one shared
 * callback that clears the field on success.
 */
package ata.squid.pimd.social;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.Config;
import ata.squid.common.social.BaseWallCommon;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.CanUserSendCommentResponse;
import ata.squid.core.models.social.WallPost;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

public class WallActivity extends WallCommonActivity implements ActivityNavigator {
    @Injector.InjectView(R.id.wall_text_entry_view)
    EditText wallEntry;
    @Injector.InjectView(R.id.wall_send_button)
    View sendButton;

    @Override
    public BaseWallCommon createWallCommon() {
        // Requires the account store to hold a loaded player; moderator status means an
        // achievement level above zero for the moderator achievement.
        int userId = core.accountStore.getPlayer().userId;
        boolean isModerator = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;
        return new WallCommon(ownerId, userId, isModerator, this, wallListView);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The base login handling runs before the entry views are hidden and the permission check
        // starts.
        super.onLogin();

        // Hide views until we determine if the player can comment on the current user's wall.
        final View miniChat = findViewById(R.id.mini_chat);
        final View wallEntryFooter = findViewById(R.id.wall_entry_footer);
        final View wallEntryDisabled = findViewById(R.id.wall_entry_disabled);
        miniChat.setVisibility(View.GONE);
        wallEntryFooter.setVisibility(View.GONE);
        wallEntryDisabled.setVisibility(View.GONE);

        // The check is asynchronous; onFailure does nothing, so on failure all three views stay
        // hidden.
        SquidApplication.sharedApplication.messageManager.canUserSendComment(ownerId,
            new RemoteClient.Callback<CanUserSendCommentResponse>() {
                @Override
                public void onSuccess(CanUserSendCommentResponse value) {
                    // Input listeners are attached only on this path, so a wall the player cannot
                    // comment on never gets working send controls.
                    if (value.canSendComment) {
                        wallEntryFooter.setVisibility(View.VISIBLE);
                        setupInput();
                    } else {
                        wallEntryDisabled.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure error) {
                }
            });
    }

    /**
     * Plays the hamburger menu click effect before navigating; onRoomButtonClicked works the same
     * way.
     */
    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    public void setupInput() {
        wallEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is enabled only while the field holds at least one character.
                sendButton.setEnabled(editable.length() != 0);
            }
        });
        // setFilters replaces any existing filters: the length filter caps input at 128
        // characters, and the emoji filter, when present, runs after it.
        wallEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128), Emoji.emojiInputFilterIfNeeded});

        // Shared by the keyboard and button send paths; clearing the text fires afterTextChanged,
        // which disables the send button again.
        final RemoteClient.Callback sendMessageCallback = new RemoteClient.Callback<WallPost>() {
            @Override
            public void onSuccess(WallPost wpost) throws RemoteClient.FriendlyException {
                wallEntry.setText("");
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
            }
        };

        wallEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action with non-empty text sends and consumes the event; returning
                // false leaves every other action to default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE && wallEntry.getText().length()>0){
                    wallCommon.sendMessage(wallEntry.getText().toString(),sendMessageCallback);
                    return true;
                }
                return false;
            }
        });

        // Sets the button state for any text already in the field, because the watcher only reacts
        // to later changes.
        sendButton.setEnabled(wallEntry.getText().length() != 0);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(wallEntry.getText().length()>0)
                    wallCommon.sendMessage(wallEntry.getText().toString(),sendMessageCallback);
            }
        });
    }
}

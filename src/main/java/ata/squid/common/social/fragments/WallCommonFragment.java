/*
 * Shared wall screen for a social tab. Each resume builds a fresh BaseWallCommon for the current
 * player and wires the text entry, send button and edit footer to it, and each pause cleans it up.
 * Posting goes through the entry, by the send button or the keyboard's Done. Edit mode swaps the
 * entry footer for one that selects, deselects and, after confirmation, deletes checked posts. The
 * action bar shows a single edit or cancel toggle, rebuilt whenever the mode changes.
 */
package ata.squid.common.social.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.Config;
import ata.squid.common.R;
import ata.squid.common.social.BaseWallCommon;
import ata.squid.core.models.social.WallPost;

public abstract class WallCommonFragment extends BaseSocialFragment {

    public static final String TAG = WallCommonFragment.class.getName();

    @InjectView(R.id.wall_send_button)protected View sendButton;
    @InjectView(R.id.wall_edit_select_button)protected View wallSelectAllButton;
    @InjectView(R.id.wall_edit_deselect_button)protected View wallDeselectAllButton;
    @InjectView(R.id.wall_edit_delete_button)protected View wallEditDeleteButton;
    @InjectView(R.id.wall_entry_footer)protected ViewGroup wallEntryFooter;
    @InjectView(R.id.wall_text_entry_view) protected EditText wallEntry;
    @InjectView(R.id.wall_edit_footer)protected ViewGroup wallEditFooter;
    @InjectView(R.id.wall_list_view)protected ModelListView wallListView;
    /**
     * Rebuilt on every resume and cleaned up on every pause; methods that use it assume a resume
     * has already run.
     */
    protected BaseWallCommon wallCommon;
    /**
     * True while posts can be checked for deletion; change it through setIsEditing so the footers,
     * list and action bar follow.
     */
    protected boolean isEditing;
    /**
     * Kept so the next resume can remove it before adding a new one.
     */
    private TextWatcher wallEntryWatcher;

    public WallCommonFragment(){
        super();
    }

    /**
     * The player's id is passed for both of the first two arguments; moderator means any level
     * above zero in the moderator achievement.
     */
    public BaseWallCommon createWallCommon() {
        int playerId = core.accountStore.getPlayer().userId;
        boolean isModerator = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;

        return new BaseWallCommon(playerId, playerId, isModerator, getBaseActivity(), wallListView) {
            // Routes requests through the fragment so the answer arrives in this fragment's
            // onActivityResult, which hands it to wallCommon; a null intent starts nothing.
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                if (intent == null) {
                    return;
                }
                WallCommonFragment.this.startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    public boolean isEditing() {
        return isEditing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result comes before onResume, which builds wallCommon: a fragment recreated under the
        // screen it started has none yet, and its onResume loads the wall again anyway.
        if (wallCommon != null) {
            wallCommon.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back while editing only leaves edit mode and counts as handled; otherwise the press is
        // left to the activity.
        if (isEditing()) {
            setIsEditing(false);
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_wall_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the createWallCommon call at the start of onResume.
        wallCommon.cleanup();
    }

    @Override
    public void onResume() {
        // Must come before super.onResume: the base resume calls onTabAppear when this tab is
        // visible, and onTabAppear uses wallCommon.
        wallCommon = createWallCommon();

        try {
            wallCommon.initialize();
        } catch (RemoteClient.FriendlyException exc) {
            // A failed initialize is only logged; the rest of the resume still wires up the views.
            DebugLog.e(TAG, "Failed to initialize WallCommon", exc);
        }

        super.onResume();

        // The watcher added on the previous resume is removed first, so only one runs per edit.
        if (wallEntryWatcher != null) {
            wallEntry.removeTextChangedListener(wallEntryWatcher);
        }
        wallEntryWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only while there is text, so clearing the entry after a post
                // disables it again.
                sendButton.setEnabled(s.length() != 0);
            }
        };
        wallEntry.addTextChangedListener(wallEntryWatcher);

        // Wall posts are limited to 128 characters.
        wallEntry.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(128),
            Emoji.emojiInputFilterIfNeeded
        });

        // Shared by the button and the keyboard; on success the entry is cleared, on failure the
        // text stays so it can be sent again.
        final RemoteClient.Callback<WallPost> sendMessageCallback = new RemoteClient.Callback<WallPost>() {
            @Override
            public void onSuccess(WallPost post) throws RemoteClient.FriendlyException {
                wallEntry.setText("");
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // ignore
            }
        };

        wallEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done with non-empty text sends; returning false otherwise leaves the event
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (wallEntry.getText().length() > 0) {
                        wallCommon.sendMessage(wallEntry.getText().toString(), sendMessageCallback);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // The watcher reacts only to later edits, so the button's state is set here for text
        // already in the entry.
        sendButton.setEnabled(wallEntry.getText().length() != 0);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wallEntry.getText().length() > 0) {
                    wallCommon.sendMessage(wallEntry.getText().toString(), sendMessageCallback);
                }
            }
        });

        // The footer starts showing Select all; each press swaps the two buttons so only one is
        // visible at a time.
        wallSelectAllButton.setVisibility(View.VISIBLE);
        wallDeselectAllButton.setVisibility(View.GONE);
        wallSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallCommon.markAllCheckedItems();
                wallSelectAllButton.setVisibility(View.GONE);
                wallDeselectAllButton.setVisibility(View.VISIBLE);
            }
        });
        wallDeselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallCommon.clearCheckedItems();
                wallSelectAllButton.setVisibility(View.VISIBLE);
                wallDeselectAllButton.setVisibility(View.GONE);
            }
        });
        wallEditDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked a toast is shown instead of the dialog; confirming deletes
                // every checked post and leaves edit mode only once the server call succeeds,
                // while cancel does nothing.
                if (wallCommon.getCheckedItems().size() > 0) {
                    ActivityUtils.showConfirmationDialog(getActivity(), getString(R.string.wall_delete_confirmation),
                            R.string.wall_delete_confirmation_continue,
                            R.string.wall_delete_confirmation_cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    wallCommon.deleteMessages(wallCommon.getCheckedItems(), new RemoteClient.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                                            setIsEditing(false);
                                        }

                                        @Override
                                        public void onFailure(RemoteClient.Failure failure) {
                                            // ignore
                                        }
                                    });
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ignore
                                }
                            });
                } else {
                    Toast toast = ActivityUtils.makeToast(getActivity(),
                            R.string.social_wall_none_selected, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    @Override
    public void onTabAppear() {
        // Each appearance leaves edit mode, clears the unread wall count and reloads the wall;
        // setIsEditing also rebuilds the action bar with the edit action.
        super.onTabAppear();
        setIsEditing(false);
        core.newsStore.clearUnreadWallPostCount();
        wallCommon.updateFromServer();
    }

    @Override
    public void onTabDisappear() {
        super.onTabDisappear();
        // The tab's edit or cancel action is removed when it is hidden; the unread count is
        // cleared on both appear and disappear.
        if (actionBar != null) {
            actionBar.removeAllActions();
        }
        core.newsStore.clearUnreadWallPostCount();
    }

    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;

        // Without an action bar only the footers and list change.
        if (actionBar != null) {
            updateActionBar(actionBar);
        }

        // wallCommon must already exist, so this is only valid after a resume.
        wallCommon.setIsEditing(isEditing);

        // Entering edit mode hides the text entry and resets the footer to show Select all.
        if (isEditing) {
            wallEntryFooter.setVisibility(View.GONE);
            wallEditFooter.setVisibility(View.VISIBLE);
            wallSelectAllButton.setVisibility(View.VISIBLE);
            wallDeselectAllButton.setVisibility(View.GONE);
        } else {
            wallEntryFooter.setVisibility(View.VISIBLE);
            wallEditFooter.setVisibility(View.GONE);
        }
        // Checks are cleared in both directions, so each edit session starts with nothing
        // selected.
        wallCommon.clearCheckedItems();
    }

    public void updateActionBar(ActionBar actionBar) {
        // Actions are removed first so repeated mode changes leave exactly one: cancel while
        // editing, edit otherwise, each toggling the mode through setIsEditing.
        actionBar.removeAllActions();

        if (isEditing) {
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_cancel;
                }

                @Override
                public void performAction(View view) {
                    setIsEditing(false);
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View view) {}
            });
        } else {
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_edit;
                }

                @Override
                public void performAction(View view) {
                    setIsEditing(true);
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View view) {}
            });
        }
    }
}

/*
 * Lists the relationship requests returned by coupleManager.getRequestList and lets each be
 * accepted or rejected. onLogin runs the first load, and refresh() repeats it after each accept or
 * reject. Both store the new adapter in the field and show a no-requests label when the result is
 * empty. Each row shows the player's name, club, status bubble, couple status and avatar, and
 * tapping the avatar opens that player's profile. Accept and reject each pass through a
 * confirmation dialog, call coupleManager, then show an alert and reload the list.
 */
package ata.squid.pimd.relationship;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.user.CouplePlayer;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

public class RelationshipRequestsActivity extends BaseActivity implements ActivityNavigator {
    @Injector.InjectView(value = R.id.relationship_requests_list_grid, saveState = true)
    protected ListView lv;
    /**
     * Visible only after a load that returned no rows; refresh() hides it again while a reload
     * runs.
     */
    protected TextView noRequestsLabel;
    protected View progress;

    protected InviteListAdapter adapter;

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.relationship_requests);
        setTitle(R.string.relationship_requests_title);

        progress = findViewById(R.id.relationship_requests_list_progress);
        noRequestsLabel = (TextView) findViewById(R.id.relationship_requests_no_requests_label);

        // The adapter is kept from the last load (the first through createInviteListAdapter, later
        // ones through refresh()), so a later onLogin shows the latest list.
        if (adapter == null) {
            // First load: the list stays hidden behind the progress view until the callback's
            // onComplete swaps them.
            progress.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);

            core.coupleManager.getRequestList(
                    new UICallback<ImmutableList<CouplePlayer>>() {
                        @Override
                        public void onResult(ImmutableList<CouplePlayer> result) {
                            // Assigns the field as well as the list, so the next onLogin takes the
                            // else branch. This path goes through createInviteListAdapter, while
                            // refresh() constructs InviteListAdapter directly.
                            lv.setAdapter(adapter = createInviteListAdapter(result));
                            // An empty result still gets a zero-row adapter, which clears any
                            // earlier rows; the label then explains the blank list.
                            if (result.size() == 0) {
                                noRequestsLabel.setVisibility(View.VISIBLE);
                            } else {
                                noRequestsLabel.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onComplete() {
                            progress.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                        }
                    }
            );
        } else
            lv.setAdapter(adapter);
    }

    /**
     * Menu handlers match the invite screen: button effect first, then navigation.
     */
    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    public void refresh() {
        // Reset views to loading state
        progress.setVisibility(View.VISIBLE);
        // The label is hidden too, so it does not sit over the spinner during a reload.
        noRequestsLabel.setVisibility(View.GONE);
        lv.setVisibility(View.GONE);

        core.coupleManager.getRequestList(
                new UICallback<ImmutableList<CouplePlayer>>() {
                    @Override
                    public void onResult(ImmutableList<CouplePlayer> result) {
                        // The field is updated here too, so a later onLogin reattaches this newest
                        // adapter.
                        lv.setAdapter(adapter = new InviteListAdapter(result));

                        if (result.size() == 0) {
                            noRequestsLabel.setVisibility(View.VISIBLE);
                        } else {
                            noRequestsLabel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onComplete() {
                        progress.setVisibility(View.GONE);
                        lv.setVisibility(View.VISIBLE);
                    }
                }
                );
    }

    /**
     * Factory used only by the first load in onLogin; it is public and non-final, so a subclass
     * can supply its own adapter there.
     */
    public InviteListAdapter createInviteListAdapter(ImmutableList<CouplePlayer> couplePlayers) {
        return new InviteListAdapter(couplePlayers);
    }

    public class InviteListAdapter extends BaseAdapter {
        private final ImmutableList<CouplePlayer> couplePlayers;

        public InviteListAdapter(ImmutableList<CouplePlayer> couplePlayers) {
            this.couplePlayers = couplePlayers;
        }

        @Override
        public int getCount() {
            return couplePlayers.size();
        }

        @Override
        public CouplePlayer getItem(int position) {
            return couplePlayers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the shown code looks rows up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are found once per inflated row and kept in the tag. The username view
            // is cast to MagicTextView but stored in a TextView field, so only TextView methods
            // are used on it.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.relationship_requests_item, parent, false);
                holder = new ViewHolder();
                holder.tvUsername = (MagicTextView) convertView.findViewById(R.id.relationship_requests_item_username);
                holder.clanName = (TextView) convertView.findViewById(R.id.relationship_requests_item_clan_name);
                holder.clanIcon = (ImageView) convertView.findViewById(R.id.relationship_requests_item_clan_icon);
                holder.avatarImg = (ImageView) convertView.findViewById(R.id.relationship_requests_item_avatar);

                holder.acceptButton = (TextView) convertView.findViewById(R.id.relationship_requests_item_accept_button);
                holder.rejectButton = (TextView) convertView.findViewById(R.id.relationship_requests_item_reject_button);

                holder.statusMessage = (TextView) convertView.findViewById(R.id.relationship_requests_item_status_message);
                holder.bubbleFrame = (RelativeLayout) convertView.findViewById(R.id.relationship_requests_bubble_frame);

                holder.coupleStatus = (TextView) convertView.findViewById(R.id.relationship_requests_couple_status);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CouplePlayer couplePlayer = getItem(position);

            holder.tvUsername.setText(couplePlayer.username);

            if (couplePlayer.guildName != null) {
                holder.clanName.setText(couplePlayer.guildName);
            } else {
                holder.clanName.setText("No club");
            }
            core.mediaStore.fetchGroupAvatarImage(couplePlayer.guildAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, holder.clanIcon);

            // Status message is optional, so make sure it's not null
            final String statusMessage = couplePlayer.statusMessage;
            // Without a status message, the old text is left in the label, but the bubble is
            // hidden, so a recycled row shows nothing stale.
            if (statusMessage != null) {
                holder.statusMessage.setText(statusMessage);
                holder.bubbleFrame.setVisibility(View.VISIBLE);
            }
            else
                holder.bubbleFrame.setVisibility(View.GONE);

            // The avatar is fetched on every bind, so a recycled row's image is repointed at the
            // current player.
            core.mediaStore.fetchAvatarImage(couplePlayer.avatarType, couplePlayer.avatarId, couplePlayer.superpowerExpireDate, true, holder.avatarImg);

            if (couplePlayer.isCouple){
                holder.coupleStatus.setText("In a relationship");
            } else {
                holder.coupleStatus.setText("Single");
            }

            // One listener is built per bind and captures this row's player, so a recycled row
            // opens the right profile.
            final OnClickListener avatarClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(RelationshipRequestsActivity.this, couplePlayer.userId);
                }
            };

            holder.avatarImg.setOnClickListener(avatarClickListener);

            holder.acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String confirmString;
                    // A partner user id of 0 counts as having no partner. With a partner named Y,
                    // the text reads "Are you sure you want to date X? If so, you will break up
                    // with Y."; with id 0 it ends after the question. Both values are read at tap
                    // time.
                    boolean hasPartner = core.coupleManager.getPartnerUserId() != 0;
                    confirmString = "Are you sure you want to date " + couplePlayer.username + "?";
                    if (hasPartner) {
                        confirmString += " If so, you will break up with " +
                                core.coupleManager.getPartnerUsername() + ".";
                    }
                    ActivityUtils.showConfirmationDialog(RelationshipRequestsActivity.this, confirmString,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sent only from the confirm handler. On success, the alert is
                                // shown and the list is reloaded, which removes the row if
                                // getRequestList no longer returns it.
                                core.coupleManager.acceptRelationship(couplePlayer.userId,

                                        new ProgressCallback<Void>("Accepting request") {
                                            @Override
                                            public void onResult(Void result) {
                                                ActivityUtils.showAlertDialog(RelationshipRequestsActivity.this, "You accepted the relationship request. Congrats!");
                                                refresh();
                                            }

                                        });
                            }
                        });
                }
            });

            holder.rejectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtils.showConfirmationDialog(RelationshipRequestsActivity.this, "Are you sure you want to reject " + couplePlayer.username + "?",
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rejection follows the same confirm, call, alert and reload
                                    // steps as accept, with its own progress label.
                                    core.coupleManager.rejectRelationship(couplePlayer.userId,

                                            new ProgressCallback<Void>("Rejecting request") {
                                                @Override
                                                public void onResult(Void result) {
                                                    ActivityUtils.showAlertDialog(RelationshipRequestsActivity.this, "You have rejected the request!");
                                                    refresh();
                                                }

                                            });
                                }
                            });
                }
            });

            return convertView;
        }
    }

    /**
     * Caches one inflated row's child views in its tag. It is separate from the invite screen's
     * ViewHolder and holds accept and reject buttons in place of invite and cancel.
     */
    public static class ViewHolder {
        public TextView tvUsername;
        public TextView clanName;
        public TextView acceptButton;
        public TextView rejectButton;
        public ImageView clanIcon;
        public ImageView avatarImg;
        public View bubbleFrame;
        public TextView statusMessage;
        public TextView coupleStatus;
    }
}

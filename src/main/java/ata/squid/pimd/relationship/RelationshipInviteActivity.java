/*
 * Lets the player send or withdraw a relationship request from a list screen. On login it builds
 * the layout and wires a search button and a refresh button, then fills the list through
 * refresh(). refresh() first asks coupleManager for requests already sent. If there are any, those
 * players are listed with a cancel button; if there are none, it loads getPartnerList instead and
 * lists those players with an invite button. The shared inviteSent flag carries that choice into
 * InviteListAdapter.getView, so it is set before the adapter is attached. Each successful invite
 * or withdrawal calls refresh() again to rebuild the list.
 */
package ata.squid.pimd.relationship;

import android.content.Intent;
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
import ata.squid.common.SearchCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.user.CouplePlayer;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;

public class RelationshipInviteActivity extends BaseActivity implements ActivityNavigator {

    @Injector.InjectView(value = R.id.relationship_invite_grid, saveState = true)
    protected ListView lv;
    /**
     * Loading indicator, shown while a load runs; each completing callback hides it again and
     * shows lv in its place.
     */
    protected View progress;
    protected InviteListAdapter adapter;
    protected CoupleProfile coupleProfile;

    /**
     * True when the last refresh found sent requests. getView reads it for every row to choose
     * between the invite and cancel buttons, so all rows of one adapter share one mode.
     */
    private boolean inviteSent;

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.relationship_invite);
        setTitle(R.string.relationship_invite_title);

        progress = findViewById(R.id.relationship_invite_progress);

        findViewById(R.id.relationship_search_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
                        // Opens the search screen with a context extra of 0; how that value is
                        // read is up to SearchCommonActivity.
                        intent.putExtra("context", 0);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.relationship_refresh_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                });

        // A null adapter means a full load through refresh() is needed; otherwise the held adapter
        // is put back on the list without another coupleManager call.
        if (adapter == null)
            refresh();
        else
            lv.setAdapter(adapter);
    }

    /**
     * Both menu handlers play the hamburger button effect before navigating through the
     * ActivityNavigator methods.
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
        // The list is set to GONE while loading, so rows from the previous mode cannot be tapped
        // until the new data is bound.
        progress.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);

        core.coupleManager.getSentRequestList(
                new UICallback<ImmutableList<CouplePlayer>>() {
                    @Override
                    public void onResult(ImmutableList<CouplePlayer> result) {
                        // No outstanding sent request, so the screen switches to invite mode and
                        // loads a second list. Progress and list are put back into the loading
                        // state for that request, and the inner onComplete undoes it when the
                        // partner list arrives.
                        if (result.size() == 0) {
                            // Set before the adapter below is attached, because getView reads it
                            // while the rows are drawn.
                            inviteSent = false;
                            progress.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                            core.coupleManager.getPartnerList(
                                    new UICallback<ImmutableList<CouplePlayer>>() {
                                        @Override
                                        public void onResult(ImmutableList<CouplePlayer> partners) {
                                            lv.setAdapter(
                                                    new InviteListAdapter(partners));
                                        }

                                        @Override
                                        public void onComplete() {
                                            progress.setVisibility(View.GONE);
                                            lv.setVisibility(View.VISIBLE);
                                        }
                                    }
                            );

                        }else{
                            // Sent requests exist, so the listed players are those requests and
                            // each row offers cancel instead of invite; the flag again precedes
                            // setAdapter.
                            inviteSent = true;
                            lv.setAdapter(
                                    new InviteListAdapter(result));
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

    public class InviteListAdapter extends BaseAdapter {
        /**
         * Rows come straight from the list passed in; getCount and getItem index it directly, so
         * row positions follow list order.
         */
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated and looked up only for a new row. A recycled row brings its
            // ViewHolder in the tag, so every field below must be reset on each bind or it keeps
            // the previous player's values.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.relationship_invite_item, parent, false);
                holder = new ViewHolder();
                holder.tvUsername = (TextView) convertView.findViewById(R.id.relationship_invite_item_username);
                holder.clanName = (TextView) convertView.findViewById(R.id.relationship_invite_item_clan_name);
                holder.clanIcon = (ImageView) convertView.findViewById(R.id.relationship_invite_item_clan_icon);
                holder.avatarImg = (ImageView) convertView.findViewById(R.id.relationship_invite_item_avatar);

                holder.inviteButton = (TextView) convertView.findViewById(R.id.relationship_invite_item_invite_button);
                holder.cancelButton = (TextView) convertView.findViewById(R.id.relationship_invite_item_cancel_button);

                holder.statusMessageLabel = (TextView) convertView.findViewById(R.id.relationship_invite_item_status_message);
                holder.bubbleFrame = (RelativeLayout) convertView.findViewById(R.id.relationship_invite_bubble_frame);

                holder.coupleStatus = (TextView) convertView.findViewById(R.id.relationship_invite_couple_status);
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

            // Status message is optional, so make sure it's not null
            final String statusMessage = couplePlayer.statusMessage;
            // With no status message, the old text stays in the label, but hiding the whole bubble
            // keeps it from showing on a recycled row.
            if (statusMessage != null) {
                holder.statusMessageLabel.setText(statusMessage);
                holder.bubbleFrame.setVisibility(View.VISIBLE);
            } else {
                holder.bubbleFrame.setVisibility(View.GONE);
            }

            if (couplePlayer.isCouple){
                holder.coupleStatus.setText("In a relationship");
            }else{
                holder.coupleStatus.setText("Single");
            }
            // Both images are fetched on every bind, so a recycled row is repointed at the current
            // player's club icon and avatar; placeholder_clubavatar is passed for the club icon.
            core.mediaStore.fetchGroupAvatarImage(couplePlayer.guildAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, holder.clanIcon);
            core.mediaStore.fetchAvatarImage(couplePlayer.avatarType, couplePlayer.avatarId, couplePlayer.superpowerExpireDate, true, holder.avatarImg);

            // Listeners are replaced on each bind and capture the final couplePlayer, so a tap on
            // a recycled row acts on the player now shown.
            holder.avatarImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(RelationshipInviteActivity.this, couplePlayer.userId);
                }
            });

            holder.inviteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cost is read when the button is tapped, not when the row is drawn. With
                    // a cost of 0 the text becomes "Ask out X? Your first relationship is FREE! If
                    // rejected or canceled, you will be refunded."; with 50 it becomes "Ask out X
                    // for 50 ECs? If rejected or canceled, you will be refunded."
                    int nextRequestCost = core.coupleManager.getNextRequestCost();
                    String confirmString = "Ask out " + couplePlayer.username;
                    if (nextRequestCost == 0) {
                        confirmString += "? Your first relationship is FREE!";
                    }else{
                        confirmString += " for " + nextRequestCost + " ECs?";
                    }
                    confirmString += " If rejected or canceled, you will be refunded.";
                    ActivityUtils.showConfirmationDialog(RelationshipInviteActivity.this, confirmString,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The request is sent only from the confirm handler, so
                                    // dismissing the dialog sends nothing.
                                    core.coupleManager.requestRelationship(couplePlayer.userId,

                                            new ProgressCallback<Void>("Inviting player") {
                                                @Override
                                                public void onResult(Void result) {
                                                    ActivityUtils.showAlertDialog(RelationshipInviteActivity.this, "Your relationship request was sent! Good luck!");
                                                    // Reloading lets the screen move to the sent-request
                                                    // view if getSentRequestList now returns the new
                                                    // request.
                                                    refresh();
                                                }

                                            });
                                }
                            });
                }
            });

            holder.cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtils.showConfirmationDialog(RelationshipInviteActivity.this, "Are you sure you don't want to ask out " + couplePlayer.username + " anymore?",
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // After a withdrawal, refresh() runs again; if no sent
                                    // requests are left, it falls back to the getPartnerList view
                                    // with invite buttons.
                                    core.coupleManager.withdrawRelationshipRequest(couplePlayer.userId,

                                            new ProgressCallback<Void>("Withdrawing request") {
                                                @Override
                                                public void onResult(Void result) {
                                                    ActivityUtils.showAlertDialog(RelationshipInviteActivity.this, "Your EC is refunded, and your request has been withdrawn.");
                                                    refresh();
                                                }

                                            });
                                }
                            });
                }
            });

            // Exactly one of the two buttons is visible in each row, chosen by the mode that
            // refresh() set.
            if (inviteSent) {
                holder.inviteButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.inviteButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView looks them up once per inflated view. bubbleFrame is
     * held as a plain View since only its visibility is changed.
     */
    public static class ViewHolder {
        public TextView tvUsername;
        public TextView clanName;
        public TextView inviteButton;
        public TextView cancelButton;
        public ImageView clanIcon;
        public ImageView avatarImg;
        public View bubbleFrame;
        public TextView statusMessageLabel;
        public TextView coupleStatus;
    }

    /**
     * Opens RelationshipRequestsActivity, where incoming requests are accepted or rejected.
     */
    public void showRequests(View v) {
        startActivity(ActivityUtils.appIntent(RelationshipRequestsActivity.class));
    }

}

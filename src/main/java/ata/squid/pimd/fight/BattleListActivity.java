/*
 * Lists players who can be fought, using a row adapter that adds an avatar badge, a gift box, a
 * follow button and the player's guild war state. Follows confirmed during this activity are
 * stored in followedPlayers on the activity rather than on the adapter. Because of this, rows
 * built later, including rows from a new adapter set by updateWithFightPlayers, show the follow
 * button as disabled. Social features turned off in content settings hide both the gift box and
 * the follow button. The meet-people menu entry is marked as the current screen and made inert.
 */
package ata.squid.pimd.fight;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.models.user.FightPlayer;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.pimd.widget.GiftingBox;
import ata.squid.pimd.widget.SquareAvatarIconWithBadge;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;

public class BattleListActivity extends BattleListCommonActivity implements ActivityNavigator {

    /**
     * User ids followed from this screen during the activity's lifetime; they are only ever added
     * here, never removed.
     */
    HashSet<Integer> followedPlayers = new HashSet<>();
    @Override
    public BattleListAdapter createBattleListAdapter(ImmutableList<FightPlayer> players) {
        return new BattleListPIMDAdapter(players);
    }

    /**
     * The content view is set before super.onLogin(), so the base class finds this layout when it
     * looks up its views.
     */
    @Override
    public void onLogin() {
        setContentViewWithMiniShell(R.layout.battle_list, R.drawable.bg_tile_light_repeat);
        super.onLogin();
        ImageView icon = findViewById(R.id.menu_meet_people_icon);
        icon.setImageResource(ata.squid.common.R.drawable.hamburger_ico_meet_people_active);
        TextView text = findViewById(R.id.menu_meet_people_text);
        text.setTextColor(getResources().getColor(R.color.ui_light_purple));
        RelativeLayout button = findViewById(R.id.btn_menu_meet_people);
        // Removing the listener makes the meet-people menu entry do nothing, since it points to
        // the screen already shown.
        button.setOnClickListener(null);
    }

    public static class PIMDBattleListViewHolder extends ViewHolder {
        public SquareAvatarIconWithBadge avatarContainer;
    }

    public class BattleListPIMDAdapter extends BattleListAdapter {
        public BattleListPIMDAdapter(ImmutableList<FightPlayer> players) {
            super(players);
        }

        /**
         * A null player hides the badge; otherwise the badge is drawn from the player's avatarId.
         */
        private void setAvatarBadge(FightPlayer fightPlayer, PIMDBattleListViewHolder viewHolder) {
            if (fightPlayer != null) {
                viewHolder.avatarContainer.displayAvatarBadge(fightPlayer.avatarId);
            }
            else {
                viewHolder.avatarContainer.makeBadgeInvisible();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View pimdView = getLayoutInflater().inflate(R.layout.battle_list_item, parent, false);
            PIMDBattleListViewHolder viewHolder = new PIMDBattleListViewHolder();
            setViewHolder(pimdView, viewHolder);
            View btView = super.getView(position, pimdView, parent);
            final FightPlayer fightPlayer = getItem(position);
            viewHolder.clanState = (TextView)btView.findViewById(R.id.battle_list_item_clan_state);
            viewHolder.profileButton = (Button)btView.findViewById(R.id.battle_list_item_profile_button);
            final GiftingBox gBox = btView.findViewById(R.id.battle_list_item_gift_box);
            final Button followButton = btView.findViewById(R.id.battle_list_item_follow_button);
            viewHolder.avatarContainer = (SquareAvatarIconWithBadge) btView.findViewById(R.id.square_avatar_icon_container);

            setAvatarBadge(fightPlayer, viewHolder);

            viewHolder.profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(BattleListActivity.this, fightPlayer.userId);
                }
            });

            if (ContentSettingsUtil.getSocialFeaturesDisabled()) {
                gBox.setVisibility(View.GONE);
            } else {
                gBox.setVisibility(View.VISIBLE);
                gBox.setGift(fightPlayer.recentGifts, fightPlayer.userId, fightPlayer.username);
            }

            // Three states: hidden when social features are off, dimmed to 0.5 and disabled if
            // already followed, and otherwise fully enabled with a click listener.
            if(ContentSettingsUtil.getSocialFeaturesDisabled()) {
                followButton.setVisibility(View.GONE);
            } else if(followedPlayers.contains(fightPlayer.userId)) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setEnabled(false);
                followButton.setAlpha(0.5f);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followButton.setEnabled(true);
                followButton.setAlpha(1f);

                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Following needs confirmation; the relationship is only requested when
                        // the confirm button is pressed.
                        ActivityUtils.showConfirmationDialog(BattleListActivity.this, ActivityUtils.tr(R.string.battle_list_follow_message),
                                R.string.battle_list_follow_confirm, R.string.battle_list_follow_cancel,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        core.relationshipManager.addRelationship(fightPlayer.userId, new UICallback<Relationship>() {
                                            @Override
                                            public void onResult(Relationship relationship) throws RemoteClient.FriendlyException {
                                                followedPlayers.add(fightPlayer.userId);
                                                followButton.setAlpha(0.5f);
                                                followButton.setEnabled(false);
                                            }
                                        });
                                    }
                                },
                                new View.OnClickListener() {
                                    // The cancel action does nothing further.
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                        }
                });

            }

            // The clan name is always shown; players without a guild get "-" in place of the name.
            viewHolder.clanName.setVisibility(View.VISIBLE);

            if (fightPlayer.guildName != null) {
                viewHolder.clanName.setText(ActivityUtils.tr(R.string.battle_list_item_guild_name, fightPlayer.guildName));
                // The war state is worked out against the server's current time. Each state gets
                // its own label and colour: blue for peace, black for challenge, swamp green for
                // incoming and red for war.
                switch (fightPlayer.getWarState(core.getCurrentServerTime())) {
                    case PEACE:
                        viewHolder.clanState.setText(R.string.battle_list_item_guild_war_peace);
                        viewHolder.clanState.setTextColor(Color.BLUE);
                        break;
                    case CHALLENGE:
                        viewHolder.clanState.setText(R.string.battle_list_item_guild_war_challenge);
                        viewHolder.clanState.setTextColor(Color.BLACK);
                        break;
                    case INCOMING:
                        viewHolder.clanState.setText(R.string.battle_list_item_guild_war_incomming);
                        viewHolder.clanState.setTextColor(getResources().getColor(R.color.swamp_green));
                        break;
                    case WAR:
                        viewHolder.clanState.setText(R.string.battle_list_item_guild_war_on);
                        viewHolder.clanState.setTextColor(Color.RED);
                        break;
                }
            } else {
                viewHolder.clanName.setText(ActivityUtils.tr(R.string.battle_list_item_guild_name, "-"));
            }
            return btView;
        }
    }

    @Override
    public void updateWithFightPlayers(ImmutableList<FightPlayer> players) {
        // Assigns the new adapter to both the list and the adapter field; followedPlayers is kept,
        // so follows made earlier still show as disabled.
        lv.setAdapter(adapter = new BattleListPIMDAdapter(players));
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }
}

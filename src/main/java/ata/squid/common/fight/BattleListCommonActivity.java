/*
 * Shows a list of players who can be fought, fetched through core.fightManager.getList, with a
 * spinner shown in place of the list while a fetch runs. Each row shows the player's name, a
 * difficulty label, their clan and their avatar. Tapping the avatar opens the player's profile,
 * and the attack button passes the player's id to FightDelegate. When the delegate sends the
 * player to item selection, the result comes back through onActivityResult, which hands the chosen
 * user, action and items back to the delegate. The search button opens the search screen.
 */
package ata.squid.common.fight;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.user.FightPlayer;

import com.google.common.collect.ImmutableList;

/**
 * Battle target list. The first login builds the adapter with createBattleListAdapter, and later
 * logins reuse the stored adapter. A refresh builds and stores a new adapter the same way.
 */
public abstract class BattleListCommonActivity extends BaseIABActivity {

    /**
     * The list is hidden while a fetch runs and shown again when the fetch completes, in both
     * onLogin and refresh.
     */
    @Injector.InjectView(value = R.id.battle_list_view, saveState = true)
    protected ListView lv;

    /**
     * This is looked up in onLogin, so refresh only works once onLogin has run. The refresh button
     * is wired up there, so a click can't arrive before that.
     */
    protected View progress;

    /**
     * The delegate starts item selection for a result on this activity, so its answer arrives in
     * this activity's onActivityResult.
     */
    protected final FightDelegate fightDelegate = new FightDelegate(this);
    /**
     * Stays null until the first fetch returns. On a later onLogin a non-null adapter is bound
     * again without a new fetch.
     */
    protected BattleListAdapter adapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one FightDelegate uses to launch item selection. Missing int
        // extras fall back to 0, and a missing item array stays null.
        if (requestCode == FightDelegate.ITEM_SELECT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                fightDelegate.onItemSelected(data.getIntExtra("user_id", 0), data.getIntExtra("action_id", 0), data.getIntArrayExtra("item_ids"));
            }
        }
    }

    @Override
    public void onLogin() {
        setTitle(R.string.battle_list_title);

        progress = findViewById(R.id.battle_list_progress);

        findViewById(R.id.battle_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(SearchCommonActivity.class).putExtra("context", 0));
            }
        });

        findViewById(R.id.battle_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // The adapter is built only in onResult. onComplete restores the list's visibility even
        // when onResult did not run.
        if (adapter == null) {
            progress.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            core.fightManager.getList(new BaseActivity.UICallback<ImmutableList<FightPlayer>>() {
                @Override
                public void onResult(ImmutableList<FightPlayer> response) {
                    lv.setAdapter(adapter = createBattleListAdapter(response));
                }

                @Override
                public void onComplete() {
                    progress.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                }
            });
        } else {
            lv.setAdapter(adapter);
        }
    }

    public void refresh() {
        progress.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        core.fightManager.getList(new BaseActivity.UICallback<ImmutableList<FightPlayer>>() {
            @Override
            public void onResult(ImmutableList<FightPlayer> response) {
                // The new list replaces the one on screen, and the adapter field now points at
                // the new list's adapter.
                updateWithFightPlayers(response);
            }

            @Override
            public void onComplete() {
                progress.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This does the same work as the first-login callback, so both paths leave the adapter field
     * pointing at the list that is on screen.
     */
    public void updateWithFightPlayers(ImmutableList<FightPlayer> response) {
        lv.setAdapter(adapter = createBattleListAdapter(response));
    }

    /**
     * Subclasses choose the adapter, which must be a BattleListAdapter or a subclass of it.
     */
    public abstract BattleListAdapter createBattleListAdapter(ImmutableList<FightPlayer> list);

    public class BattleListAdapter extends BaseAdapter {

        /**
         * The list is held as given, and a refresh replaces the whole adapter instead of changing
         * this list.
         */
        private final ImmutableList<FightPlayer> fightPlayers;

        public BattleListAdapter(ImmutableList<FightPlayer> list) {
            fightPlayers = list;
        }

        @Override
        public int getCount() {
            return fightPlayers.size();
        }

        @Override
        public FightPlayer getItem(int position) {
            return fightPlayers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are only ever looked up by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row gets a holder attached as its tag. A recycled row already carries one in
            // its tag, so no findViewById calls are repeated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.battle_list_item, parent, false);
                holder = new ViewHolder();
                setViewHolder(convertView, holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FightPlayer fightPlayer = getItem(position);

            holder.tvUsername.setText(fightPlayer.username);
            holder.tvUsername.setUserId(fightPlayer.userId);

            try {
                // Difficulty is 1-based: difficulty 1 reads entry 0 of fight_difficulty and of
                // difficulty_colors. Difficulty 0 gives index -1, which throws, and the catch
                // shows the unknown-reward text instead.
                holder.reward.setText(getResources().getStringArray(R.array.fight_difficulty)[fightPlayer.difficulty - 1]);

                holder.reward.setTextColor(getResources().obtainTypedArray(R.array.difficulty_colors).getColor(fightPlayer.difficulty - 1, 0));
            } catch (IndexOutOfBoundsException e) {
                holder.reward.setText(R.string.battle_list_unknown_reward);
            }

            // Visibility is set in both branches because a recycled row may still show the
            // previous player's clan.
            if (fightPlayer.guildName != null) {
                holder.clanInfo.setVisibility(View.VISIBLE);
                holder.clanName.setText(fightPlayer.guildName);
            } else {
                holder.clanInfo.setVisibility(View.GONE);
            }

            core.mediaStore.fetchAvatarImage(fightPlayer.avatarType, fightPlayer.avatarId, fightPlayer.superpowerExpireDate, true, holder.avatarImg);

            // Listeners are replaced on every bind, so a recycled row acts on the player it now
            // shows, captured in the final fightPlayer.
            holder.avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(BattleListCommonActivity.this, fightPlayer.userId);
                }
            });

            holder.attackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This opens the action picker for the player. The chosen action then comes
                    // back to FightDelegate.
                    fightDelegate.fightUser(fightPlayer.userId);
                }
            });

            return convertView;
        }

        /**
         * Binds the item's views to the holder and stores the holder as the view's tag.
         */
        public void setViewHolder(View v, ViewHolder holder) {
            holder.tvUsername = (UserNameTextView) v.findViewById(R.id.battle_list_item_username);
            holder.reward = (TextView) v.findViewById(R.id.battle_list_item_reward);
            holder.clanName = (TextView) v.findViewById(R.id.battle_list_item_clan_name);
            holder.clanInfo = v.findViewById(R.id.battle_list_item_clan_info);
            holder.avatarImg = (ImageView) v.findViewById(R.id.battle_list_item_avatar);
            holder.attackButton = v.findViewById(R.id.battle_list_item_attack_button);
            v.setTag(holder);
        }

    }

    /**
     * setViewHolder fills the fields the row uses. Fields it doesn't set stay null.
     */
    public static class ViewHolder {
        public UserNameTextView tvUsername;
        public TextView reward;
        public TextView clanState;
        public TextView clanName;
        public View clanInfo;
        public Button profileButton;
        public ImageView avatarImg;
        public ImageView clanAvatar;
        public View attackButton;
    }
}

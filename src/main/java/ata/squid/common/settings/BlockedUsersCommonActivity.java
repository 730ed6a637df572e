/*
 * Lists blocked players, fetching them a page at a time from the privacy manager and appending
 * each page to one list that the adapter shows. The more button asks for the next page, using the
 * current list size as the offset. It appears only while fewer players are held than the server's
 * total. Unblocking asks the server first and removes the player from the list only after that
 * succeeds.
 */
package ata.squid.common.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.managers.PrivacyManager;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.settings.BlockedPacket;

/**
 * The players whose comments the user has blocked, loaded a page (PrivacyManager.PAGE_SIZE) at a
 * time, each with a button to unblock.
 */
public class BlockedUsersCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.blocked_users_list) protected ListView blockedUsersList;
    @Injector.InjectView(R.id.blocked_users_empty) protected TextView emptyText;
    @Injector.InjectView(R.id.blocked_users_more) protected Button moreButton;

    /**
     * Every page loaded so far, in order; its size is the offset where the next page starts.
     */
    private final List<Player> blockedUsers = new ArrayList<Player>();
    private BlockedUsersAdapter adapter;

    public static class BlockedUserViewHolder {
        @Injector.InjectView(R.id.blocked_user_name) public TextView username;
        @Injector.InjectView(R.id.blocked_user_unblock) public Button unblockButton;
    }

    @Override
    protected void onLogin() {
        setContentViewWithActionBarShell(R.layout.blocked_users);
        setTitle("Blocked Users");

        adapter = new BlockedUsersAdapter();
        blockedUsersList.setAdapter(adapter);
        blockedUsersList.setEmptyView(emptyText);
        // Example: with 20 players held, pressing more asks for the page that starts at offset 20.
        moreButton.setOnClickListener(v -> loadPage(blockedUsers.size()));

        // Clearing before the first page stops a repeated login from adding the same players
        // twice.
        blockedUsers.clear();
        loadPage(0);
    }

    private void loadPage(int offset) {
        // Hidden during the request so it cannot be pressed again for the same offset.
        moreButton.setVisibility(View.GONE);
        core.privacyManager.commentsGetBlockedUsers(PrivacyManager.PAGE_SIZE, offset, new ProgressCallback<BlockedPacket>("Loading...") {
            @Override
            protected void onResult(BlockedPacket packet) {
                blockedUsers.addAll(packet.users);
                adapter.updateContents(blockedUsers);
                // Example: 20 held out of 45 total keeps more visible; 45 out of 45 hides it.
                moreButton.setVisibility(blockedUsers.size() < packet.total ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void unblock(final Player player) {
        core.privacyManager.commentsSetBlockedUser(player.userId, false, new ProgressCallback<Void>("Unblocking...") {
            @Override
            protected void onResult(Void result) {
                // Relies on Player equality to find the entry; the held count falls by one, and so
                // does the offset the next page starts from.
                blockedUsers.remove(player);
                adapter.updateContents(blockedUsers);
            }
        });
    }

    private class BlockedUsersAdapter extends Injector.InjectorAdapter<BlockedUserViewHolder, Player> {
        BlockedUsersAdapter() {
            // No initial contents are given; rows only arrive through updateContents.
            super(BlockedUsersCommonActivity.this, R.layout.blocked_users_item, BlockedUserViewHolder.class, null);
        }

        @Override
        public void bindView(int position, final Player player, View convertView, ViewGroup parent, BlockedUserViewHolder holder) {
            holder.username.setText(player.username);
            // Set on every bind, because a reused row may have shown another player before.
            holder.unblockButton.setOnClickListener(v -> unblock(player));
        }
    }
}

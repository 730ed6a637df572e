/*
 * Shows a paged list of the newest guilds, fetched through the guild manager in pages of LIMIT,
 * filtered by the stat-requirement flag and the join policy set that subclasses may change.
 * Rendering after login attaches a lazily created adapter and marks it as having more pages; the
 * adapter's onNextPageRequested then issues requests whose callbacks append results and decide
 * whether paging continues. Paging stops on a failure, a null or short page, or once MAX_PAGES
 * pages' worth are loaded. onSearch opens a single guild's profile by name, while the
 * search-capable adapter instead replaces the list with guilds matching the typed name. Subclasses
 * override onNoResults to react when the list ends up empty.
 */
package ata.squid.common.guild;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.common.Emoji;
import ata.common.FilterImageView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class GuildNewestCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.guild_newest_list_view)
    public AmazingListView logList;

    @Injector.InjectView(R.id.guild_newest_search)
    public EditText searchText;

    /**
     * Used both as the page size sent to the server and as the test for the last page: a reply
     * with fewer than LIMIT guilds ends paging.
     */
    private final int LIMIT = 15;
    /**
     * With LIMIT this caps the list at 15 * 5 = 75 guilds.
     */
    private final int MAX_PAGES = 5;
    protected boolean filterByStatRequirement = false;
    /**
     * Join policy codes to filter by; each request copies the set into a new ArrayList.
     */
    protected HashSet<Integer> joinPolicies = new HashSet<>();

    /**
     * Created once in renderContentView and reused on later renders, so already loaded guilds stay
     * in the list.
     */
    protected NewestGuildAdapter logAdapter = null;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        renderContentView();
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.guild_item_name)
        public TextView username;

        @Injector.InjectView(R.id.guild_item_description)
        public TextView description;

        @Injector.InjectView(R.id.guild_groupmission_avatar)
        public FilterImageView avatarView;

        @Injector.InjectView(R.id.guild_item_join_policy_cs)
        public MagicTextView joinPolicyCS;

        @Injector.InjectView(R.id.guild_item_header)
        public ViewGroup headerView;

        @Injector.InjectView(R.id.guild_item_view_button)
        public View viewButton;
    }

    public class NewestGuildAdapter extends AmazingAdapter<ViewHolder, Guild> {

        public NewestGuildAdapter(List<Guild> logs) {
            super(GuildNewestCommonActivity.this, R.layout.guild_newest_item, ViewHolder.class, logs);
        }

        public NewestGuildAdapter(Context context, int layoutId, Class<ViewHolder> holderClass, List<Guild> logs) {
            super(context, layoutId, holderClass, logs);
        }

        @Override
        public void onNextPageRequested(int page) {
            ArrayList<Integer> conditionalPolicies = new ArrayList<>(joinPolicies);

            // The offset is the number of guilds already held, so the page argument is ignored;
            // with 30 loaded, the request asks for 15 guilds after the first 30. A null
            // contentList, as from the adapter built with null, counts as zero.
            core.guildManager.getNewestGuilds(LIMIT, contentList != null ? contentList.size() : 0, filterByStatRequirement, conditionalPolicies, new NewestGuildCallback("Loading..."));
        }

        /**
         * In this adapter a search only requests the next page at the current offset; it neither
         * clears the list nor reads searchText.
         */
        public void searchGuilds() {
            onNextPageRequested(0);
        }

        @Override
        public void bindView(int position, final Guild guild, View convertView, ViewGroup parent, ViewHolder holder) {
            holder.username.setText(guild.name);

            // When social features are disabled the description view is left untouched.
            if (!ContentSettingsUtil.getSocialFeaturesDisabled()) {
                holder.description.setText(Emoji.convertImageEmojiIfNeeded(guild.description));
            }

            core.mediaStore.fetchGroupAvatarImage(guild.groupAvatarId, R.drawable.placeholder_clubavatar, holder.avatarView);

            // Guilds the account is a permanent member of show the permanent role and VIP header
            // instead of the join policy and stat text.
            if (core.accountStore.getGuildInfo().permanentMemberGuildsSet.contains(guild.id)) {
                holder.joinPolicyCS.setText(R.string.guild_profile_role_permanent);
                holder.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top_vip);
            } else {
                holder.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top);
                // A zero minimum is shown without the "Min ... CS" wording.
                if (guild.minCombinedStats == 0) {
                    holder.joinPolicyCS.setText(guild.joinPolicyText() + "  -  " + guild.minCombinedStatsText());
                } else {
                    holder.joinPolicyCS.setText(guild.joinPolicyText() + "  -  Min " + guild.minCombinedStatsText() + " CS");
                }
            }

            // The listener is set on every bind and captures this guild, so a recycled row opens
            // the guild it currently shows.
            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("guild_id", guild.id);
                    startActivity(intent);
                }
            });
        }

        public class NewestGuildCallback extends ProgressCallback<ImmutableList<Guild>> {
            public NewestGuildCallback(CharSequence message) {
                super(message, true);
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                super.onFailure(e);
                // Stopping paging after a failure keeps the list from requesting the same page
                // again.
                notifyNoMorePages();
            }

            @Override
            public void onResult(ImmutableList<Guild> result) {
                if (result == null) {
                    notifyNoMorePages();
                    return;
                }

                contentList.addAll(result);
                notifyDataSetChanged();

                // Fires only when the whole list is empty, as when the first page comes back with
                // no guilds.
                if (contentList.size() == 0) {
                    onNoResults();
                }

                // Keep loading until one of these conditions is met
                // 1. Maximum pages limit is reached
                // 2. Return results smaller than LIMIT
                if (result.size() < LIMIT || contentList.size() >= LIMIT*MAX_PAGES) {
                    // With LIMIT 15 and MAX_PAGES 5, a full fifth page brings the list to 75 and
                    // ends paging, as does any page of 14 or fewer.
                    notifyNoMorePages();
                } else {
                    notifyMayHaveMorePages();
                }
            }
        }
    }

    /**
     * Looks up one guild by the typed name and opens its profile on success; failures are left to
     * ProgressCallback's default handling.
     */
    public void onSearch(View v) {
        String searchName = searchText.getText().toString();
        core.guildManager.getGuildByName(searchName, new ProgressCallback<GuildProfile>(ActivityUtils.tr(R.string.search_loading_guild), true) {

            @Override
            public void onResult(GuildProfile result)
                    throws RemoteClient.FriendlyException {
                Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("guild_id", result.guild.id);
                startActivity(intent);
            }
        });
    }

    /**
     * Hook for subclasses, called when a load finishes with an empty list.
     */
    public void onNoResults() {
        // Overwrite This ...
    }

    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_newest);

        setTitle(R.string.new_guilds_title);

        if (logAdapter == null) {
            // Built with a null list, which is why the offset code guards against a null
            // contentList.
            logAdapter = new NewestGuildAdapter(null);
        }

        AmazingListView logListView = findViewById(R.id.guild_newest_list_view);
        logListView.setAdapter(logAdapter);

        // Paging is re-enabled on every render, even if an earlier load reported no more pages.
        logAdapter.notifyMayHaveMorePages();
    }

    /**
     * Adds name search: non-empty search text lists guilds matching the name, empty text returns
     * to the newest listing.
     */
    public class NewestGuildWithSearchByNameAdapter extends NewestGuildAdapter {
        /**
         * Chosen in searchGuilds from whether the search field had text.
         */
        private boolean useSearchByName = false;
        /**
         * Set while the first reply of a new search is pending, so the offset restarts at zero and
         * the old rows are cleared when it arrives.
         */
        private boolean processingNewSearch = false;

        public NewestGuildWithSearchByNameAdapter(List<Guild> logs) {
            super(logs);
        }

        public NewestGuildWithSearchByNameAdapter(Context context, int layoutId, Class<ViewHolder> holderClass, List<Guild> logs) {
            super(context, layoutId, holderClass, logs);
        }

        @Override
        public void onNextPageRequested(int page) {
            ArrayList<Integer> conditionalPolicies = new ArrayList<>(joinPolicies);

            if (useSearchByName) {
                // Name search sends no offset, so it yields a single page and the callback always
                // ends paging for it.
                core.guildManager.getGuildsByName(LIMIT, searchText.getText().toString(), filterByStatRequirement, conditionalPolicies, new NewestGuildWithSearchByNameCallback("Loading..."));
            } else {
                // A new newest-listing search restarts at offset 0 because the current rows will
                // be replaced, not extended.
                int skip = (contentList == null || processingNewSearch) ? 0 : contentList.size();
                core.guildManager.getNewestGuilds(LIMIT, skip, filterByStatRequirement, conditionalPolicies, new NewestGuildWithSearchByNameCallback("Loading..."));
            }
        }

        @Override
        public void searchGuilds() {
            // Clearing the field and searching again switches back to the newest guilds from the
            // start.
            useSearchByName = !searchText.getText().toString().isEmpty();
            processingNewSearch = true;
            onNextPageRequested(0);
        }

        public class NewestGuildWithSearchByNameCallback extends ProgressCallback<ImmutableList<Guild>> {
            public NewestGuildWithSearchByNameCallback(CharSequence message) {
                super(message, true);
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                super.onFailure(e);
                notifyNoMorePages();
                // Cleared so that later page requests use the list size as their offset again.
                processingNewSearch = false;
            }

            @Override
            public void onResult(ImmutableList<Guild> result) {
                if (result == null) {
                    notifyNoMorePages();
                    return;
                }

                // Clearing happens only when the reply arrives, so the old rows stay visible until
                // new results replace them.
                if (processingNewSearch) {
                    contentList.clear();
                }
                contentList.addAll(result);
                notifyDataSetChanged();

                if (contentList.size() == 0) {
                    onNoResults();
                }

                // Keep loading until one of these conditions is met
                // 1. Maximum pages limit is reached
                // 2. Return results smaller than LIMIT
                if (useSearchByName || result.size() < LIMIT || contentList.size() >= LIMIT*MAX_PAGES) {
                    // Name search results are never paged further, whatever their count.
                    notifyNoMorePages();
                } else {
                    notifyMayHaveMorePages();
                }

                // Reset only after the first reply is merged, so following pages append at the new
                // offset.
                processingNewSearch = false;
            }
        }
    }
}

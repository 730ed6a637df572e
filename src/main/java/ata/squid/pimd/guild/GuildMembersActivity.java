/*
 * Shows a club's members grouped into role sections, loading them from the guild manager in pages
 * of 100 as the user scrolls. Each page's members pass through addGuildMember, which drops repeats
 * and files them in roleMap by mapped client role, with inactive members under
 * PERMANENT_MEMBER_KEY. The section adapter then rebuilds its rows from roleMap in ascending key
 * order, and each row nests a ListView whose GuildMembersAdapter draws one member card.
 * updateProfileView resets all paging state and installs a fresh section adapter and scroll
 * listener, so it must run before any page result is rendered.
 */
package ata.squid.pimd.guild;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildMembersCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.tech_tree.GuildRole;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class GuildMembersActivity extends GuildMembersCommonActivity implements ActivityNavigator {

    /**
     * Page size for each members request; a page that returns fewer rows than this marks the list
     * as fully loaded.
     */
    public static final int FETCH_MEMBERS_BATCH_SIZE = 100;
    /**
     * roleMap key for members whose active flag is false; any role key below it sorts first, so
     * this group's section comes after those.
     */
    public static final int PERMANENT_MEMBER_KEY = 10000;
    /**
     * Drawable name resolved at runtime through getIdentifier; used for both the away section
     * header and the permanent member card icon.
     */
    public static final String PERM_ICON_NAME = "gold_pass_club_big";

    @Injector.InjectView(R.id.guild_members_guild_name) public TextView guildName;
    @Injector.InjectView(R.id.guild_members_hint) public TextView membersHint;
    @Injector.InjectView(R.id.guild_members_avatar) public ImageView guildAvatar;
    @Injector.InjectView(R.id.guild_members_progress_bar) public ProgressBar progressBar;

    private GuildMembersSectionAdapter sectionAdapter;
    /**
     * Guards against adding the same member twice when pages overlap; paging resumes from
     * fetchOffset.
     */
    private Set<GuildMember> guildMemberSet = new HashSet<>();
    /**
     * Sections keyed by mapped client role; the TreeMap keeps keys ascending, which fixes the
     * order of the section rows.
     */
    private TreeMap<Integer, List<GuildMember>> roleMap = new TreeMap<>();
    /**
     * True while a request is in flight, so the scroll listener does not start an overlapping
     * page.
     */
    private boolean isLoading = false;
    private boolean allLoaded = false;
    /**
     * Server offset of the next page: the start of the last request plus the rows it returned,
     * including rows that activeOnly later drops.
     */
    private int fetchOffset = 0;

    public static class GuildMembersSectionViewHolder {
        @Injector.InjectView(R.id.guild_members_section_role) private TextView roleTitle;
        @Injector.InjectView(R.id.guild_members_section_role_avatar) private ImageView roleAvatar;
        @Injector.InjectView(R.id.guild_members_section_capacity) private TextView capacityTextView;
        @Injector.InjectView(R.id.guild_members_section_list_view) private ListView membersListView;
    }

    /**
     * Outer adapter with one row per roleMap entry, each row holding its own member list.
     */
    public class GuildMembersSectionAdapter extends Injector.InjectorAdapter<GuildMembersSectionViewHolder, List<GuildMember>> {

        public GuildMembersSectionAdapter(Class<GuildMembersSectionViewHolder> vhClass, List<List<GuildMember>> contentList) {
            super(GuildMembersActivity.this, R.layout.guild_members_section, vhClass, contentList);
        }

        /**
         * Replaces the adapter's list with roleMap's current values rather than appending, so
         * sections that grew since the last page are redrawn whole.
         */
        public void updateContents() {
            contentList.clear();
            contentList.addAll(roleMap.values());
            notifyDataSetChanged();
        }

        @Override
        public void bindView(int position, List<GuildMember> listMember, View itemView, ViewGroup parent, GuildMembersSectionViewHolder vh) {
            // The first member decides the header; addGuildMember puts every inactive member under
            // one key, so an inactive first member means the whole section is the away group.
            if (!listMember.get(0).active) {
                vh.capacityTextView.setText(String.format("%d", listMember.size()));
                vh.roleTitle.setText("Gold Pass Holders(Away From Club)");
                int resId = getResources().getIdentifier(PERM_ICON_NAME, "drawable", core.getPackageName());
                vh.roleAvatar.setImageResource(resId);
            } else {
                int pimdRole = mapPIMDRoleToClient(listMember.get(0).role);
                // A role with no entry in roleLimit shows only a count; otherwise it shows count
                // over limit, e.g. 3 members with a limit of 5 gives "3/5".
                if (guildProfile.guild.roleLimit.get(pimdRole) == null) {
                    vh.capacityTextView.setText(String.format("%d", listMember.size()));
                } else {
                    vh.capacityTextView.setText(String.format("%d/%d", listMember.size(), guildProfile.guild.roleLimit.get(pimdRole)));
                }
                ImmutableMap<Integer, GuildRole> roleMapping = core.techTree.getGuildRoles();
                vh.roleTitle.setText(roleMapping.get(pimdRole).name);
                String sImgResId = roleMapping.get(pimdRole).image;
                int resId = getResources().getIdentifier(sImgResId, "drawable", core.getPackageName());
                vh.roleAvatar.setImageResource(resId);
            }
            // A new member adapter is built for the nested list each time this row binds.
            vh.membersListView.setAdapter(getAdapter(listMember));
        }
    }

    public static class ViewHolder extends GuildMembersCommonActivity.ViewHolder {
        @Injector.InjectView(R.id.guild_member_header_view) private ViewGroup headerView;
        @Injector.InjectView(R.id.role_icon) private ImageView roleIcon;
        @Injector.InjectView(R.id.guild_member_combined_stats) private TextView combinedStats;
        @Injector.InjectView(R.id.guild_member_profile_button) private Button profileButton;

    }

    public class GuildMembersAdapter extends GuildMembersCommonActivity.GuildMembersAdapter<ViewHolder> {

        public GuildMembersAdapter(List<GuildMember> contentList) {
            super(ViewHolder.class, contentList);
        }

        @Override
        public void bindView(int position, final GuildMember member, View itemView, ViewGroup parent, final ViewHolder vh) {
            super.bindView(position, member, itemView, parent, vh);
            // The role lookups run inside the try; if one throws, the trace is printed and the
            // rest of this block is skipped.
            try {
                ImmutableMap<Integer, GuildRole> roleMapping = core.techTree.getGuildRoles();
                vh.memberRole.setText(roleMapping.get(mapPIMDRoleToClient(member.role)).name);

                // The manage button is shown only when the viewer's role holds one of these three
                // powers and the viewer's mapped role number is no greater than the member's, e.g.
                // viewer 1 and member 3 qualifies, viewer 3 and member 1 does not.
                if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_ROLES_AND_TITLES) ||
                    pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_MUTING) ||
                    pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_KICK_MEMBER)) {
                    if (mapPIMDRoleToClient(guildProfile.role) <= mapPIMDRoleToClient(member.role)) {
                        vh.manageButton.setVisibility(View.VISIBLE);
                    }
                }

                vh.combinedStats.setText(TunaUtility.formatDecimal(member.combinedStats));

                // Card styling follows the permanent flag, while section placement follows active,
                // so a permanent member can show the gold pass icon inside a regular role section.
                if (member.permanent) {
                    vh.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top_vip);
                    int resId = getResources().getIdentifier(PERM_ICON_NAME, "drawable", core.getPackageName());
                    vh.roleIcon.setImageResource(resId);
                } else {
                    vh.headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top);
                    String sImgResId = roleMapping.get(mapPIMDRoleToClient(member.role)).image;
                    int resId = getResources().getIdentifier(sImgResId, "drawable", core.getPackageName());
                    vh.roleIcon.setImageResource(resId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set outside the try so every card opens the member's profile even when a role lookup
            // failed.
            vh.profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(GuildMembersActivity.this, member.userId);
                }
            });
        }

    }

    @Override
    public GuildMembersAdapter getAdapter(List<GuildMember> contentList) {
        return new GuildMembersAdapter(contentList);
    }

    public void addGuildMember(GuildMember member) {
        // A repeat, as judged by the set's equality, is ignored entirely, so it neither enters a
        // section twice nor raises permanentNum.
        if (!guildMemberSet.contains(member)) {
            guildMemberSet.add(member);
            // Inactive members share one key whatever their role, e.g. an inactive member of any
            // role lands in the 10000 group.
            int pimdRole = member.active ? mapPIMDRoleToClient(member.role) : PERMANENT_MEMBER_KEY;
            if (roleMap.containsKey(pimdRole)) {
                roleMap.get(pimdRole).add(member);
            } else {
                roleMap.put(pimdRole, new ArrayList<>(Arrays.asList(member)));
            }
            // permanentNum counts the permanent members added since the last clearContent.
            if (member.permanent) permanentNum++;
        }
    }

    /**
     * Resets all paging and grouping state so the next load starts from offset 0 with empty
     * sections.
     */
    public void clearContent() {
        permanentNum = 0;
        allLoaded = false;
        fetchOffset = 0;
        guildMemberSet.clear();
        roleMap.clear();
    }

    @Override
    public void loadGuildMembers() {
        // Always starts from the first page; later pages come from the scroll listener using
        // fetchOffset.
        loadGuildMembers(0, FETCH_MEMBERS_BATCH_SIZE);
    }

    public void loadGuildMembers(final Integer start, final Integer limit) {
        // isLoading is raised before the request and lowered only in onResult, which blocks
        // scroll-triggered loads meanwhile.
        progressBar.setVisibility(View.VISIBLE);
        isLoading = true;
        core.guildManager.getMembers(guildId, start, limit, true, new BaseActivity.UICallback<ImmutableList<GuildMember>>() {
            @Override
            public void onResult(ImmutableList<GuildMember> members) {
                // by default when we get everybody back(thus member size is at this point is less than FETCH_MEMBERS_BATCH_SIZE)
                // so it signifies that it should be done
                if (members.size() == 0 || members.size() < limit) allLoaded = true;
                // E.g. start 100 with 40 rows returned gives offset 140 and, since 40 is below the
                // limit of 100, marks everything as loaded.
                fetchOffset = start + members.size();
                // feed the member list into role map
                if (!activeOnly) {
                    for (GuildMember member : members) {
                        addGuildMember(member);
                    }
                } else {
                    for (int i=0; i<members.size(); i++) {
                        GuildMember member = members.get(i);
                        // With activeOnly set, only members whose warState is 3 are kept;
                        // fetchOffset above has already counted the dropped ones.
                        if (member.warState == 3)
                            addGuildMember(member);
                    }
                }
                // render front end
                if (members.size() != 0) ((GuildMembersSectionAdapter)membersListView.getAdapter()).updateContents();
                progressBar.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    @Override
    public void updateProfileView(GuildProfile guildProfile) {
        // Clearing first leaves roleMap empty here, so the section adapter starts with no rows and
        // is filled as pages arrive.
        clearContent();
        sectionAdapter = new GuildMembersSectionAdapter(GuildMembersSectionViewHolder.class, new ArrayList<List<GuildMember>>(roleMap.values()));
        membersListView.setAdapter(sectionAdapter);
        membersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The list counts as scrolled to its end when the last item is visible and its
                // bottom edge lies within the list's height; a list with no children also counts.
                View lastChild = membersListView.getChildAt(membersListView.getChildCount() - 1);
                boolean touchBottom = ((lastChild==null || lastChild.getBottom() <= membersListView.getHeight()) &
                        (membersListView.getLastVisiblePosition() == membersListView.getCount() - 1));
                // Scroll state 0 is idle; next page starts at the server offset reached so far,
                // counting rows that activeOnly filters out.
                if (!isLoading && !allLoaded && scrollState == 0 && touchBottom) {
                    loadGuildMembers(fetchOffset, FETCH_MEMBERS_BATCH_SIZE);
                }
            }
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        });

        super.updateProfileView(guildProfile);
        guildName.setText(guildProfile.guild.name);
        core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, guildAvatar);
        // The member total comes from a separate count request, independent of how many pages have
        // loaded.
        core.guildManager.getMembersCount(guildId, new BaseActivity.UICallback<Integer>() {
            @Override
            public void onResult(Integer num) throws RemoteClient.FriendlyException {
                membersHint.setText(String.format("%d/100 members, sorted by role and power", num));
            }
        });
    }


    /**
     * The menu handlers play the button effect, then open the user's own pets or room.
     */
    public void onPetsButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view){
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

}

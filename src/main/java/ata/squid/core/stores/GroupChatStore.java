/*
 * Holds group chat state: which groups appear in the inbox, their member lists and avatar bitmaps,
 * and the chat messages received per group. getAllGuildsAndMembers asks the guild manager for the
 * groups in groupIdsInInboxList. For each group returned, it stores the members and starts avatar
 * fetches for groups with no preview yet. updateGroupChatsReceived parses server JSON into sorted
 * message sets per group and notifies Observable observers. Callers must fill the id set before
 * fetching, because the request is built from a snapshot of it.
 */
package ata.squid.core.stores;

import android.graphics.Bitmap;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.social.GroupChat;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatStore extends Observable {

    /**
     * Nothing in this class adds to this set, so a fetch with an empty set requests no groups.
     */
    public Set<Integer> groupIdsInInboxList;
    public Map<Integer, List<Group.User>> memberListsByGroupId;
    public Map<Integer, List<Bitmap>> avatarBitmapsByGroupId;
    public Map<Integer, Bitmap> previewAvatarsByGroupId;

    /**
     * Stays null until the first updateGroupChatsReceived call, which is why getSubscribedGroupIds
     * checks for null.
     */
    HashMap<Integer, SortedSet<GroupChat>> groupChatsReceivedByGroupId;

    public GroupChatStore() {
        this.memberListsByGroupId = new HashMap<Integer, List<Group.User>>();
        this.avatarBitmapsByGroupId = new HashMap<Integer, List<Bitmap>>();
        this.previewAvatarsByGroupId = new HashMap<Integer, Bitmap>();
        this.groupIdsInInboxList = new HashSet<Integer>();
    }

	public void getAllGuildsAndMembers() {
    	// The id set is copied into a new list, so later changes to the set do not alter the
    	// request.
    	SquidApplication.sharedApplication.guildManager.getAllGuildsAndMembers(new ArrayList<Integer>(groupIdsInInboxList), new RemoteClient.Callback<ImmutableList<Group>>() {

			@Override
			public void onSuccess(ImmutableList<Group> groups)
					throws RemoteClient.FriendlyException {
						
						for (Group groupResponse : groups) {
							// Compares list references, not contents, so any list object other
							// than the stored one counts as new, even an equal copy; a group with
							// no stored list always does.
							boolean hasNewMembers = memberListsByGroupId.get(groupResponse.groupId) != groupResponse.members;

							if(hasNewMembers) {
								memberListsByGroupId.put((int) groupResponse.groupId, groupResponse.members);
								
								// Avatar fetches are skipped once previewAvatarsByGroupId has an
								// entry for the group.
								if(!previewAvatarsByGroupId.containsKey((int) groupResponse.groupId)) {
									int memberSize = groupResponse.members.size();
									int previewCount = 0;

									// Only the first four members get avatar fetches: with 2
									// members the loop stops after 2, and with 10 it stops after
									// 4. The full member count is still passed along with both
									// avatar maps.
									for(int i = 0; i < memberSize && previewCount < 4; i++) {
										Group.User member = groupResponse.members.get(i);
										SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(new PlayerAvatar(member.avatarType, member.avatarId, member.classId, member.superpowerExpireDate), true, null, null, (int) groupResponse.groupId, memberSize, previewAvatarsByGroupId, avatarBitmapsByGroupId);
										previewCount++;
									}
								}
							}
						}
						
					}

			@Override
			public void onFailure(RemoteClient.Failure e) {}
    		});
	}	

    public List<Integer> getSubscribedGroupIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // Before any chats arrive the map is null, so an empty list is returned.
        if(groupChatsReceivedByGroupId != null) {
            Set<Integer> groupIds = groupChatsReceivedByGroupId.keySet();
            for(Integer groupId : groupIds) {
                ids.add(groupId);
            }
        }
        return ids;
    }

    public void updateGroupChatsReceived(JSONArray groupChatsArray) throws ModelException, JSONException  {
        try {
            if(groupChatsReceivedByGroupId == null) {
                groupChatsReceivedByGroupId = new HashMap<Integer, SortedSet<GroupChat>>();
            }
            HashMap<Integer, SortedSet<GroupChat>> groupChatsFromServer = new HashMap<Integer, SortedSet<GroupChat>>();

            for (int i = 0; i < groupChatsArray.length(); i++) {
                JSONObject groupChatJSON = groupChatsArray.getJSONObject(i);
                // optInt yields 0 when group_id is missing or not numeric, so such messages are
                // grouped under id 0.
                int groupId = groupChatJSON.optInt("group_id");

                GroupChat groupChatMessage = Model.create(GroupChat.class, groupChatJSON);
                // The first message for a group starts a new TreeSet, ordered by GroupChat's own
                // comparison; later messages reuse the set already in groupChatsFromServer.
                SortedSet<GroupChat> groupChats = new TreeSet<GroupChat>();
                if(groupChatsFromServer.containsKey(groupId)) {
                    groupChats = groupChatsFromServer.get(groupId);
                }
                groupChats.add(groupChatMessage);
                groupChatsFromServer.put(groupId, groupChats);
            }


            // An empty batch changes nothing and notifies no one.
            if(!groupChatsFromServer.isEmpty()) {
                // putAll replaces each group's whole set with this batch's messages instead of
                // merging them with earlier ones; groups absent from the batch keep their old
                // sets.
                groupChatsReceivedByGroupId.putAll(groupChatsFromServer);
                setChanged();
                HashMap<String, Object> groupInfo = new HashMap<String, Object>();
                // Observers receive only this batch, under the key group_chats_received, not the
                // full accumulated map.
                groupInfo.put("group_chats_received", groupChatsFromServer);
                notifyObservers(groupInfo);
            }
        } catch (JSONException e) { }
    }
}

package ata.squid.core.stores;

import android.content.SharedPreferences;
import android.util.Log;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.NewsManager;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.models.notice.GroupMissionAlertNotice;
import ata.squid.core.models.notice.NewCommentNotice;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.models.notice.RewardInboxNotice;
import ata.squid.core.models.notice.TradeCompleteNotice;
import ata.squid.core.models.rewards.UserRewardPacket;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsStore extends Observable {
	private static final String TAG = "NewsStore";
	
	private final SharedPreferences prefs;
	private static final String PREFS_BASE_NAME = "NewsStorePrefs";
	private static final int PREFS_VERSION = 9;
	public static String PREFS_NAME() { return PREFS_BASE_NAME + PREFS_VERSION + SquidApplication.sharedApplication.accountStore.getPlayer().userId; }
	private static final String WALL_UNREAD_COUNT_PREF = PREFS_NAME() + "wallPostUnreadCount";
	private static final String LAST_READ_WALL_POST_PREF = PREFS_NAME() + "lastReadWallPostId";
	private static final String WALL_POST_COUNT_CONFIDENT_PREF = PREFS_NAME() + "wallPostCountConfident";
	private static final String LAST_READ_NOTICE_PREF = PREFS_NAME() + "lastReadNoticeId";
	private static final String LAST_RECEIVED_NOTICE_PREF = PREFS_NAME() + "lastReceivedNoticeId";
	private static final String NOTICE_UNREAD_PREF = PREFS_NAME() + "noticeUnreadCount";
	
	private boolean initializedPrefs;
	
	private int lastReadWallPostId; // Highest wall post id seen so far
	private int wallPostUnreadCount; // From disk prefs or adding new wall posts from poll
	private boolean wallPostCountConfident = true; // false once a poll may have missed wall posts; reset by clearUnreadWallPostCount
	
	private SortedSet<Notice> notices = Sets.newTreeSet();
	private Map<Notice.Type, SortedSet<Notice>> noticesMap = Maps.newHashMap();
	private int lastReceivedNoticeId;
	private int lastReadNoticeId;
	private int unreadCount;
	
	private NewsManager manager;

	public NewsStore(SharedPreferences prefs) {
		this.lastReceivedNoticeId = 0;
		this.lastReadNoticeId = 0;
		this.unreadCount = 0;
		this.initializedPrefs = false;

		this.wallPostUnreadCount = 0;

		this.prefs = prefs;
		initializePrefs();
	}
	
	private void initializePrefs() {
		synchronized (prefs) {
			if (!initializedPrefs) {
				wallPostUnreadCount = prefs.getInt(WALL_UNREAD_COUNT_PREF, 0);
				lastReadWallPostId  = prefs.getInt(LAST_READ_WALL_POST_PREF, 0);
				wallPostCountConfident = prefs.getBoolean(WALL_POST_COUNT_CONFIDENT_PREF, true);

				lastReadNoticeId = prefs.getInt(LAST_READ_NOTICE_PREF, 0);
		    	lastReceivedNoticeId = prefs.getInt(LAST_RECEIVED_NOTICE_PREF, 0);
		    	unreadCount = prefs.getInt(NOTICE_UNREAD_PREF, 0);

		    	initializedPrefs = true;
			}
		}
	}
	
	public boolean certainOfWallPostUnreadCount() {
		if(!initializedPrefs) {
			initializePrefs();
		}
		
		synchronized(prefs) {
			return wallPostCountConfident;
		}
	}
	
	public void clearUnreadWallPostCount() {
		boolean changed = false;
		synchronized (prefs) {
			if (wallPostUnreadCount != 0) {
				wallPostUnreadCount = 0;
				changed = true;
			}
			if (!wallPostCountConfident) {
				wallPostCountConfident = true;
				changed = true;
			}
			if (changed) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(WALL_UNREAD_COUNT_PREF, wallPostUnreadCount);
				editor.putInt(LAST_READ_WALL_POST_PREF, lastReadWallPostId);
				editor.putBoolean(WALL_POST_COUNT_CONFIDENT_PREF, wallPostCountConfident);
				editor.commit();
			}
		}
		
		if (changed) {
			setChanged();
			notifyObservers();
		}
	}
	
	public synchronized int getLastReadNoticeId() {
		if(initializedPrefs) {
			initializePrefs();
		}
		
		return lastReadNoticeId;
	}
	
	public int  getLastReadWallPostId() {
		if(!initializedPrefs) {
			initializePrefs();
		}
		
		synchronized(prefs) {
			return lastReadWallPostId;
		}
	}
	
	public synchronized int getLastReceivedNoticeId() {
		if(!initializedPrefs) {
			initializePrefs();
		}
		
		return lastReceivedNoticeId;
	}
	
	public synchronized ImmutableList<Notice> getNotices() {
		return getNotices(true);
	}
	
	public synchronized int getUnreadCount() {
		if(!initializedPrefs)
			initializePrefs();
		
		return unreadCount;
	}
	
	public int getWallPostUnreadCount() {
		if(!initializedPrefs)
			initializePrefs();
		
		synchronized (prefs) {
			return wallPostUnreadCount;
		}
	}
	
	public synchronized void setAllRead() {
		unreadCount = 0;
		lastReadNoticeId = getLastReceivedNoticeId();
		setPreferences();
	}

	public synchronized void setLastReceivedNoticeId(int newNoticeId) {
		lastReceivedNoticeId = newNoticeId;
		if (manager != null) manager.sendLastNoticeViewedId(newNoticeId);
		setPreferences();
	}
	
	public synchronized void setNewsManager(NewsManager manager) {
		this.manager = manager;
	}
	
	public synchronized void setPreferences() {
		synchronized(prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(LAST_RECEIVED_NOTICE_PREF, lastReceivedNoticeId);
			editor.putInt(LAST_READ_NOTICE_PREF, lastReadNoticeId);
			editor.putInt(NOTICE_UNREAD_PREF, unreadCount);
			editor.commit();
		}
	}

	public synchronized void update(List<Notice> list) {
		int originialLastReceivedId = lastReceivedNoticeId;
		initializePrefs();
	
		if (!notices.isEmpty()) lastReceivedNoticeId = notices.first().id;
		else if (list.isEmpty()) lastReceivedNoticeId = 0;
		
		notices.removeAll(list);
		notices.addAll(list);
		
	    for (Notice n : list) {
	    	if (!noticesMap.containsKey(n.getType())) noticesMap.put(n.getType(), Sets.<Notice>newTreeSet());

	    	if (n.id > lastReceivedNoticeId) {
	    		lastReceivedNoticeId = Math.max(n.id, lastReceivedNoticeId);
	    		if(!n.hidden()) {
	    			++unreadCount;
	    		}
	    	}
	    	
	    	noticesMap.get(n.getType()).remove(n);
	    	noticesMap.get(n.getType()).add(n);
		    setChanged();
		}
	    
	    setPreferences();
	    
	    if(originialLastReceivedId != lastReceivedNoticeId) {
	    	setLastReceivedNoticeId(lastReceivedNoticeId);
	    }
	    
	    notifyObservers(new NewsStoreUpdate(unreadCount, list));
	}
	
	public synchronized void updateFromPoll(JSONObject poll) throws ModelException, JSONException {
		ImmutableList.Builder<Notice> news = ImmutableList.builder();
		int postLastReadWallPostId = getLastReadWallPostId();
		
		if (!poll.isNull("player_packet") && !poll.getJSONObject("player_packet").isNull("uncollected_rewards_count")) {
			SquidApplication.sharedApplication.rewardManager.getCurrentUserRewards(new RemoteClient.Callback<UserRewardPacket>() {
				@Override
				public void onFailure(RemoteClient.Failure failure) {
					Log.d(TAG, "Could not fetch current rewards after receiving new reward notice");
				}

				@Override
				public void onSuccess(UserRewardPacket model) throws RemoteClient.FriendlyException {}
			});
		} else {
			SquidApplication.sharedApplication.rewardManager.updateUncollectedRewardsCount();
		}

		boolean fetchedAllWallPosts = (poll.getJSONArray("notices").length() < 100);
		int newWallPostUnreadCount = 0;
		int maxWallPostId = postLastReadWallPostId;
		boolean updatedQuest = false;
		for (int i = 0; i < poll.getJSONArray("notices").length(); i++) {
			JSONObject noticeJson = poll.getJSONArray("notices").getJSONObject(i);
			JSONObject dataJson = noticeJson.optJSONObject("data");
			
			int subType = 0;
			if (dataJson != null) {
				subType = dataJson.optInt("sub_type", 0);
			}
			Class<? extends Notice> type = Notice.findType(noticeJson.getInt("type"), subType);
			if (type == RewardInboxNotice.class) {
				SquidApplication.sharedApplication.rewardManager.getCurrentUserRewards(new RemoteClient.Callback<UserRewardPacket>() {
					@Override
					public void onSuccess(UserRewardPacket model) throws RemoteClient.FriendlyException {}
					@Override
					public void onFailure(RemoteClient.Failure failure) {}
				});
			} else if ((type == NewCommentNotice.class)) {
				int id = noticeJson.getInt("id");
				if (id > postLastReadWallPostId && postLastReadWallPostId != 0) {
					newWallPostUnreadCount++;
					if (type == GroupMissionAlertNotice.class && !updatedQuest) {
						SquidApplication.sharedApplication.questManager.getUserQuestTaskStates(null);
						updatedQuest = true;
					}
				} else if (!fetchedAllWallPosts && id == postLastReadWallPostId) {
					// We know we've seen every post since this one because everything newer than it has been seen
					fetchedAllWallPosts = true;
				}
				
				maxWallPostId = Math.max(id, postLastReadWallPostId);
			} else {
				Notice newNotice = Model.create(type, noticeJson);
				if (lastReceivedNoticeId != 0 && newNotice instanceof TradeCompleteNotice &&
						newNotice.id > lastReceivedNoticeId) {
					TradeManager.instance().updatePostTradePlayerItems(((TradeCompleteNotice)newNotice).data.tradeId);
				}
				news.add(Model.create(type, noticeJson));
			}
		}
		
		updateUnreadWallPostCount(newWallPostUnreadCount, maxWallPostId, fetchedAllWallPosts);

		ImmutableList<Notice> notices = news.build();
		update(notices);
	}
	
	public void updateNotice(Notice notice) {
		notices.remove(notice);
		notices.add(notice);

		noticesMap.get(notice.getType()).remove(notice);
    	noticesMap.get(notice.getType()).add(notice);
        setChanged();
        notifyObservers();
	}
	
	public void updateUnreadWallPostCount(int unreadDiff, int newMaxWallPostId, boolean fetchedAllWallPosts) {
		boolean changed = false;
		synchronized (prefs) {
			int newLastReadWallPostId = Math.max(newMaxWallPostId, lastReadWallPostId);
			int newWallPostUnreadCount = Math.max(0, wallPostUnreadCount + unreadDiff);
			changed = newWallPostUnreadCount != wallPostUnreadCount || newLastReadWallPostId != lastReadWallPostId;
			if (wallPostCountConfident && !fetchedAllWallPosts) {
				wallPostCountConfident = false;
				changed = true;
			}
			
			wallPostUnreadCount = newWallPostUnreadCount;
			lastReadWallPostId = newLastReadWallPostId;
			if (changed) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(WALL_UNREAD_COUNT_PREF, wallPostUnreadCount);
				editor.putInt(LAST_READ_WALL_POST_PREF, lastReadWallPostId);
				editor.putBoolean(WALL_POST_COUNT_CONFIDENT_PREF, wallPostCountConfident);
				editor.commit();
			}
		}
		
		if (changed) {
			setChanged();
			notifyObservers();
		}
	}
	
	public synchronized ImmutableList<Notice> getNotices(boolean markAllRead) {
		if(markAllRead) {
			unreadCount = 0;
			if(notices.size() > 0) {
				setLastReceivedNoticeId(notices.first().id);
			}
		}
		
		return ImmutableList.<Notice>copyOf(notices);
	}
	
	public synchronized ImmutableList<Notice> getNotices(Notice.Type[] types) {
		return getNotices(types, true);
	}
	
	public synchronized ImmutableList<Notice> getNotices(Notice.Type[] types, boolean markAllRead) {
		if(types.length == 0) {
			return getNotices(markAllRead);
		}
		
		SortedSet<Notice> mNotices = new TreeSet<Notice>();
		for(Notice.Type type: types)
			if (noticesMap.containsKey(type)) mNotices.addAll(noticesMap.get(type));
		
		return ImmutableList.<Notice>copyOf(mNotices);
	}
	
	public static class NewsStoreUpdate {
		public final int unreadCount;
		public final List<Notice> newNotices;
		
		public NewsStoreUpdate(int unreadCount, List<Notice> newNotices) {
			this.unreadCount = unreadCount;
			this.newNotices = newNotices;
		}
	}
}

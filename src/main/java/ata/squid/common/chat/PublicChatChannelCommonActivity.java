/*
 * Base chat screen for the subscribed public channels (global, guild, clan), one ViewPager page
 * each. Sending goes through confirmSendChatMessage, which disables the send button and routes by
 * channel type. Global sends may first pass through a club-announcement or speaker-cost dialog,
 * whose handlers re-enable the button. Page changes and initialize turn input on or off through
 * the subclass's setChatEnabled, based on the channel's warn setting. onLogin sets up the
 * autocomplete field, which rebuildAutoLookupDataSource fills with member names and, in guild
 * chat, sticker names.
 */
package ata.squid.common.chat;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.util.AutoCompleteMultiTokenizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public abstract class PublicChatChannelCommonActivity extends PublicChatCommonActivity {

    protected static final int CHAT_SELECTION_CHAT_CHANNEL = -1;
	
    /**
     * Reads the per-channel warn flag; when it is true, page changes and initialize disable input
     * for that channel.
     */
    private boolean shouldWarn(ChatChannel channel) {
       return core.publicChatStore.chatChannelSettings.shouldWarnForChannel(channel.chatChannelId);
    }

    public abstract void setChatEnabled(boolean enabled);


	@Override
	public boolean canSendGuildAd() {
		// The channel is null when the pager position is past the subscribed list, and then no
		// guild ad is allowed.
		ChatChannel channel = getCurrentChatChannel();
		if (channel == null)
			return false;
		
		return channel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL && channel.showGuildAds 
				&& core.accountStore.getGuildInfo().guildName != null 
				&& !ContentSettingsUtil.getSocialFeaturesDisabled();
		
	}

	@Override
	public void confirmSendChatMessage(){
		// Returns early on empty text or on a button that is already disabled, meaning an earlier
		// send has not re-enabled it yet, so a double tap does not send twice.
		if (chatEntry.getText().toString().equals(""))
			return;
		if (!sendButton.isEnabled())
			return;
		sendButton.setEnabled(false);
		// Indexes by currentChatTab, not by the pager position, so currentChatTab must point at a
		// subscribed channel.
		ChatChannel channel = core.publicChatStore.chatChannelSettings.getSubscribedChatChannels().get(currentChatTab);
        switch (channel.channelType) {
            case CHATCHANNEL_GLOBAL:
                // Only an exact, case-sensitive repeat of lastMessage is blocked; the user sees
                // the spam warning and the button comes back without anything being sent.
                if (lastMessage.equals(chatEntry.getText().toString())) {
                    ActivityUtils.makeToast(
                            PublicChatChannelCommonActivity.this,
                            "Please do not repeat the same message or variations of the same message. Spamming may result in a temporary silence.",
                            Toast.LENGTH_SHORT).show();
                    sendButton.setEnabled(true);
                    return;
                }
                sendGlobalChat(chatEntry.getText().toString(), channel);
				break;
            case CHATCHANNEL_GUILD:
                // The send is skipped when ActivityManager reports an automated test monkey.
                if (!ActivityManager.isUserAMonkey()) {
                    core.publicChatManager.sendGuildChat(chatEntry.getText().toString(), new SendChatCallback<>());
                }
                break;
            case CHATCHANNEL_CLAN:
                if(!ActivityManager.isUserAMonkey()) {
                    core.publicChatManager.sendClanChat(chatEntry.getText().toString(), new SendChatCallback<>());
                }
                break;
            default:
                break;
		}
	}

	public void sendGlobalChat(String message, ChatChannel channel) {
		// Takes one of three paths: the club-announcement dialog when party mode is on and the
		// channel shows guild ads, the speaker confirmation when the popup setting is on and the
		// channel costs speakers, or otherwise a direct send.
		if(partyAnnouncementMode && channel.showGuildAds) {
			showClubAnnouncementDialog(PublicChatChannelCommonActivity.this, chatEntry.getText().toString(), new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(!ActivityManager.isUserAMonkey()) {
						// Reads the entry text when the button is clicked, not the message
						// argument, so edits made while the dialog is open are what gets sent.
						core.publicChatManager.sendClubAnnouncementMessage(chatEntry.getText().toString(), SquidApplication.sharedApplication.accountStore.getGuildInfo().guildId, channel.chatChannelId, new SendClubAnnouncementCallback<ClubAnnouncementMessage>());
						sendButton.setEnabled(true);
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendButton.setEnabled(true);
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Also reenable here, since dismissing the dialog without selecting a choice would not enable it otherwise.
					sendButton.setEnabled(true);
				}
			});
		} else if (core.showChatPopup && channel.speakerCost > 0) {
			// With no speaker item the count shown is 0; for example, a cost of 1 with 3 speakers
			// held puts 1 and 3 into the confirmation text.
			PlayerItem speaker = core.accountStore.getInventory().getSpeakerItem();
			int playerSpeakerCount = 0;
			if (speaker != null)
				playerSpeakerCount = speaker.getCount();

			String confirmMessage = ActivityUtils.tr(R.string.chat_confirm_speaker, channel.speakerCost, playerSpeakerCount).toString();
			ActivityUtils.showConfirmationDialog(PublicChatChannelCommonActivity.this, confirmMessage, R.string.chat_send, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ActivityManager.isUserAMonkey()) {
						core.publicChatManager.sendGlobalMessage(chatEntry.getText().toString(), channel.chatChannelId, new SendChatCallback<>());
					}
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendButton.setEnabled(true);
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Also reenable here, since dismissing the dialog without selecting a choice would not enable it otherwise.
					sendButton.setEnabled(true);
				}
			});
		} else {
			// The direct path re-enables the button right away instead of waiting for the
			// callback.
			core.publicChatManager.sendGlobalMessage(chatEntry.getText().toString(), channel.chatChannelId, new SendChatCallback<>());
			sendButton.setEnabled(true);
		}
	}

	@Override
	public ViewPager.OnPageChangeListener createTabPageChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabButtons();
                updateGuildUnreadBadge();
                ChatChannel channel = getCurrentChatChannel();
                if (channel != null) {
                    // On ad-enabled pages the party flag picks the input style. Elsewhere the
                    // regular style is shown, but the flag is set back to true after setRegular,
                    // so party mode is still set when the user returns to an ad-enabled page.
                    if (channel.showGuildAds) {
                        if (partyAnnouncementMode) {
                            setParty();
                        } else {
                            setRegular();
                        }
                    } else {
                        if (partyAnnouncementMode) {
                            setRegular();
                            partyAnnouncementMode = true;
                        } else {
                            setRegular();
                        }
                    }
                    if (shouldWarn(channel)) {
                        setChatEnabled(false);
                    } else {
                        setChatEnabled(true);
                    }
                } else {
                    // A page with no channel gets the regular style, keeps the party flag and has
                    // chat disabled.
                    if (partyAnnouncementMode) {
                        setRegular();
                        partyAnnouncementMode = true;
                    } else {
                        setRegular();
                    }
                    setChatEnabled(false);
                }
            }
        };
	}

	@Override
    public View.OnTouchListener getChatEntryOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                chatEntry.requestFocusFromTouch();
                // The && order means the channel is only looked up when warnings are on and the
                // public-chat warning has not yet been shown.
                if (showChatWarnings() && !hasShownSendPublicChatWarning()
                        && getCurrentChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL) {
                    showSendPublicChatWarning();
                }
                // Returning false lets the touch carry on to the field's normal handling, such as
                // placing the cursor.
                return false;
            }
        };
    }
	
	public ArrayAdapter<AutoCompleteDataSource> getAutoCompleteAdapter() {
		return new ArrayAdapter<AutoCompleteDataSource>(this, android.R.layout.simple_dropdown_item_1line);
	}
	
	@Override
	public void rebuildAutoLookupDataSource() {
		if (!isAutoLookupDataSourceStale())
			return;
		
		// A set, so a name that comes from both the local list and the store appears only once.
		HashSet<String> autoCompleteDataSource = new HashSet<String>();
		ChatChannel channel = getCurrentChatChannel();
		
		if (channel != null) {
			switch(channel.channelType) {
				case CHATCHANNEL_GLOBAL:  
					core.publicChatStore.addGlobalChannelNamesToSet(autoCompleteDataSource, channel.chatChannelId);
					break;
				case CHATCHANNEL_GUILD:
					// The local guildNames list is merged only when it has 200 entries or fewer;
					// the store's guild names are added either way.
					if (guildNames.size() <= 200)
						autoCompleteDataSource.addAll(guildNames);
					core.publicChatStore.addGuildNamestoSet(autoCompleteDataSource);
					break;
				case CHATCHANNEL_CLAN:
					core.publicChatStore.addClanNamestoSet(autoCompleteDataSource);
					break;
                default:
                    break;
			}
		}
		
		// Assumes the adapter that onLogin installed; because notify-on-change is on, the clear
		// and each add update the dropdown.
		ArrayAdapter<AutoCompleteDataSource> adapter = (ArrayAdapter<AutoCompleteDataSource>) chatEntry.getAdapter();
		adapter.clear();
		for (String s : autoCompleteDataSource)
			adapter.add(new AutoCompleteDataSource(AutoCompleteDataSource.TYPE_AT, s, "" + AutoCompleteDataSource.TOKEN_AT));
		
		// Sticker suggestions appear only in guild chat: one entry for every name of every STICKER
		// item, tagged with the item's id, skipping null items and null name lists.
		if (channel != null && channel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GUILD) {
			for (Item item : core.techTree.getItemsOfType(Item.Type.STICKER)) {
				if (item != null && item.stickerNames != null) {
					for (String stickerName : item.stickerNames) {
						adapter.add(
								new AutoCompleteDataSource(AutoCompleteDataSource.TYPE_STICKER, 
										stickerName, 
										AutoCompleteDataSource.PREFIX_STICKER, 
										item.id));
					}
				}
			}
		}
		
		// Uses the same order as compareTo, so sticker entries ("/s ...") come ahead of mentions
		// ("@...").
		adapter.sort(new Comparator<AutoCompleteDataSource>() {    
                public int compare(AutoCompleteDataSource object1, AutoCompleteDataSource object2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(object1.toString(), object2.toString());
                }
            }
        );
		
		lastAutoLookupDataSourceRefreshTime = SystemClock.elapsedRealtime();		
	}

	public ChatChannel getCurrentChatChannel() {
		int currentItem = viewPager.getCurrentItem();
		List<ChatChannel> channels = core.publicChatStore.chatChannelSettings.getSubscribedChatChannels();
		// Maps the pager position to a subscribed channel; a position at or past the list size
		// gives null.
		if (currentItem < channels.size())
			return channels.get(currentItem);
		
		return null;
	}
	

	@Override
	public void initialize() {
		super.initialize();

		ChatChannel channel = getCurrentChatChannel();		
		// Input stays off both when there is no channel and when the channel is flagged to warn.
		if (channel == null)
			setChatEnabled(false);
		else if (shouldWarn(channel))
			setChatEnabled(false);
		else
			setChatEnabled(true);
	}
	
	@Override
	public void onLogin(){
		super.onLogin();

		// keep the current tab within the chat channel tabs
		currentChatTab = Math.min(currentChatTab,  (core.publicChatStore.chatChannelSettings.getSubscribedChatChannels().size() - (core.publicChatStore.chatChannelSettings.shouldShowChatChannelSelection() ? 0 : 1)));
		
		// set up auto complete
		ArrayAdapter<AutoCompleteDataSource> adapter = getAutoCompleteAdapter();
		adapter.setNotifyOnChange(true);
		// The regex matches every character other than letters, digits, underscore, hyphen, space,
		// '@' and '/', which are the characters that mentions and the "/s " prefix need.
		chatEntry.setExcludeRegex("[^a-zA-Z0-9_\\- @/]");
        // Tokens start at '@' for mentions or at "/s " for stickers, the same prefixes the
        // suggestions carry, so a picked entry replaces the typed token.
        chatEntry.setTokenizer(
                new AutoCompleteMultiTokenizer(
                        Arrays.asList(new Character[] { AutoCompleteDataSource.TOKEN_AT }),
                        Arrays.asList(new String[] { AutoCompleteDataSource.PREFIX_STICKER })
                )
        );
		chatEntry.setThreshold(1); // 1 char
		chatEntry.setAdapter(adapter);
		chatEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

		// Runs after setAdapter because the rebuild casts and clears chatEntry's adapter.
		rebuildAutoLookupDataSource();
    }
}

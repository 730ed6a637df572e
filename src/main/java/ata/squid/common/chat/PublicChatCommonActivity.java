/*
 * Runs the public chat screen, where a ViewPager holds the global, guild and clan tabs above a
 * shared text entry with name autocomplete and a send button. Setup happens in onLogin: it builds
 * the pager from the subclass's TabPager, subscribes to the chat, account and guild profile
 * stores, and restores the draft text and the last tab. currentChatTab picks the autocomplete name
 * source in rebuildAutoLookupDataSource and the send path in confirmSendChatMessage. Sends run
 * through SendChatCallback, which clears the entry and refreshes the visible tab. The send
 * button's enabled flag serves as the guard against sending twice, and every send path re-enables
 * it.
 */
package ata.squid.common.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.common.DynamicFragmentStatePagerAdapter;
import ata.common.Emoji;
import ata.common.TokenAutoCompleteTextView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.Config;
import ata.squid.common.R;
import ata.squid.common.widget.ClubAnnouncementCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.util.AutoCompleteTokenizer;

import com.google.common.collect.ImmutableList;
import com.safedk.android.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PublicChatCommonActivity extends BaseActivity {
  public static final String LAST_PUBLIC_CHAT_TAB_KEY = "last_public_chat_tab";
  public static final String OPEN_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY = "open_public_chat_first_time_warning";
  public static final String SEND_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY = "send_public_chat_first_time_warning";
  protected static final int CHAT_COUNTER_THRESHOLD = 20;
  protected static final int MAX_CHAT_LENGTH = 100;
  public static final int GLOBAL_CHAT_TAB = 0;
  public static final int GUILD_CHAT_TAB = 1;
  public static final int CLAN_CHAT_TAB = 2;
  @Injector.InjectView(R.id.chat_text_entry_view) public TokenAutoCompleteTextView chatEntry;
  @Injector.InjectView(R.id.chat_view_pager) public ViewPager viewPager;
  @Injector.InjectView(R.id.chat_header) public LinearLayout chatHeader;
  @Injector.InjectView(R.id.chat_send_button) public View sendButton;
  /**
   * Static, so the unsent draft is shared by every instance and outlives this activity for as long
   * as the process lives; onPause writes it and onLogin puts it back into the entry.
   */
  public static String messageText;
  protected int currentChatTab = 0;
  /**
   * Text of the last successful send, set in SendChatCallback.onResult; the global tab refuses to
   * send an exact repeat of it.
   */
  protected String lastMessage = "";
  protected boolean isModerator = false;
  protected int playerGuildId = 0;
  protected int playerRole = 0;
  protected GuildProfile playerGuildProfile;
  /**
   * Usernames of the player's guild members, refilled by fetchGuildNames and merged into the guild
   * tab's autocomplete list.
   */
  protected Set<String> guildNames = new HashSet<String>();
  protected boolean partyAnnouncementMode = false;
  protected String clubAnnouncementHint = "";
  /**
   * Minimum gap in milliseconds between two autocomplete rebuilds. Example: a rebuild at elapsed
   * time 5000 means calls before 15000 return without doing anything.
   */
  protected long AUTOLOOKUP_REFRESH_STALENESS = 10 * 1000;
  /**
   * Starts at 0, so the first rebuild goes ahead as soon as elapsedRealtime passes the ten second
   * window.
   */
  protected long lastAutoLookupDataSourceRefreshTime;

  private CountDownTimer clubAnnounceWaitTimer;

  private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      // currentChatTab still holds the previous page here because it is updated only further down,
      // so the tab being left gets onTabDisappear before the new one gets onTabAppear.
      Fragment oldItem = ((TabPager) viewPager.getAdapter()).getItem(currentChatTab);
      if (oldItem != null && oldItem instanceof PublicChatTabCommonFragment) {
        ((PublicChatTabCommonFragment) oldItem).onTabDisappear();
      }
      Fragment newItem = ((TabPager) viewPager.getAdapter()).getItem(position);
      if (newItem != null && newItem instanceof PublicChatTabCommonFragment) {
        ((PublicChatTabCommonFragment) newItem).onTabAppear();
      }

      currentChatTab = position;
      // This is skipped when the last rebuild was less than ten seconds ago, so a quick tab switch
      // keeps the previous tab's names.
      rebuildAutoLookupDataSource();

      InputMethodManager inputMethodManager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
      inputMethodManager.hideSoftInputFromWindow(chatEntry.getWindowToken(), 0);
      // The clearFocus is posted to run after the current page change event, once the soft
      // keyboard has been asked to hide.
      chatEntry.post(new Runnable() {
        @Override
        public void run() {
          chatEntry.clearFocus();
        }
      });
    }
  };

  private ViewPager.OnPageChangeListener tabPageChangeListener = createTabPageChangeListener();

  ObserverActivity.Observes<GuildProfile> guildProfileObserves = new BaseObserves<GuildProfile>() {
    @Override
    public void onUpdate(GuildProfile guildProfile, Object source) {
      if (guildProfile != null) {
        // A null profile leaves the last known role unchanged.
        playerRole = guildProfile.role;
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      playerRole = 0;
    }
  };

  ObserverActivity.Observes<PublicChatStore> publicChatStoreObserves = new BaseObserves<PublicChatStore>() {
    @Override
    public void onUpdate(PublicChatStore store, Object context) {
      rebuildAutoLookupDataSource();
    }
  };

  ObserverActivity.Observes<AccountStore> accountStoreObserves = new BaseObserves<AccountStore>() {
    @Override
    public void onUpdate(AccountStore store, Object context) {
      // A refetch happens only when the guild id in the account store no longer matches the one
      // whose members were last requested.
      if (playerGuildId != store.getGuildInfo().guildId) {
        fetchGuildNames();
      }
    }
  };

  private void fetchGuildNames() {
    // The id is recorded before the request goes out, so further account updates carrying the same
    // id do not start a second fetch.
    playerGuildId = core.accountStore.getGuildInfo().guildId;
    core.guildManager.getMembers(playerGuildId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
      @Override
      public void onSuccess(ImmutableList<GuildMember> guildMembers) {
        // The old names are replaced only on success; on failure the previous set stays in use.
        guildNames.clear();
        for (Player guildMember : guildMembers) {
          guildNames.add(guildMember.username);
        }

        rebuildAutoLookupDataSource();
      }

      @Override
      public void onFailure(RemoteClient.Failure e) {
      }
    });
  }

  /**
   * Callback shared by every chat send. It shows a progress message while the request runs and
   * puts the screen back into a ready state whether the send succeeds or fails.
   */
  public class SendChatCallback<T extends Message> extends ProgressCallback<T> {
    public SendChatCallback() {
      super(ActivityUtils.tr(R.string.chat_sending));
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      super.onFailure(e);
      sendButton.setEnabled(true);
    }

    @Override
    public void onResult(T message) {
      // The text is read before it is cleared, so the global tab's repeat check compares against
      // what was actually sent.
      lastMessage = chatEntry.getText().toString();
      TextKeyListener.clear(chatEntry.getText());

      if (viewPager != null) {
        TabPager pager = (TabPager) viewPager.getAdapter();
        if (pager != null) {
          ((PublicChatTabCommonFragment) pager.getItem(viewPager.getCurrentItem())).updateMessages();
        }
      }

      sendButton.setEnabled(true);
    }
  }

  /**
   * When the server refuses a club announcement, this reads the wait time it returns and counts it
   * down in the entry hint. It then falls through to the normal failure handling, which re-enables
   * the send button.
   */
  public class SendClubAnnouncementCallback<T extends Message> extends SendChatCallback<T> {

    @Override
    public void onFailure(RemoteClient.Failure e) {
      try {
        // Expects the failure to be a server failure whose response holds data.wait_time in
        // minutes; any other failure or shape lands in one of the catch blocks and no timer
        // starts.
        JSONObject data = ((RemoteClient.ServerFailure) e).response.getJSONObject("data");
        int waitTimeInMin = data.getInt("wait_time");
        // Only one countdown runs at a time: a new refusal cancels the running timer and starts
        // again from the new wait.
        if (clubAnnounceWaitTimer != null) {
          clubAnnounceWaitTimer.cancel();
        }
        clubAnnounceWaitTimer = new CountDownTimer(waitTimeInMin * 60 * 1000, 60 * 1000L) {
          @Override
          public void onTick(long millisUntilFinished) {
            // Rounds the remaining time to whole minutes. Example: with wait_time 5 the first tick
            // sees about 299990 ms, and (299990 + 1000) / 60000 is 5, giving "5 minute wait...".
            // The hint text is always kept current, but it is shown only while announcement mode
            // is on.
            clubAnnouncementHint = (millisUntilFinished + 1000L) / 60000L + " minute wait...";
            if (partyAnnouncementMode) {
              chatEntry.setHint(clubAnnouncementHint);
            }
          }

          @Override
          public void onFinish() {
            // Once the wait is over the default announcement hint comes back, ready for setParty
            // to show it again.
            clubAnnouncementHint = ActivityUtils.tr(R.string.club_announcement_hint).toString();
            if (partyAnnouncementMode) {
              chatEntry.setHint(clubAnnouncementHint);
            }
          }
        };
        clubAnnounceWaitTimer.start();
      } catch (JSONException e1) {
        // failed to parse data for wait time.
      } catch (ClassCastException e1) {
        // not the correct type
      }

      super.onFailure(e);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    clubAnnouncementHint = ActivityUtils.tr(R.string.club_announcement_hint).toString();

    // The tab comes from the launching intent when it names one, else from the tab saved by
    // onPause, else the global tab.
    if (getIntent().hasExtra("currentChatTab")) {
      currentChatTab = getIntent().getExtras().getInt("currentChatTab");
    } else {
      currentChatTab = PreferenceManager.getDefaultSharedPreferences(this).getInt(LAST_PUBLIC_CHAT_TAB_KEY, 0);
    }
  }

  @Override
  public boolean handleBackPress() {
    // Returning true tells the caller that the back press is handled here, and the exit plays the
    // slide-down animation.
    finish();
    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    return true;
  }

  @Override
  public void onLogin() {
    setContentView(R.layout.chat_public);
    boolean socialEnabled = !ContentSettingsUtil.getSocialFeaturesDisabled();

      // The player counts as a moderator when the moderator achievement level is above zero.
      isModerator = core.accountStore.getAccolades().getAchievementLevel(
        Config.MODERATOR_ACHIEVEMENT_ID) > 0;

    core.messageManager.getGlobalChatPriceInfo();

    // The adapter has to be set before the page listeners are added and before setCurrentItem
    // further down. Removing each listener before adding it keeps a repeated onLogin from
    // registering the same listener twice.
    viewPager.setAdapter(getTabFragmentAdapter());
    viewPager.removeOnPageChangeListener(viewPagerListener);
    viewPager.addOnPageChangeListener(viewPagerListener);

    // rebuildAutoLookupDataSource casts the entry's adapter to this ArrayAdapter and refills it,
    // so this adapter must be attached before the first rebuild.
    ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
    autoCompleteAdapter.setNotifyOnChange(true);
    chatEntry.setExcludeRegex("[^a-zA-Z0-9_\\-]");
    chatEntry.setTokenizer(new AutoCompleteTokenizer());
    // A threshold of 0 lets suggestions appear before any characters are typed. The exclude regex
    // is given every character outside letters, digits, underscore and hyphen.
    chatEntry.setThreshold(0);
    chatEntry.setAdapter(autoCompleteAdapter);
    chatEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
      | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    observe(core.publicChatStore, publicChatStoreObserves);

      observe(core.accountStore, accountStoreObserves);

      observe(core.questData, questCompleteObserver);

    playerGuildId = core.accountStore.getGuildInfo().guildId;
    try {
      // If the guild profile model cannot be loaded, the role falls back to 3 instead of coming
      // from the profile.
      playerGuildProfile = SharedModel.get(GuildProfile.class, playerGuildId);
      guildProfileObserves.onUpdate(playerGuildProfile, null);
    } catch (ModelException e) {
        playerRole = 3;
    }
      observe(playerGuildProfile, guildProfileObserves);
      fetchGuildNames();

    rebuildAutoLookupDataSource();

    // The static draft goes in first; the saved edit-text state loaded right after can then
    // replace it.
    chatEntry.setText(messageText);
    loadEditTextState(chatEntry, "chatEntry");

    chatEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // Entries are capped at MAX_CHAT_LENGTH (100) characters, with the emoji filter applied as
    // well.
    chatEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHAT_LENGTH),
            Emoji.emojiInputFilterIfNeeded});
    chatEntry.requestFocus();
    chatEntry.setOnTouchListener(getChatEntryOnTouchListener());
    // The keyboard's Done action runs the same send check as the send button; other editor actions
    // go on to the default handling.
    chatEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          confirmSendChatMessage();
          return true;
        }
        return false;
      }
    });

    // When social features are turned off the entry stays visible but cannot be edited, and the
    // first-time warning is skipped.
    chatEntry.setEnabled(socialEnabled);

    if (socialEnabled && showChatWarnings()) {
      if (!hasShownOpenPublicChatWarning()) {
        showOpenPublicChatWarning();
      }
    }

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (hideBarOnLandscape()) {
        chatHeader.setVisibility(View.GONE);
      }
    }
    
    // Any page change here reaches only viewPagerListener, since the tab listener is added
    // afterwards; that is why updateTabButtons is called by hand at the end.
    viewPager.setCurrentItem(currentChatTab, false);

    setupTabButtons();
    viewPager.removeOnPageChangeListener(tabPageChangeListener);
    viewPager.addOnPageChangeListener(tabPageChangeListener);
    updateTabButtons();

  }

  /**
   * Hook for subclasses, called on each tab change; it does nothing by default.
   */
  public void updateGuildUnreadBadge() {
  }

  public boolean showChatWarnings() {
    return false;
  }

  public boolean hideBarOnLandscape() {
    return true;
  }

  /**
   * Subclasses provide the pager holding the tab fragments. onLogin builds a new one on each
   * login, and onPause detaches it again.
   */
  public abstract TabPager getTabFragmentAdapter();

  @Override
  public void onPause() {
    // The current tab is told it is disappearing before super.onPause, which mirrors the
    // onTabAppear call made on page changes.
    ViewPager pager;
    if ((pager = viewPager) != null && pager.getAdapter() != null) {
      TabPager adapter = (TabPager) viewPager.getAdapter();
      if (adapter.getItem(viewPager.getCurrentItem()) != null) {
        Fragment item = adapter.getItem(viewPager.getCurrentItem());
        if (item instanceof PublicChatTabCommonFragment) {
          ((PublicChatTabCommonFragment) item).onTabDisappear();
        }
      }
    }

    super.onPause();

    saveEditTextState(chatEntry, "chatEntry");
    EditText editText;
    if ((editText = chatEntry) != null) {
      messageText = editText.getText().toString();
    }

    // commit writes the tab synchronously, so onCreate can read it back on the next launch.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(LAST_PUBLIC_CHAT_TAB_KEY,
      currentChatTab).commit();

    if ((pager = viewPager) != null) {
      // The adapter is detached on pause; onLogin attaches a freshly built one.
      pager.setAdapter(null);
    }
  }

  /**
   * Compares against the monotonic elapsedRealtime clock, so changes to the wall clock do not
   * affect the ten second window.
   */
  public boolean isAutoLookupDataSourceStale() {
    return SystemClock.elapsedRealtime() > lastAutoLookupDataSourceRefreshTime
      + AUTOLOOKUP_REFRESH_STALENESS;
  }

  public void rebuildAutoLookupDataSource() {
    if (!isAutoLookupDataSourceStale()) return;

    Set<String> autoCompleteNames = new HashSet<String>();
    // Each tab draws on its own name source from the chat store. The guild tab also adds the
    // member list, but only while it holds 200 names or fewer.
    if (currentChatTab == GLOBAL_CHAT_TAB) {
      core.publicChatStore.addGlobalNamestoSet(autoCompleteNames);
    } else if (currentChatTab == GUILD_CHAT_TAB) {

      if (guildNames.size() <= 200) {
        autoCompleteNames.addAll(guildNames);
      }
      core.publicChatStore.addGuildNamestoSet(autoCompleteNames);
    } else if (currentChatTab == CLAN_CHAT_TAB) {
      core.publicChatStore.addClanNamestoSet(autoCompleteNames);
    }

    @SuppressWarnings("unchecked")
    ArrayAdapter<String> adapter = (ArrayAdapter<String>) chatEntry.getAdapter();
    // The adapter was set to notify on change, so the dropdown follows the clear and re-adds. The
    // list is then sorted ignoring case.
    adapter.clear();
    for (String name : autoCompleteNames) {
      adapter.add(name);
    }
    adapter.sort(String.CASE_INSENSITIVE_ORDER);

    lastAutoLookupDataSourceRefreshTime = SystemClock.elapsedRealtime();
  }

  public abstract void updateTabButtons();

  public abstract void setupTabButtons();

  public void confirmSendChat(View v) {
    confirmSendChatMessage();
  }

  /**
   * Sends the entry text on the current tab. An empty entry returns at once, and a disabled send
   * button means a send is already underway, so that also returns.
   */
  public void confirmSendChatMessage() {
    if (chatEntry.getText().toString().isEmpty()) {
      return;
    }
    if (!sendButton.isEnabled()) {
      return; // prevent duplication
    }

    // Disabling the button before any branch runs closes the window for a second tap. Every path
    // below either hands it to a callback or dialog that re-enables it, or re-enables it directly.
    sendButton.setEnabled(false);

    switch (currentChatTab) {
      case 0:
        // Only the global tab checks for repeats, and only for an exact match with the last
        // message that went through.
        if (lastMessage.equals(chatEntry.getText().toString())) {
          ActivityUtils.makeToast(PublicChatCommonActivity.this, "Please do not repeat the same message or variations of the same message. Spamming may result in a temporary silence.",
            Toast.LENGTH_SHORT).show();
          sendButton.setEnabled(true);
          return;
        }
        sendGlobalChat(chatEntry.getText().toString());
        break;
      case 1:
        // Guild and clan sends are skipped while the device is being driven by the platform's
        // automated UI exerciser.
        if (!ActivityManager.isUserAMonkey()) {
          core.publicChatManager.sendGuildChat(
            chatEntry.getText().toString(), new SendChatCallback<>());
        }
        break;
      case 2:
        if (!ActivityManager.isUserAMonkey()) {
          core.publicChatManager.sendClanChat(chatEntry.getText().toString(), new SendChatCallback<>());
        }
        break;
    }
  }

  public ViewPager.OnPageChangeListener createTabPageChangeListener() {
    return new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        updateTabButtons();
        updateGuildUnreadBadge();
        // Announcement mode only applies on the global tab, page 0. On other tabs setRegular
        // clears the flag, and the flag is then set again by hand so that coming back to the
        // global tab restores the mode.
        if (viewPager.getCurrentItem() == 0) {
          if (partyAnnouncementMode) {
            setParty();
          } else {
            setRegular();
          }
        } else {
          if (partyAnnouncementMode) {
            setRegular();
            // keep the mode so it is restored when returning to the global tab
            partyAnnouncementMode = true;
          } else {
            setRegular();
          }
        }
      }
    };
  }

  public void sendGlobalChat(String chatMessage) {
    // In announcement mode the text goes out as a club announcement for the player's guild, after
    // the player confirms in a dialog. Cancel, OK and dismissing the dialog each re-enable the
    // send button.
    if (partyAnnouncementMode) {
      showClubAnnouncementDialog(this, chatEntry.getText().toString(), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!ActivityManager.isUserAMonkey()) {
            core.publicChatManager.sendClubAnnouncementMessage(
                    chatEntry.getText().toString(),
                    SquidApplication.sharedApplication.accountStore.getGuildInfo().guildId, null,
                    new SendClubAnnouncementCallback<>());
            sendButton.setEnabled(true);
          }
        }
      }, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendButton.setEnabled(true);
        }
      }).setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          sendButton.setEnabled(true);
        }
      });
    } else {

      // Outside announcement mode, the confirmation shows the global chat cost from the store
      // alongside the number of speaker items the player owns, with 0 when there is no speaker
      // item.
      PlayerItem speakerItem = core.accountStore.getInventory().getSpeakerItem();

      int speakerCount = 0;
      if (speakerItem != null) {
        speakerCount = speakerItem.getCount();
      }

      final int cost = core.publicChatStore.globalChatCost;

      // When the popup is turned off the message is sent straight away and the button is
      // re-enabled here, without waiting for the callback.
      if (core.showChatPopup) {
        ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.chat_confirm_speaker, cost,
          speakerCount), R.string.chat_send, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!ActivityManager.isUserAMonkey()) {
              core.publicChatManager.sendGlobalMessage(chatEntry.getText().toString(), null,
                new SendChatCallback<>());
            }
          }
        }, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sendButton.setEnabled(true);
          }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            sendButton.setEnabled(true);
          }
        });
      } else {
        // send message
        core.publicChatManager.sendGlobalMessage(chatEntry.getText().toString(), null,
          new SendChatCallback<>());
        sendButton.setEnabled(true);
      }
    }
  }

  public View.OnTouchListener getChatEntryOnTouchListener() {
    return new View.OnTouchListener() {
      // Returns false so the touch still gets normal handling, such as placing the cursor. The
      // send warning is shown only on the global tab, and only until its flag is stored.
      public boolean onTouch(View view, MotionEvent motionEvent) {
        chatEntry.requestFocusFromTouch();
        if (showChatWarnings()) {
          if (!hasShownSendPublicChatWarning()) {
            if (currentChatTab == GLOBAL_CHAT_TAB) {
              showSendPublicChatWarning();
            }
          }
        }
        return false;
      }
    };
  }

  /**
   * Each first-time warning has its own preference flag, which is written right after the warning
   * is shown, so each one appears once per stored preferences.
   */
  private boolean hasShownOpenPublicChatWarning() {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
      OPEN_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY, false);
  }

  public boolean hasShownSendPublicChatWarning() {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
      SEND_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY, false);
  }

  private void showOpenPublicChatWarning() {
    ActivityUtils.showAlertDialog(this,
      ActivityUtils.tr(R.string.chat_first_time_open_public_chat_warning),
      ActivityUtils.tr(R.string.chat_first_time_send_public_chat_warning_title));
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
      OPEN_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY, true).commit();
  }

  public void showSendPublicChatWarning() {
    ActivityUtils.showAlertDialog(this, ActivityUtils.tr(R.string.chat_first_time_send_public_chat_warning), ActivityUtils.tr(
      R.string.chat_first_time_send_public_chat_warning_title));
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
      SEND_PUBLIC_CHAT_FIRST_TIME_WARNING_KEY, true).commit();
  }

  /**
   * Only announcement mode changes the entry hint; setRegular just clears the flag and leaves the
   * hint as it is.
   */
  public void setParty() {
    chatEntry.setHint(clubAnnouncementHint);
    partyAnnouncementMode = true;
  }

  public void setRegular() {
    partyAnnouncementMode = false;
  }

  /**
   * Guild ads need the global tab to be showing and a guild name on the account.
   */
  public boolean canSendGuildAd() {
    return viewPager.getCurrentItem() == 0 &&
      core.accountStore.getGuildInfo().guildName != null;
  }

  /**
   * Looks the send button up again by id, so initialize can attach its long-press handler to it.
   */
  public void findChatButton() {
    sendButton = findViewById(R.id.chat_send_button);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When the moderator's message-selection screen returns OK, its result carries an intent under
    // "selection", which is then started with the moderator action request code.
    if (requestCode == getResources().getInteger(R.integer.moderator_select_message_request)) {
      if (resultCode == RESULT_OK) {
        Intent intent = data.getParcelableExtra("selection");
        startActivityForResultLogged(this, intent,
          getResources().getInteger(R.integer.moderator_action_request));
      }
    }
  }

  /**
   * Writes a fixed debug line and then starts the intent for a result. A null intent is ignored
   * without error.
   */
  public static void startActivityForResultLogged(ComponentActivity activity,
                                                                                                       Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
      return;
    }
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      onSearchRequested();
      return true;
    }
    // Back is sent through the back-press dispatcher. Other keys are passed to the entry while it
    // lacks focus, so typing goes into the chat box.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      getOnBackPressedDispatcher().onBackPressed();
      return true;
    }
    if (chatEntry != null && !chatEntry.isFocused()) {
      return chatEntry.onKeyDown(keyCode, event);
    }
    return false;
  }

  /**
   * The long-press toggle for announcement mode is set up only when social features are on and the
   * resources allow group announcements. In every case the screen starts in regular mode.
   */
  public void initialize() {
    if (ContentSettingsUtil.getSocialFeaturesDisabled() || !getResources().getBoolean(R.bool.can_send_group_announcements)) {
      // do nothing
    } else {
      findChatButton();
      sendButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The toggle does nothing unless canSendGuildAd holds. The long press is always reported
          // as handled.
          if (canSendGuildAd()) {
            if (partyAnnouncementMode) {
              setRegular();
            } else {
              setParty();
            }
          }
          return true;
        }
      });
    }
    setRegular();
  }

  /**
   * Holds a tab's fragment class and optional arguments so the pager can build tab fragments on
   * demand.
   */
  public static class TabFactory {
    private Bundle bundle;
    private final Class<? extends BaseFragment> tabFragmentClass;

    public TabFactory(Class<? extends BaseFragment> tabFragmentClass) {
      this(tabFragmentClass, null);
    }

    public TabFactory(Class<? extends BaseFragment> tabFragmentClass, Bundle bundle) {
      this.bundle = bundle;
      this.tabFragmentClass = tabFragmentClass;
    }

    public Class<? extends BaseFragment> getTabFragmentClass() {
      return tabFragmentClass;
    }

    public void setBundle(Bundle bundle) {
      this.bundle = bundle;
    }

    public Fragment createTabFragment() {
      try {
        // Builds the fragment through its no-argument constructor; any reflection failure is
        // rethrown unchecked with the class name. The same Bundle object goes to each fragment
        // this factory creates.
        final Fragment fragment = tabFragmentClass.getDeclaredConstructor().newInstance();
        if (bundle != null) {
          fragment.setArguments(bundle);
        }
        return fragment;
      } catch (Exception e) {
        throw new RuntimeException(
          "Failed to instantiate fragment " + tabFragmentClass.getName(), e);
      }
    }
  }

  /**
   * Pager adapter whose page count and fragments come from the list of tab factories it was given.
   */
  public class TabPager extends DynamicFragmentStatePagerAdapter {

    /**
     * Must be set before the pager is used, since getCount and getItem read it; the no-argument
     * constructor leaves it null.
     */
    protected List<TabFactory> tabs;

    public TabPager() {
      super(getSupportFragmentManager());
    }

    public TabPager(List<TabFactory> tabs) {
      this();
      this.tabs = tabs;
    }

    @Override
    public int getCount() {
      return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the fragment the base adapter already holds for the position. Otherwise it builds
      // a new one from that tab's factory, which this method does not store.
      Fragment fragment = (position < mFragments.size()) ?
        mFragments.get(position) : null;
      return (fragment != null) ? fragment : tabs.get(position).createTabFragment();
    }

  }

  /**
   * The dialog is shown before its button actions are attached. Both actions dismiss the dialog
   * first and then call the caller's listener, so the dialog's dismiss listener also runs.
   */
  public void showClubAnnouncementDialog(final ClubAnnouncementCommonDialog dialog, Activity activity, CharSequence message, final View.OnClickListener userOnClick, final View.OnClickListener cancelClick) {
    View.OnClickListener okAction = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        userOnClick.onClick(v);
      }
    };
    View.OnClickListener cancel = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        cancelClick.onClick(v);
      }
    };
    dialog.setMessage(message);
    dialog.setIcon(android.R.drawable.ic_dialog_alert);
    ActivityUtils.showDialog(activity, dialog);
    dialog.setOkButtonAction(okAction);
    dialog.setCancelButtonAction(cancel);
  }

  /**
   * Returns the dialog it shows, so callers can attach a dismiss listener to it, as sendGlobalChat
   * does to re-enable the send button.
   */
  public ClubAnnouncementCommonDialog showClubAnnouncementDialog(Activity activity, CharSequence message,
                                                                   View.OnClickListener okListener,
                                                                   View.OnClickListener cancelListener) {
    ClubAnnouncementCommonDialog dialog = new ClubAnnouncementCommonDialog(activity);
    showClubAnnouncementDialog(dialog, activity, message, okListener, cancelListener);
    return dialog;
  }
}

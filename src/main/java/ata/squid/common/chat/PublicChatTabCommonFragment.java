/*
 * Shows one public chat tab: a list of chat messages taken from the shared public chat store, a
 * scrolling topic ticker, and an optional warning overlay shown the first time a channel is
 * opened. A subclass picks a ChatObserver, which supplies the message list and topic text, and may
 * pick a TabUIBehaviour, which handles clicks on the topic and tab show and hide events. onCreate
 * reads the arguments and builds the observer, the adapter and the behaviour. onResume wires the
 * views, starts a one-second ticker timer, registers the observer and runs it once, and onPause
 * cancels the timer. The observer writes the topic fields and flags, and the ticker task reads
 * them on the main thread to swap and flash the ticker text.
 */
package ata.squid.common.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.HeterogeneousAdapter;
import ata.common.ScrollingTextView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.common.SelectMessageCommonActivity;
import ata.squid.common.moderator.ModeratorCommentCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.PlayerAnnouncementInfo;
import ata.squid.core.models.chat.Topic;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.PublicChatStore;

import com.google.common.collect.Lists;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment used for any public-facing chat (global, guild, ally)
 */
public abstract class PublicChatTabCommonFragment extends BaseFragment {
    /**
     * Argument keys read in onCreate. The moderator flag defaults to false, and the channel id is
     * set only when its key is present.
     */
    public static final String ARG_IS_MODERATOR = "is_moderator";
    public static final String ARG_CHAT_CHANNEL_ID = "chat_channel_id";
    /**
     * Number of messages taken on each side of a reported message by getContext, so a report
     * carries at most 11 messages.
     */
    private static final int CONTEXT_RANGE = 5;

    /**
     * Runs as a field initializer, during construction and before onCreate. An override of
     * createTabUIBehaviour therefore runs before any field initializers of the subclass. The
     * default returns null, and each use below checks for null.
     */
    private TabUIBehaviour behaviour = createTabUIBehaviour();

    /**
     * Message list. Its adapter is attached on every onResume, and its scroll listener keeps the
     * jump button and the store's bottom flag up to date.
     */
    @Injector.InjectView(R.id.chat_list_view) public SquidListView chatHistory;

    @Injector.InjectView(R.id.chat_tab_background) public ImageView chatTabBackground;

    /**
     * Topic ticker. Its text is written straight by the observer on the first update after resume,
     * and after that only by the ticker task when canChange allows.
     */
    @Injector.InjectView(R.id.chat_topics_view) public ScrollingTextView chatTopicView;
    @Injector.InjectView(R.id.chat_topics_flag_button) public ImageButton chatTopicFlagButton;
    /**
     * Starts hidden on resume. The scroll listener shows it whenever the last item is not in view.
     */
    @Injector.InjectView(R.id.jump_to_recent_button) public MagicTextView jumpToRecentButton;

    /**
     * Overlay that covers the tab while shouldWarn holds for the current channel. It is hidden in
     * every other case and after the user acknowledges it.
     */
    @Injector.InjectView(R.id.chat_warning_view) public View chatWarningView;
    @Injector.InjectView(R.id.chat_warning_text) public TextView chatWarningText;
    @Injector.InjectView(R.id.chat_warning_bg) public ImageView chatWarningBackground;
    @Injector.InjectView(R.id.chat_warning_button) public TextView chatWarningButton;
    @Injector.InjectView(R.id.chat_warning_icon) public ImageView chatWarningIcon;

    /**
     * Taken from ARG_IS_MODERATOR. It controls the flag buttons on message rows and on the topic
     * ticker.
     */
    protected boolean isModerator = false;
    /**
     * Stays null when no channel argument is given. Background, warning and channel checks are
     * then skipped, and the global observer reads the general global chat.
     */
    protected Integer chatChannelId = null;

    private PublicChatCommonAdapter adapter;
    private ChatObserver observer;

    /**
     * Topic text last computed by the observer, or last swapped in by the ticker. The ticker task
     * does nothing while it is null, and it is reset to null on every resume.
     */
    protected String topic;
    /**
     * Topic most recently produced by the observer. While it is null, the observer writes the
     * topic straight to the ticker instead of waiting for a ticker swap.
     */
    protected String latestAnnouncement = null;
    /**
     * Set by the observer when the topic text differs from latestAnnouncement. Cleared by the
     * ticker once it shows the new text.
     */
    protected boolean tickerContentChanged = false;
    /**
     * Set by getCurrentTopic implementations. The ticker plays the blink animation once on the
     * next swap and then clears it.
     */
    protected boolean shouldFlash = false;

    /**
     * Recreated on each resume and cancelled and nulled on pause, so at most one ticker task runs
     * per fragment.
     */
    protected Timer tickerTimer = null;
    /**
     * Seconds counted by the ticker task while a topic is set. It goes back to 0 each time
     * chatTopicView.canChange accepts the count.
     */
    protected int timer = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional, and with none the defaults above stay in place. getInt is read
        // only when the key exists, so a missing id stays null instead of becoming 0.
        if (getArguments() != null) {
            isModerator = getArguments().getBoolean(ARG_IS_MODERATOR, false);
            if (getArguments().containsKey(ARG_CHAT_CHANNEL_ID)) {
                chatChannelId = getArguments().getInt(ARG_CHAT_CHANNEL_ID);
            }
        }

        // The observer's own chatChannelId field hides the fragment's field inside the observer
        // classes. Copying the id here is what lets GlobalChatObserver see the channel; without it
        // the observer always reads the channel-less global list.
        observer = createChatObserver();
        observer.chatChannelId = chatChannelId;
        // The default adapter constructor uses getActivity(), so the adapter is built here, where
        // the fragment is attached, and not at field initialization.
        adapter = createPublicChatAdapter();

        if (behaviour != null) {
            behaviour.onCreate(savedInstanceState);
            // As with the observer, the behaviour has its own chatChannelId field, which
            // GlobalChatBehaviour reads to decide whether topic clicks are ignored.
            behaviour.chatChannelId = this.chatChannelId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_public_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The behaviour's default onViewCreated wires the ticker click, sets the flag button's
        // visibility and sets its click handler.
        if (behaviour != null) {
            behaviour.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update background.
        if (this.chatChannelId != null) {
            ChatChannel channel = core.techTree.getChatChannel(this.chatChannelId);
            // Fetches the background only when the channel names a non-empty image; otherwise the
            // layout's own background stays.
            if (channel.backgroundImage() != null && !channel.backgroundImage().isEmpty()) {
                core.mediaStore.fetchChatChannelBackgroundImage(channel.backgroundImage(), chatTabBackground);
            }
            // The jump button is reset on each resume, and its click scrolls smoothly to the last
            // adapter position.
            jumpToRecentButton.setVisibility(View.GONE);
            jumpToRecentButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    chatHistory.smoothScrollToPosition(adapter.getCount() - 1);
                }
            });

            if (shouldWarn(channel)) {
                chatWarningView.setVisibility(View.VISIBLE);
                // bringToFront keeps the overlay drawn above the list and the ticker inside their
                // shared parent.
                chatWarningView.bringToFront();

                if (channel.warningBackgroundImage() != null && !channel.warningBackgroundImage().isEmpty()) {
                    core.mediaStore.fetchChatChannelImage(
                        channel.warningBackgroundImage(),
                        R.color.black_transparent,
                        chatWarningBackground
                    );
                }
                if (channel.warningImage() != null && !channel.warningImage().isEmpty()) {
                    core.mediaStore.fetchChatChannelImage(channel.warningImage(), chatWarningIcon);
                }
                // Empty or missing texts leave the layout's default warning text and button label
                // in place.
                if (channel.warningMessage != null && !channel.warningMessage.isEmpty()) {
                    chatWarningText.setText(channel.warningMessage);
                }
                if (channel.warningButtonText != null && !channel.warningButtonText.isEmpty()) {
                    chatWarningButton.setText(channel.warningButtonText);
                }
                // The button acknowledges the warning through onClickWarningButton, which
                // subclasses may override.
                chatWarningButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        PublicChatTabCommonFragment.this.onClickWarningButton();
                    }
                });

            } else {
                chatWarningView.setVisibility(View.GONE);
            }

        } else {
            chatWarningView.setVisibility(View.GONE);
        }

        // Resetting both fields makes the ticker idle until the observer's run below sets the
        // topic. It also makes that first observer run write the topic straight to the ticker.
        topic = null;
        latestAnnouncement = null;
        // Timer tasks run on a background thread, so each tick posts its work to the main looper.
        TimerTask tickerTask = new TimerTask() {
            @Override public void run() {
                // Ticker updates touch the UI, so they run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Trace: the observer sets topic "A" with latestAnnouncement null, shows
                        // "A" at once, and marks tickerContentChanged with latestAnnouncement "A".
                        // Each second timer grows; once canChange(timer) holds, the ticker sets
                        // "A" again, blinks if shouldFlash, clears both flags, and resets timer to
                        // 0.
                        if (topic != null) {
                            timer++;

                            if (chatTopicView.canChange(timer)) {
                                if (tickerContentChanged) {
                                    chatTopicView.setText(Emoji.convertImageEmojiIfNeeded(latestAnnouncement));
                                    topic = latestAnnouncement;
                                    timer = 0;
                                    if (shouldFlash) {
                                        // The blink is skipped when the fragment is detached, but
                                        // shouldFlash is still cleared, so the flash is not
                                        // retried.
                                        if (getActivity() != null) {
                                            Animation blinkAnimation =
                                                AnimationUtils.loadAnimation(getActivity(), R.anim.blink_text);
                                            chatTopicView.startAnimation(blinkAnimation);
                                        }
                                        shouldFlash = false;
                                    }
                                    tickerContentChanged = false;
                                } else {
                                    timer=0;
                                }
                            }
                        }
                    }
                });
            }
        };
        // Cancels any timer left over from before, so two tasks never tick together. The new one
        // fires at once and then every 1000 ms.
        if (tickerTimer != null) {
            tickerTimer.cancel();
        }
        tickerTimer = new Timer();
        tickerTimer.scheduleAtFixedRate(tickerTask, 0, 1000);

        chatHistory.setAdapter(adapter);
        // The jump to the newest message is queued on the list's message queue, so it runs after
        // the adapter has been set. It is skipped while the list is empty.
        chatHistory.post(new Runnable() {
            @Override public void run() {
                if (adapter.getCount() > 0) {
                    chatHistory.setSelection(adapter.getCount() - 1);
                }
            }
        });
        chatHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last adapter item is in view. For example, first 22, visible 8 and
                // total 30 gives 30 - 8 == 22.
                if (totalItemCount - visibleItemCount == firstVisibleItem) {
                    // getChildAt indexes the list's current child views, not adapter positions.
                    // When no child has that index, the result is null, bottom becomes 0, and the
                    // view counts as at the bottom.
                    View lastChild = view.getChildAt(totalItemCount - 1);
                    int bottom = lastChild == null ? 0 : lastChild.getTop();
                    // Lists with fewer than 12 items always count as being at the bottom
                    if (bottom != 0 && totalItemCount >= 12) {
                        core.publicChatStore.viewReachedTheBottom = false;
                    } else {
                        core.publicChatStore.viewReachedTheBottom = true;
                    }
                    jumpToRecentButton.setVisibility(View.GONE);
                } else {
                    core.publicChatStore.viewReachedTheBottom = false;
                    jumpToRecentButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Registers for later store changes, then calls onUpdate once so the list and ticker fill
        // without waiting for a store notification.
        observe(core.publicChatStore, observer);
        observer.onUpdate(core.publicChatStore, null);

        if (behaviour != null) {
            // Behaviour resume runs last, after the list, ticker and observer are in place.
            behaviour.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops ticker posts while paused. Nulling the field lets onResume build a new timer,
        // since a cancelled Timer cannot be scheduled again.
        if (tickerTimer != null) {
            tickerTimer.cancel();
            tickerTimer = null;
        }
        if (behaviour != null) {
            behaviour.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (behaviour != null) {
            behaviour.onDestroy();
        }
    }

        /**
         * Forwards activity results to the behaviour. The fragment itself does nothing with them.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (behaviour != null) {
                behaviour.onActivityResult(requestCode, resultCode, data);
            }
        }

    /**
     * Re-runs the observer against the store on demand, refreshing the list and topic as a store
     * change would.
     */
    public void updateMessages() {
        observer.onUpdate(core.publicChatStore, null);
    }

    public Integer getChatChannelId() {
        return chatChannelId;
    }

    /**
     * Warns only when the channel asks for a first-load warning and the store's channel settings
     * have no acknowledgement for this channel id.
     */
    protected boolean shouldWarn(ChatChannel channel) {
        return channel.warnOnFirstLoad() &&
            !core.publicChatStore.chatChannelSettings.hasAcknowledgedWarningForChannel(chatChannelId);
    }

    /**
     * Records the acknowledgement for this channel id in the store's settings, so shouldWarn is
     * false on later resumes, then hides the overlay.
     */
    protected void onClickWarningButton() {
        core.publicChatStore.chatChannelSettings.acknowledgeWarningForChannel(chatChannelId);
        chatWarningView.setVisibility(View.GONE);
    }

    /**
     * Tab events reach the behaviour only while the fragment is resumed, so the behaviour never
     * gets them before onResume or after onPause.
     */
    public void onTabAppear() {
        if (behaviour != null && isResumed()) {
            behaviour.onTabAppear();
        }
    }

    public void onTabDisappear() {
        if (behaviour != null && isResumed()) {
            behaviour.onTabDisappear();
        }
    }

    /**
     * Default adapter with the single chat row layout. Subclasses may return one built with the
     * wider constructor.
     */
    protected PublicChatCommonAdapter createPublicChatAdapter() {
        return new PublicChatCommonAdapter();
    }

    /**
     * Called from onCreate. Each subclass must return one of the ChatObserver variants for its
     * chat type.
     */
    protected abstract ChatObserver createChatObserver();

    /**
     * Called from the field initializer. The default null means no topic clicks, no flag button
     * wiring and no tab events.
     */
    protected TabUIBehaviour createTabUIBehaviour() {
        return null;
    }

    /**
     * Binds messages to one of two holders. Club announcements get a group, mission and countdown
     * cell; every other message gets the ordinary chat cell.
     */
    public class PublicChatCommonAdapter extends HeterogeneousAdapter<ViewHolder, Message> {
        public PublicChatCommonAdapter() {
            // Registers only the ordinary chat row layout and holder, starting with an empty
            // message list that updateContents fills later.
            super(getActivity(), new int[]{R.layout.chat_public_item},
                    new Class[]{ChatCellViewHolder.class}, Lists.<Message>newArrayList());
        }

        public PublicChatCommonAdapter(Context context, int[] layouts, Class<? extends ViewHolder>[] templates, List<Message> content) {
            super(context, layouts, templates, content);
        }

        @Override
        protected Class<? extends ViewHolder> getViewType(int position) {
            // The size check keeps contentList.get from being called on an empty list.
            if (contentList.size() > 0) {
                if (contentList.get(position) instanceof ClubAnnouncementMessage) {
                    return ClubAnnouncementChatCellViewHolder.class;
                }
                else {
                    return ChatCellViewHolder.class;
                }
            }
            return ChatCellViewHolder.class;
        }

        @Override
        protected void bindView(int position, final Message message, View view, ViewGroup parent, final ViewHolder vh) {
            // The cast below relies on getViewType having chosen
            // ClubAnnouncementChatCellViewHolder for the same message type.
            if (message instanceof ClubAnnouncementMessage) {
                final ClubAnnouncementChatCellViewHolder holder = (ClubAnnouncementChatCellViewHolder)vh;

                final ClubAnnouncementMessage announcement = (ClubAnnouncementMessage)message;

                holder.chatUsername.setText(Emoji.convertImageHeartEmojiIfNeeded(message.username));
                holder.chatUsername.setUserId(message.userId);

                // A null text is replaced on the message object itself, so the moderator intent
                // built later also reads "" instead of null.
                if (announcement.text == null) {
                    announcement.text = "";
                }
                holder.content.setText(Emoji.convertImageEmojiIfNeeded(announcement.text));

                // reveal flag button if the current account is a moderator
                if (isModerator && message.userId > 0) {
                    holder.chatFlagButton.setVisibility(View.VISIBLE);
                    holder.chatFlagButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
                            intent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
                            intent.putExtra("target_user_id", message.userId);
                            intent.putExtra("offender_username", message.username);
                            intent.putExtra("original_location_type", "global_chat");
                            intent.putExtra("original_location_id", 0);
                            intent.putExtra("original_message", message.text);
                            intent.putExtra("chat_region", ((ClubAnnouncementMessage)message).region);
                            // The request code comes from the moderator_action_request integer
                            // resource, and the activity, not this fragment, starts the request.
                            getActivity().startActivityForResult(intent,
                                    getResources().getInteger(R.integer.moderator_action_request));
                        }
                    });
                } else {
                    holder.chatFlagButton.setVisibility(View.GONE);
                }
                // Replaces the plain username set above with the club announcement format. The
                // user id set above stays on the view.
                holder.chatUsername.setText(ActivityUtils.tr(R.string.club_announcement_username_format, announcement.username));
                holder.groupName.setText(announcement.group_name);
                // A null or empty mission clears the text. Otherwise the mission text is shown
                // until the countdown below rewrites it.
                if ((announcement.group_mission == null) || (announcement.group_mission.equals(""))) {
                    holder.missionText.setText("");
                } else {
                    holder.missionText.setText(announcement.group_mission);
                }
                final long endTime = announcement.end_date;
                // Multiplying by 1000 turns the server-time difference into the milliseconds
                // CountDownTimer expects. For example, end 1000 and now 940 gives 60000, which
                // ticks once a second for 60 seconds.
                long diff = 1000 * (endTime - core.getCurrentServerTime());
                if (holder.missionTimer != null) {
                    // Holders are reused across rows, so the previous row's countdown is cancelled
                    // before it can write an old mission into this view.
                    holder.missionTimer.cancel();
                }
                if (diff > 0L) {
                    // The countdown starts only while the fragment has a context. Otherwise the
                    // mission text stays as set above.
                    if (PublicChatTabCommonFragment.this.getContext() != null) {
                        holder.missionTimer = new CountDownTimer(diff, 1000) {
                            public void onTick(long e) {
                                // Each tick recomputes the time left from server time, not from
                                // the tick's millisecond argument, and shows it as "mission:
                                // HH:MM:SS".
                                String timeLeft = TunaUtility.formatHHMMSS(endTime - core.getCurrentServerTime());
                                if (announcement.group_mission != null) {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                                    ssb.append(announcement.group_mission + ": ");
                                    ssb.append(timeLeft);
                                    if (holder.missionText != null) {
                                        holder.missionText.setText(ssb);
                                    }
                                }
                            }
                            public void onFinish() {
                                if (holder.missionText != null) {
                                    holder.missionText.setText("");
                                }
                            }
                        }.start();
                    }
                } else {
                    // The mission has already ended, so its text is cleared and no countdown
                    // starts.
                    holder.missionText.setText("");
                }
            } else {
                final ChatCellViewHolder holder = (ChatCellViewHolder)vh;

                // Display username
                holder.chatUsername.setText(Emoji.convertImageHeartEmojiIfNeeded(message.username));

                // Set username color
                int usernameRgb = message.usernameRgb;
                // A value of 0 means no colour was given, so the adapter default is used. As a
                // result, a colour of exactly black is never shown.
                if (usernameRgb == 0) {
                    usernameRgb = getDefaultUsernameColor(message);
                }
                // Splits the low 24 bits into channels, and Color.rgb makes the colour opaque. For
                // example, 0x3366FF gives red 51, green 102 and blue 255.
                holder.chatUsername.setTextColor(Color.rgb((usernameRgb >> 16) & 0xFF, (usernameRgb >> 8) & 0xFF, (usernameRgb >> 0) & 0xFF));
                holder.chatUsername.setUserId(message.userId);

                if (message.text == null) {
                    message.text = "";
                }
                holder.content.setText(Emoji.convertImageEmojiIfNeeded(message.text));

                // Set date field
                holder.chatDate.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - message.timestamp).toUpperCase());

                // reveal flag button if the current account is a moderator
                if (isModerator && message.userId > 0) {
                    holder.chatFlagButton.setVisibility(View.VISIBLE);
                    holder.chatFlagButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
                            intent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
                            intent.putExtra("target_user_id", message.userId);
                            intent.putExtra("offender_username", message.username);
                            intent.putExtra("original_location_type", "global_chat");
                            intent.putExtra("original_location_id", 0);
                            intent.putExtra("original_message", message.text);
                            intent.putExtra("chat_region", message.region);
                            getActivity().startActivityForResult(intent,
                                    getResources().getInteger(R.integer.moderator_action_request));
                        }
                    });
                } else {
                    holder.chatFlagButton.setVisibility(View.GONE);
                }

                // Only a present, visible avatar view is touched. The placeholder goes in first so
                // a reused row does not show the previous sender's avatar while the fetch runs.
                if (holder.chatAvatar != null && holder.chatAvatar.getVisibility() == View.VISIBLE) {
                    holder.chatAvatar.setImageResource(R.drawable.avatar_unknown_thumbnail);

                    // Fetch the avatar
                    if (message.userData != null) {
                        core.mediaStore.fetchAvatarImage(message.userData, true, holder.chatAvatar);
                    }
                }

                // long click to report messages from other players
                int currPlayerId = core.accountStore.getPlayer().userId;
                // Reporting by long click is offered only for positive user ids that differ from
                // the current player's. Other rows have long click turned off, since the view may
                // have been bound to a reportable message before.
                if (message.userId > 0 && message.userId != currPlayerId) {
                    view.setLongClickable(true);
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning false when not resumed or detached leaves the long click
                            // unhandled.
                            if (!isResumed() || getActivity() == null) {
                                return false;
                            }
                            ActivityUtils.showConfirmationDialog(
                                getActivity(),
                                ActivityUtils.tr(R.string.chat_report_confirmation),
                                R.string.chat_report,
                                new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        // The surrounding messages are gathered when the report is
                                        // confirmed, from the list as it stands then, not when the
                                        // row was bound.
                                        List<Message> messageContext = observer.getContext(message);
                                        core.moderatorManager.reportMessage(
                                            message.userId,
                                            message.id,
                                            messageContext,
                                            getBaseActivity().new ProgressCallback<Void>(
                                                ActivityUtils.tr(R.string.chat_reporting)) {
                                                @Override protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                                    // The success toast is skipped if the fragment left
                                                    // the resumed state while the report was in flight.
                                                    if (!isResumed() || getActivity() == null) {
                                                        return;
                                                    }
                                                    ActivityUtils.makeToast(
                                                        getActivity(),
                                                        ActivityUtils.tr(R.string.chat_reported_success),
                                                        Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                            }
                                        );
                                    }
                                }
                            );
                            return true;
                        }
                    });
                } else {
                    view.setLongClickable(false);
                }
            }
        }

        /**
         * Default colour, white, used when a message has no colour of its own. Subclasses may
         * override it per message.
         */
        protected int getDefaultUsernameColor(Message message) {
            return 0xFFFFFF;
        }
    }

    /**
     * Shared update path for every chat type. Subclasses supply the message list and the topic
     * text, and this class pushes them to the adapter, the list and the ticker fields.
     */
    public abstract class ChatObserver extends ObserverFragment.Observes<PublicChatStore> {
        /**
         * Hides the fragment's field of the same name inside observer subclasses. It is copied in
         * onCreate.
         */
        Integer chatChannelId;

        public abstract List<Message> getCurrentMessageList(PublicChatStore store);

        public abstract String getCurrentTopic(PublicChatStore store);

        @Override
        public void onUpdate(PublicChatStore store, Object flag) {
            // The loading indicator is shown only when the adapter is empty, as on the first fill,
            // and is hidden once the contents are replaced.
            if (adapter.isEmpty()) {
                chatHistory.showLoading();
            }
            adapter.updateContents(getCurrentMessageList(store));
            chatHistory.hideLoading();

            // getCurrentTopic must return non-null text here, since equals is called on it below.
            topic = getCurrentTopic(store);
            if (latestAnnouncement == null) {
                chatTopicView.setText(Emoji.convertImageEmojiIfNeeded(topic));
                chatTopicView.setSelected(true);
            }
            // Comparing with the last announcement keeps repeated updates with the same text from
            // marking the ticker as changed again.
            if (!topic.equals(latestAnnouncement)) {
                tickerContentChanged = true;
                latestAnnouncement = topic;
            }
        }

        /**
         * Finds the message by id and returns up to CONTEXT_RANGE messages on each side of it. For
         * example, with 20 messages, a match at index 2 gives indices 0 to 7, and a match at 10
         * gives 5 to 15. If nothing matches, the result is empty.
         */
        public List<Message> getContext(Message message) {
            List<Message> context = new ArrayList<Message>();
            List<Message> publicMessage = observer.getCurrentMessageList(core.publicChatStore);
            int size = publicMessage.size();
            if (!publicMessage.isEmpty()) {
                for (int i = 0; i < size; i++) {
                    if (publicMessage.get(i).id == message.id) {
                        int start = Math.max(0, i - CONTEXT_RANGE);
                        int end = Math.min(size - 1, i + CONTEXT_RANGE);
                        // subList's end is exclusive, hence the + 1. The range is copied into a
                        // new list.
                        context.addAll(publicMessage.subList(start, end + 1));
                        break;
                    }
                }
            }
            return context;
        }

        /**
         * Store failures are ignored, and the list keeps its last contents.
         */
        @Override
        public void onFailure(RemoteClient.Failure failure) {
        }
    }

    public class GlobalChatObserver extends ChatObserver {
        @Override
        public List<Message> getCurrentMessageList(PublicChatStore store) {
            // Without a channel, the general global chat is used. Either list has blocked users'
            // messages removed before display.
            if (chatChannelId == null) {
                return store.removeBlockedUsers(core.privacyManager.blockedUsers, store.getGlobalChat());
            }
            return store.removeBlockedUsers(
                core.privacyManager.blockedUsers,
                store.getGlobalChatForChannel(chatChannelId)
            );
        }

        @Override
        public String getCurrentTopic(PublicChatStore store) {
            if (chatChannelId != null) {
                ChatChannel channel = core.techTree.getChatChannel(chatChannelId);
                // Channels that hide system content show a fixed "Now viewing" line with the
                // channel name and never flash.
                if (!channel.showSystem) {
                    shouldFlash = false;
                    return String.format("Now viewing %s chat.", channel.name);
                }
            }

            StringBuilder topicBuilder = new StringBuilder();

            // if there are no global topics, use the default topic
            if (store.globalTopics != null && store.globalTopics.size() == 0) {
                PlayerItem speaker = core.accountStore.getInventory().getSpeakerItem();
                int speakerCount = speaker != null ? speaker.getCount() : 0;
                topicBuilder.append(ActivityUtils.tr(R.string.chat_public_default_topic, speakerCount));
            }
            // The space is added in every case, so the result is never empty.
            topicBuilder.append(" ");
            // append player announcements
            if (store.globalPlayerAnnouncements != null) {
                // Each announcement is written as "username : message" followed by the separator
                // string. shouldFlash is set whenever the announcement list exists, even if it is
                // empty.
                for (PlayerAnnouncement playerAnnouncement : store.getPlayerAnnouncements()) {
                    String announcementText = playerAnnouncement.username + " : " + playerAnnouncement.message;
                    topicBuilder.append(announcementText);
                    String prompt = " \ue031 ";
                    topicBuilder.append(prompt);
                }
                shouldFlash = true;
            }
            if (store.globalTopics != null) {
                // Global topics follow the player announcements, each followed by the same
                // separator, and their presence also sets shouldFlash.
                for (Topic topic : store.globalTopics) {
                    topicBuilder.append(topic.text);
                    String prompt = " \ue031 ";
                    topicBuilder.append(prompt);
                }
                shouldFlash = true;
            }

            return topicBuilder.toString();
        }
    }

    public class GlobalChatBehaviour extends TabUIBehaviour {
        @Override
        protected void onTopicFlagClicked() {
            // Channels that hide system content ignore the flag button.
            if (chatChannelId != null && !core.techTree.getChatChannel(chatChannelId).showSystem) {
                return;
            }
            if (core.publicChatStore.globalPlayerAnnouncements != null && core.publicChatStore.globalPlayerAnnouncements.size() > 0) {
                // Two parallel lists with matching indices: the announcement texts shown for
                // selection, and a prepared moderator intent for each one. Both are handed to the
                // selection activity.
                List<String> itemNames = new ArrayList<String>();
                List<Intent> itemValues = new ArrayList<Intent>();
                for (PlayerAnnouncement announcement : core.publicChatStore.getPlayerAnnouncements()) {
                    Intent sendMessageIntent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
                    sendMessageIntent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
                    sendMessageIntent.putExtra("target_user_id", announcement.userId);
                    sendMessageIntent.putExtra("offender_username", announcement.username);
                    sendMessageIntent.putExtra("original_location_type", "global_announcement");
                    sendMessageIntent.putExtra("original_location_id", 0);
                    sendMessageIntent.putExtra("original_message", announcement.message);

                    itemNames.add(announcement.message);
                    itemValues.add(sendMessageIntent);
                }
                Intent selectMessageIntent = ActivityUtils.appIntent(SelectMessageCommonActivity.class);
                selectMessageIntent.putExtra(
                    "title", ActivityUtils.trPlain(R.string.moderator_select_message).toString());
                // The casts hold because both lists were created as ArrayList.
                selectMessageIntent.putExtra("item_names", (java.util.ArrayList<String>) itemNames);
                selectMessageIntent.putExtra("item_values", (java.util.ArrayList<Intent>) itemValues);
                getActivity().startActivityForResult(selectMessageIntent,
                        getResources().getInteger(R.integer.moderator_select_message_request));
            } else {
                // Without player announcements there is nothing to flag, so only a toast is shown.
                ActivityUtils.makeToast(getActivity(), R.string.moderator_no_items, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onTopicClicked() {
            // Channels that hide system content ignore topic clicks.
            if (chatChannelId != null && !core.techTree.getChatChannel(chatChannelId).showSystem) {
                return;
            }
            PlayerItem speaker = core.accountStore.getInventory().getSpeakerItem();
            // The speaker count is read before the request and is shown in the confirmation dialog
            // with the price, uptime and wait time returned.
            final int currNumSpeakers = speaker != null ? speaker.getCount() : 0;
            core.messageManager.getGlobalPlayerAnnouncementInfo(
                getBaseActivity().new ProgressCallback<PlayerAnnouncementInfo>(
                    ActivityUtils.tr(R.string.chat_loading_player_announcements), true) {
                @Override
                protected void onResult(final PlayerAnnouncementInfo result) throws RemoteClient.FriendlyException {
                    // The result is dropped if the fragment is no longer resumed or attached when
                    // it arrives.
                    if (!isResumed() || getActivity() == null) {
                        return;
                    }
                    ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(
                        R.string.chat_public_world_announcement_confirm_dialog, result.price, result.uptime,
                            Utility.formatDuration((int)result.waitTime), currNumSpeakers),
                        R.string.chat_public_world_announcement_confirm,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The composer is not opened while the UI is being driven by the
                                // Android monkey test tool.
                                if (!ActivityManager.isUserAMonkey()) {
                                    Intent intent = ActivityUtils.appIntent(
                                        PublicChatPlayerAnnouncementMessageCommonActivity.class);
                                    // Passes the price and uptime shown in the dialog to the
                                    // composer activity.
                                    intent.putExtra("expected_price", result.price);
                                    intent.putExtra("expected_uptime", result.uptime);
                                    getActivity().startActivityForResult(intent,
                                        getResources().getInteger(R.integer.player_announcement));
                                }
                            }
                        },
                        ActivityUtils.tr(R.string.chat_public_world_announcement_confirm_dialog_title));
                }
            });
        }
    }

    public class GuildChatObserver extends ChatObserver {
        @Override
        public List<Message> getCurrentMessageList(PublicChatStore store) {
            // Guild chat is not filtered by channel; the false argument goes to the store as
            // given.
            return store.getGuildChat(false);
        }

        @Override
        public String getCurrentTopic(PublicChatStore store) {
            StringBuilder topicBuilder = new StringBuilder();
            // With no guild topic, a fixed text is shown without a flash. A posted topic is
            // formatted into the announcement text and flashes.
            if (store.guildTopic == null) {
                topicBuilder.append(ActivityUtils.trPlain(R.string.chat_no_guild_announcement));
            } else {
                topicBuilder.append(ActivityUtils.trPlain(R.string.chat_guild_announcement, store.guildTopic.text));
                shouldFlash = true;
            }

            return topicBuilder.toString();
        }
    }

    public class GuildChatBehaviour extends TabUIBehaviour {
        @Override
        protected void onTopicClicked() {
            // Opens the guild topic editor prefilled with the current topic, or with "" when none
            // exists.
            Intent postTopicIntent = ActivityUtils.appIntent(PostGuildTopicCommonActivity.class);
            postTopicIntent.putExtra("text", (core.publicChatStore.guildTopic != null) ? core.publicChatStore.guildTopic.text : "");
            getActivity().startActivity(postTopicIntent);
        }

        @Override
        public void onTabAppear() {
            super.onTabAppear();

            // Guild chat is marked read both when the tab appears and when it disappears, so
            // messages that arrived while it was open are covered as well.
            core.publicChatStore.getGuildUnreadObserver().readGuildChat();
        }

        @Override
        public void onTabDisappear() {
            super.onTabDisappear();

            core.publicChatStore.getGuildUnreadObserver().readGuildChat();
        }
    }

    public class AllyChatObserver extends ChatObserver {
        @Override
        public List<Message> getCurrentMessageList(PublicChatStore store) {
            // Ally chat uses the store's clan chat list as is, with a fixed topic that never sets
            // shouldFlash.
            return store.getClanChat();
        }

        @Override
        public String getCurrentTopic(PublicChatStore store) {
            return ActivityUtils.trPlain(R.string.chat_clan_announcement).toString();
        }
    }

    /**
     * Uses only the default hooks: ticker and flag clicks are wired but do nothing.
     */
    public class AllyChatBehaviour extends TabUIBehaviour {
    }

    /**
     * Receives the fragment's lifecycle and tab events. Its default onViewCreated wires the ticker
     * and the flag button to the overridable click hooks.
     */
    public abstract class TabUIBehaviour {
        /**
         * Separate from the fragment's field and copied in onCreate. Subclass checks read this
         * copy.
         */
        Integer chatChannelId = null;

        public void onCreate(Bundle savedInstanceState) {
        }

        public void onViewCreated(View view, Bundle savedInstanceState) {
            chatTopicView.setSelected(true);
            chatTopicView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onTopicClicked();
                }
            });
            chatTopicView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onTopicClicked();
                }
            });

            // The topic flag button is visible only to moderators. Its click handler is set either
            // way.
            if (isModerator) {
                chatTopicFlagButton.setVisibility(View.VISIBLE);
            } else {
                chatTopicFlagButton.setVisibility(View.GONE);
            }
            chatTopicFlagButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onTopicFlagClicked();
                }
            });
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }

        protected void onTopicClicked() {
        }

        protected void onTopicFlagClicked() {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {}

        public void onTabAppear() {
        }

        public void onTabDisappear() {
        }
    }

    /**
     * Base holder with the message text view both cell types share.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.chat_item_text)
        public TextView content;
    }

    /**
     * Views injected by id from the ordinary chat row. The avatar may be absent, and bindView
     * checks for that.
     */
    public static class ChatCellViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.chat_item_username)
        public UserNameTextView chatUsername;
        @Injector.InjectView(R.id.chat_item_date)
        public TextView chatDate;
        @Injector.InjectView(R.id.chat_item_flag_button)
        public ImageButton chatFlagButton;
        @Injector.InjectView(R.id.chat_item_avatar)
        public ImageView chatAvatar;
        @Injector.InjectView(R.id.chat_item_content_image)
        public ImageView chatItemContentImage;
        @Injector.InjectView(R.id.chat_item_item_image)
        public ImageView chatItemImage;
        @Injector.InjectView(R.id.chat_item_item_image_avatar)
        public ImageView chatItemImageAvatar;
        @Injector.InjectView(R.id.chat_item_grid)
        public RecyclerView gridView;
    }

    /**
     * Views injected by id from the club announcement row. missionTimer is kept on the holder so a
     * rebind can cancel the previous countdown.
     */
    public static class ClubAnnouncementChatCellViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.poster_username) public UserNameTextView chatUsername;
        @Injector.InjectView(R.id.chat_item_flag_button) public ImageButton chatFlagButton;
        @Injector.InjectView(R.id.chat_item_group_name) public TextView groupName;
        @Injector.InjectView(R.id.chat_text_mission) public TextView missionText;
        @Injector.InjectView(R.id.guild_profile_avatar) public ImageView guildAvatar;
        public CountDownTimer missionTimer;
    }
}

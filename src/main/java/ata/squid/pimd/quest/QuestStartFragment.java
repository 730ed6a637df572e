/*
 * Shows a quest chat as a dimmed overlay in two phases: a notification popup slides in, then each
 * tap adds one dialogue line to a message list. onCreateView loads the dialogue lines and works
 * out whether a single NPC speaks, then fetches that NPC's thumbnail and name. onResume fills and
 * animates the popup. Each tap on the foreground goes to onClick, which advances the shared state
 * index; the first tap swaps the popup for the message panel, and a change of section clears the
 * list before the line is added. Once no line remains, the fragment removes itself and may open a
 * follow-up activity chosen by the first line's source, while the custom item animator grows the
 * list or the new row as each line appears.
 */
package ata.squid.pimd.quest;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.pimd.R;
import ata.squid.pimd.hunt_event.HuntEventActivity;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the initial quest notification popup and then the dialogue messages.
 */
public class QuestStartFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "QuestStartFragment";

    protected ImageView popupAvatar;
    protected ImageView chatIcon;
    protected TextView popupSender;
    protected TextView popupDescription;
    protected View popup;
    protected View messagesView;
    protected RecyclerView recyclerView;
    private DialogAdapter adapter;

    protected int huntEventId;
    protected int userQuestId;
    /**
     * Index in dialogues of the last line added to the chat; INITIAL_STATE (-1) means only the
     * popup has been shown, so the next line is always dialogues.get(state + 1).
     */
    private int state = INITIAL_STATE;
    /**
     * Section of the most recently added line; when the next line's section differs, the chat is
     * cleared before that line is added.
     */
    private int section;
    protected TextView dialogueHeaderNpcName;

    /**
     * Duration in milliseconds shared by the popup slide-in, the popup hide and each row's
     * appearance animation.
     */
    private static final int ANIM_DURATION = 300;
    private static final int INITIAL_STATE = -1;

    protected List<QuestlineDialogue> dialogues;
    /**
     * Stays true unless lines where an NPC talks carry more than one npcId; lines where the player
     * talks are ignored.
     */
    protected boolean isSingleNpcChat;
    protected String npcName;
    /**
     * View types returned by getItemViewType and mapped to layouts in onCreateViewHolder.
     */
    private static final int TYPE_NPC_TALKING = 0;
    private static final int TYPE_USER_TALKING = 1;
    private static final int TYPE_NO_AVATAR_TALKING = 2;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_quest_start, container, false);

        // The whole foreground is the tap target, so every tap anywhere drives onClick.
        root.findViewById(R.id.foreground).setOnClickListener(this);
        // ARGB value: black with alpha 0x66 (102 of 255, about 40%) dims whatever lies below the
        // overlay.
        root.setBackgroundColor(0x66000000);

        recyclerView = root.findViewById(R.id.messages_container);
        setUpRecyclerView();

        // Missing keys give -1; newInstance stores only competitionRewardId, so both ids are -1 on
        // that path.
        huntEventId = getArguments().getInt("hunt_event_id", -1);
        userQuestId = getArguments().getInt("user_quest_id", -1);

        popup = root.findViewById(R.id.quest_popup);
        popupAvatar = popup.findViewById(R.id.quest_popup_avatar);
        chatIcon = popup.findViewById(R.id.quest_popup_chatIcon);
        popupSender = popup.findViewById(R.id.quest_popup_sender);
        popupDescription = popup.findViewById(R.id.quest_popup_description);
        messagesView = root.findViewById(R.id.quest_messages);
        dialogueHeaderNpcName = root.findViewById(R.id.quest_dialogue_npc_name);

        // Null or empty dialogue queues the removal of this fragment and returns no view. onResume
        // may still run before the removal happens, so it skips setup when dialogues is empty.
        dialogues = getDialogues();
        if (dialogues == null || dialogues.isEmpty()) {
            closeSelf();
            return null;
        }
        // npcId ends as the id of the first line where an NPC talks, or -1 if no NPC talks.
        // Example: NPC lines with ids 4, 4, 7 give npcId 4 and isSingleNpcChat false.
        isSingleNpcChat = true;
        int npcId = -1;
        for (QuestlineDialogue dialogue : dialogues) {
            if (!dialogue.isNpcTalking()) {
                continue;
            }
            if (npcId == -1) {
                npcId = dialogue.npcId;
            } else {
                isSingleNpcChat &= (dialogue.npcId == npcId);
            }
        }
        // Loads the first NPC speaker's thumbnail into the popup; -1 is passed when no NPC speaks.
        SquidApplication.sharedApplication.mediaStore.fetchQuestNPCThumbnail(npcId, popupAvatar, true);
        npcName = SquidApplication.sharedApplication.techTree.getNpcName(npcId);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first tap the state has advanced, so a later resume does not replay the popup;
        // an empty or null list, left by onCreateView closing the fragment, also skips setup.
        if (state != INITIAL_STATE || dialogues == null || dialogues.isEmpty()) {
            return;
        }
        popup.setVisibility(View.VISIBLE);
        popupSender.setText(npcName);
        QuestlineDialogue dialogueLine = dialogues.get(0);
        String notificationHeader;
        String notification;
        // The first line's heading and notification override the defaults; group chats fall back
        // to generic group wording instead of the NPC name.
        if (isSingleNpcChat) {
            notificationHeader = dialogueLine.heading == null ? npcName : dialogueLine.heading;
            notification = dialogueLine.notification == null ? "Sent you a message." : dialogueLine.notification;
        } else {
            notificationHeader = dialogueLine.heading == null ? "Group Chat" : dialogueLine.heading;
            notification = dialogueLine.notification == null ? "Started a group chat." : dialogueLine.notification;
        }
        dialogueHeaderNpcName.setText(notificationHeader);
        popupDescription.setText(notification);

        // A TWO_LINES notification leaves only the description visible; setUpMessages shows the
        // header again once the chat opens.
        if (dialogueLine.notificationType == QuestlineDialogue.NotificationType.TWO_LINES.value) {
            chatIcon.setVisibility(View.GONE);
            popupAvatar.setVisibility(View.GONE);
            popupSender.setVisibility(View.GONE);
            dialogueHeaderNpcName.setVisibility(View.GONE);
        }

        // The set shares one interpolator and fades the popup in while it slides up from one popup
        // height below its place (RELATIVE_TO_SELF 1 to 0).
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new AlphaAnimation(0, 1));
        animation.addAnimation(new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0));
        animation.setDuration(ANIM_DURATION);
        popup.startAnimation(animation);
    }

    @Nullable
    private List<QuestlineDialogue> getDialogues() {
        Bundle args = getArguments();
        if (args == null || !args.containsKey("competitionRewardId")) {
            return SquidApplication.sharedApplication.questData.availableDialogues;
        }

        if (core == null || core.competitionStore == null) {
            return null;
        }
        return core.competitionStore.getCompetitionDialogue(
                args.getInt("competitionRewardId")
        );
    }

    public void getNpcImage(int npcId, ImageView imageView) {
        SquidApplication.sharedApplication.mediaStore.fetchQuestNPCThumbnail(npcId, imageView, false);
    }

    /**
     * Loads the current player's avatar into a row's image view, used for lines where the player
     * talks.
     */
    public void getPlayerImage(ImageView imageView) {
        SquidApplication core = SquidApplication.sharedApplication;
        core.mediaStore.fetchAvatarImage(core.accountStore.getPlayer().getPlayerAvatar(), true, imageView);
    }

    /**
     * Installs the adapter, empty at first, and the custom ItemAnimator that grows each new row.
     */
    public void setUpRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new ItemAnimator());
        adapter = new DialogAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Holds the displayed lines in order; addLine is the only way lines are added or cleared, and
     * it posts matching change notifications.
     */
    public class DialogAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        List<ChatMessage> lines;

        public class ChatMessage {
            public final String message;
            public final boolean isNpcTalking;
            public final int npcId;
            /**
             * When true, takes precedence over isNpcTalking in getItemViewType.
             */
            public boolean noAvatarTalking;

            public ChatMessage (String message, boolean isNpcTalking, int npcId, boolean noAvatarTalking) {
                super();
                this.message = message;
                this.isNpcTalking = isNpcTalking;
                this.npcId = npcId;
                this.noAvatarTalking = noAvatarTalking;
            }
        }

        private DialogAdapter() {
            super();
            lines = new ArrayList<>();
        }

        /**
         * A new section clears the list and shows only the new line: with three rows shown it
         * notifies removal of 0 to 2, then insertion at 0. Otherwise the line is appended at index
         * count.
         */
        public void addLine(String line, boolean isNpcTalking, boolean newSection, int npcId, boolean noAvatarTalking) {
            int count = lines.size();
            if (newSection) {
                lines.clear();
                notifyItemRangeRemoved(0, count);
                lines.add(new ChatMessage(line, isNpcTalking, npcId, noAvatarTalking));
                notifyItemInserted(0);
            } else {
                lines.add(new ChatMessage(line, isNpcTalking, npcId, noAvatarTalking));
                notifyItemInserted(count);
            }
        }

        @Override
        public int getItemCount() {
            return lines != null ? lines.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The no-avatar flag wins, so an NPC line marked no-avatar still uses the no-avatar
            // layout.
            if (lines.get(position).noAvatarTalking) {
                return TYPE_NO_AVATAR_TALKING;
            }

            return lines.get(position).isNpcTalking ? TYPE_NPC_TALKING : TYPE_USER_TALKING;
        }
        
        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Starts with the NPC layout, which is kept for any unexpected view type.
            int userChatId = R.layout.npc_message_container;
            switch (viewType) {
                case TYPE_NPC_TALKING:
                    userChatId = R.layout.npc_message_container;
                    break;
                case TYPE_USER_TALKING:
                    userChatId = R.layout.player_message_container;
                    break;
                case TYPE_NO_AVATAR_TALKING:
                    userChatId = R.layout.no_avatar_message_container;
                    break;
            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(userChatId, parent, false);
            // hideAvatar is true only for the no-avatar layout, so the holder skips looking up an
            // avatar view.
            return new MessageViewHolder(v, viewType == TYPE_NO_AVATAR_TALKING);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            ChatMessage currentLine = lines.get(position);
            holder.message.setText(currentLine.message);
            holder.itemView.setAlpha(1);
            // Measures the text before layout; animateAppearance reads the text's line count and
            // height when sizing the row.
            holder.message.measure(holder.container.getWidth(), holder.container.getHeight());
            // No-avatar rows have no avatar view, so no image is loaded.
            if (holder.hideAvatar) {
                return;
            }
            if (currentLine.isNpcTalking) {
                getNpcImage(currentLine.npcId, holder.avatar);
            } else {
                getPlayerImage(holder.avatar);
            }
        }
    }

    /**
     * Uses the competition dialogue path in getDialogues; huntEventId and userQuestId stay -1.
     */
    public static QuestStartFragment newInstance(int competitionRewardId) {
        QuestStartFragment fragment = new QuestStartFragment();
        Bundle args = new Bundle();
        args.putInt("competitionRewardId", competitionRewardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if (hasNextMessage()) {
            QuestlineDialogue dialogueLine = dialogues.get(state + 1);
            if (!isSingleNpcChat) {
                String npcName = dialogueLine.heading != null ? dialogueLine.heading : "Group Chat";
                dialogueHeaderNpcName.setText(npcName);
            } else {
                String npcName = dialogueLine.heading != null ? dialogueLine.heading : this.npcName;
                dialogueHeaderNpcName.setText(npcName);
            }
            // On the first tap the popup animates away and section is seeded from the first line,
            // so that line is appended without a clear.
            if (state == INITIAL_STATE) {
                setUpMessages();
                section = dialogueLine.section;
            }
            // Compares with the previous section before it is overwritten on the next line.
            adapter.addLine(dialogueLine.content, dialogueLine.isNpcTalking(), dialogueLine.section != section, dialogueLine.npcId, dialogueLine.noAvatarTalking());
            section = dialogueLine.section;
            state += 1;
        } else {
            startSubsequentActivity();
        }
    }

    private boolean hasNextMessage() {
        return getNextMessage() != null;
    }

    /**
     * Returns null when state is already the last index; a next line whose content is null also
     * reads as no next message, so hasNextMessage is false for it.
     */
    private String getNextMessage() {
        QuestlineDialogue nextMessage = null;
        if (state < dialogues.size() - 1) {
            nextMessage = dialogues.get(state + 1);
            return nextMessage.content;
        }
        return null;
    }

    /**
     * Animates a view's layout height by writing LayoutParams.height on every frame; the caller
     * sets the duration and starts it.
     */
    private Animator animateHeight(View view, int startHeight, int targetHeight) {
        ValueAnimator anim = ValueAnimator.ofInt(startHeight, targetHeight);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = val;
            view.setLayoutParams(layoutParams);
        });
        return anim;
    }

    /**
     * Only appearances are animated; persistence, change and disappearance report finished at
     * once, and with nothing queued the pending, end and isRunning hooks do nothing.
     */
    public class ItemAnimator extends RecyclerView.ItemAnimator {
        private ItemAnimator() {
        }

        @Override
        public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            dispatchAnimationFinished(viewHolder);
            return false;
        }

        @Override
        public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            // Two branches: while the list still has a fixed height, the list shrinks from its
            // current height to the first row's height plus its padding and then switches to
            // WRAP_CONTENT; after that, each new row grows from 0 to its computed height.
            int fullHeight = 0;
            MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
            // Set up general container animator
            AnimatorSet fullAnimator = new AnimatorSet();
            Animator fullHeightAnimation;
            // Have we expanded to the place we should look nice ?
            if (recyclerView.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Contract -> Expand
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
                // Row height is the text height plus the row's top and bottom margins.
                fullHeight = (messageViewHolder.message.getHeight() + params.bottomMargin + params.topMargin);
                fullHeight += recyclerView.getPaddingTop();
                fullHeight += recyclerView.getPaddingBottom();
                fullHeightAnimation = animateHeight(recyclerView, recyclerView.getHeight(), fullHeight);
                fullHeightAnimation.addListener(new SimpleAnimatorListener(null, () -> {
                    ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    recyclerView.setLayoutParams(layoutParams);
                }));
            } else {
                // Expand -> Expand
                TextPaint tpaint = messageViewHolder.message.getPaint();
                Paint.FontMetrics fm = tpaint.getFontMetrics();
                // One line's height from the font metrics: bottom minus top plus leading. Example:
                // 30 px per line over 2 lines gives 60, before padding is added.
                float lineHeight = fm.bottom - fm.top + fm.leading;
                int paddingTop = messageViewHolder.message.getTotalPaddingTop();
                int paddingBottom = messageViewHolder.message.getTotalPaddingBottom();
                fullHeight = (int) (lineHeight * messageViewHolder.message.getLineCount());
                fullHeight += paddingTop;
                fullHeight += paddingBottom;
                fullHeight += 20;
                if (!messageViewHolder.hideAvatar) {
                    // A row with an avatar is never shorter than the avatar image.
                    fullHeight = Math.max(fullHeight, messageViewHolder.avatar.getHeight());
                }
                fullHeightAnimation = animateHeight(viewHolder.itemView, 0, fullHeight);
            }

            AnimatorSet scaleAnimators = new AnimatorSet();
            // Contents scale from 0 to full size alongside the height change; the avatar scales
            // too when present.
            if (messageViewHolder.hideAvatar) {
                scaleAnimators.playTogether(
                        ObjectAnimator.ofFloat(messageViewHolder.message, "scaleX", 0, 1),
                        ObjectAnimator.ofFloat(messageViewHolder.message, "scaleY", 0, 1)
                );
            } else {
                scaleAnimators.playTogether(
                        ObjectAnimator.ofFloat(messageViewHolder.avatar, "scaleX", 0, 1),
                        ObjectAnimator.ofFloat(messageViewHolder.avatar, "scaleY", 0, 1),
                        ObjectAnimator.ofFloat(messageViewHolder.message, "scaleX", 0, 1),
                        ObjectAnimator.ofFloat(messageViewHolder.message, "scaleY", 0, 1)
                );
            }
            fullAnimator.playTogether(
                fullHeightAnimation,
                scaleAnimators
            );
            fullAnimator.setDuration(ANIM_DURATION);
            // One action sets the text's X pivot to 0 for NPC rows and to its width for the
            // others, so text grows from the speaker's side; the other reports completion through
            // dispatchAnimationFinished.
            fullAnimator.addListener(new SimpleAnimatorListener(() ->
                    messageViewHolder.message.setPivotX(
                            viewHolder.getItemViewType() == TYPE_NPC_TALKING ? 0 : messageViewHolder.message.getWidth()),
                    () -> dispatchAnimationFinished(messageViewHolder)
            ));
            fullAnimator.start();
            // Returning false tells RecyclerView that runPendingAnimations need not be called; the
            // animation has already started.
            return false;
        }


        @Override
        public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            dispatchAnimationFinished(oldHolder);
            dispatchAnimationFinished(newHolder);
            return false;
        }

        @Override
        public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            dispatchAnimationFinished(viewHolder);
            return false;
        }

        @Override
        public void runPendingAnimations() {

        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder item) {

        }

        @Override
        public void endAnimations() {

        }

        @Override
        public boolean isRunning() {
            return false;
        }

    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies empty extras, so view model factories for this fragment get no default
        // arguments or application.
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * The row layout's root must be a LinearLayout for the cast to the container.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView avatar;
        TextView message;
        boolean hideAvatar;

        public MessageViewHolder(View v, boolean hideAvatar) {
            super(v);
            container = (LinearLayout) v;
            if (!hideAvatar) {
                avatar = v.findViewById(R.id.messages_avatar);
            }
            message = v.findViewById(R.id.messages_text);
            this.hideAvatar = hideAvatar;
        }
    }

    /**
     * The popup fades out while sliding down by its own height and is set GONE afterwards; the
     * message panel slides up from its own height into place.
     */
    private void setUpMessages() {
        AnimatorSet hidePopup = new AnimatorSet();
        hidePopup.playTogether(
                ObjectAnimator.ofFloat(popup, "alpha", 1, 0),
                ObjectAnimator.ofFloat(popup, View.TRANSLATION_Y, 0, popup.getHeight()));
        hidePopup.addListener(new SimpleAnimatorListener(null, () -> popup.setVisibility(View.GONE)));
        hidePopup.setDuration(ANIM_DURATION);
        hidePopup.start();
        AnimatorSet raiseMessages = new AnimatorSet();
        raiseMessages.playTogether(
                ObjectAnimator.ofFloat(messagesView, View.TRANSLATION_Y, messagesView.getHeight(), 0));
        messagesView.setVisibility(View.VISIBLE);
        // Shown again because a TWO_LINES popup hid the header.
        dialogueHeaderNpcName.setVisibility(View.VISIBLE);

        raiseMessages.start();
    }

    /**
     * Clears the shared availableDialogues, which getDialogues returns on the non-competition
     * path, then removes the fragment even if state was already saved, at the risk of that removal
     * being lost on restore.
     */
    private void closeSelf() {
        SquidApplication.sharedApplication.questData.availableDialogues = null;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

    public void startSubsequentActivity() {
        // Source 0 opens the quest screen with userQuestId and 1 opens the hunt event screen with
        // huntEventId; any other source only closes the fragment.
        int source = dialogues.get(0).source;
        Intent startActivityIntent = null;

        if (source == 0) {
            startActivityIntent = ActivityUtils.appIntent(QuestActivity.class);
            startActivityIntent.putExtra("user_quest_id", userQuestId);
        } else if (source == 1) {
            startActivityIntent = ActivityUtils.appIntent(HuntEventActivity.class);
            startActivityIntent.putExtra("hunt_event_id", huntEventId);
        }
        closeSelf();
        if (startActivityIntent != null) {
            startActivityLogged(QuestStartFragment.this, startActivityIntent);
        }
    }

    /**
     * Logs a fixed call message, then starts the activity from the given fragment only when the
     * intent is non-null.
     */
    public static void startActivityLogged(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}

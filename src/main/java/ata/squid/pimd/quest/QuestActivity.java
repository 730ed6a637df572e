/*
 * Shows one user quest and sends two kinds of server request: collecting the rewards of a
 * completed quest, and picking one of its uncollected questlinks (choices). Before either request,
 * each reward item the player already holds is checked against its maxCount. Any overflow opens a
 * WarningDialog, and its OK comes back through onOkClicked, which resends the request with the
 * overflow confirmed. The questlink field remembers the last tapped choice so that callback knows
 * what to resend. After a successful request, goToNextUserQuestIfExists opens the next quest if
 * core.questData names one, and this screen finishes.
 */
package ata.squid.pimd.quest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.DebugLog;
import ata.squid.common.quest.QuestCommonActivity;
import ata.squid.common.quest.QuestRewardsCommonAdapter;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.LayoutContainerDialog;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestItem;
import ata.squid.core.models.quest.Questlink;
import ata.squid.core.models.quest.QuestlinkItem;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialArrowHelper;
import ata.squid.pimd.widget.WarningDialog;
import ata.squid.pimd.widget.WarningDialog.WarningDialogCallback;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestActivity extends QuestCommonActivity implements WarningDialogCallback, ActivityNavigator {
    public static final String TAG = QuestActivity.class.getName();

    /**
     * Prefix of the analytics event name; the quest id is appended, so quest 5000123 logs
     * ANDROID_QUEST_COMPLETED_5000123.
     */
    private final static String FIREBASE_QUEST_COMPLETED = "ANDROID_QUEST_COMPLETED";

    /**
     * Placed over collectButton by onLogin while the equip-furniture mini tutorial is in its ENTRY
     * state.
     */
    @InjectView(R.id.tutorial_arrow2)
    private ImageView tutorialArrow;

    @InjectView(R.id.tutorial_arrow_space)
    private FrameLayout tutorialArrowSpace;

    @InjectView(R.id.quest_choices)
    private ListView questChoices;

    @InjectView(R.id.quest_content)
    private ScrollView questContent;

    @InjectView(R.id.quest_choices_tab_header)
    private TextView choicesHeader;

    /**
     * Assigned each time finishCollectUserQuest runs; finishMakeQuestlinkSelection uses its own
     * local dialog instead of this field.
     */
    SkinnedProgressDialog progressDialog;
    /**
     * Refreshed from userQuest when the collect button is clicked and read by the collect success
     * callback to test for the tutorial trigger quest.
     */
    Quest quest;

    // selected questlink
    Questlink questlink;

    /**
     * Made visible and given its click handler only by processUserQuestData, so it stays inert
     * until the quest is completed but not collected.
     */
    @InjectView(R.id.collect_button)
    private View collectButton;

    /**
     * A positive nextUserQuestId means the server named a follow-up quest. It is reset to -1 and
     * rewardItems is cleared before launching, so a later call does not open it again. Example:
     * nextUserQuestId 42 starts a new QuestActivity with user_quest_id 42 and leaves the field at
     * -1; 0 or -1 does nothing.
     */
    private void goToNextUserQuestIfExists() {
        int nextUserQuest = core.questData.nextUserQuestId;
        if (nextUserQuest > 0) {
            core.questData.nextUserQuestId = -1;
            core.questData.rewardItems = null;
            Intent intent = ActivityUtils.appIntent(QuestActivity.class);
            intent.putExtra("user_quest_id", nextUserQuest);
            startActivityLogged(this, intent);
        }
    }

    /**
     * Runs from the OK button of the confirm dialog and dismisses it first. Only reward items the
     * player already holds are checked, so an item not yet owned is never listed, whatever its
     * count.
     */
    private void handleQuestlinkSelection (final Questlink questlink, final LayoutContainerDialog dialog) {
        dialog.dismiss();
        Inventory inventory = core.accountStore.getInventory();
        String warningString = "You don't have room to hold the following rewards: \n";
        boolean incomplete = false;
        for (QuestlinkItem qi: questlink.reward_items) {
            if (inventory.hasItem(qi.item_id)) {
                int count = inventory.getItem(qi.item_id).getCount();
                int maxCount = core.techTree.getItem(qi.item_id).maxCount;
                if (maxCount == 0) {
                    // a maxCount of 0 means the item has no limit
                    continue;
                }

                // Example: holding 8, reward 5, maxCount 10 gives overflow 3, adding the line "3
                // <item name>"; holding 4 gives -1 and nothing is added.
                int overflow = count + qi.item_count - maxCount;
                if (overflow > 0) {
                    warningString += "\n" + (overflow) + " " + core.techTree.getItem(qi.item_id).name;
                    incomplete = true;
                }
            }
        }

        if (incomplete) {
            warningString += "\n \n Would you like to continue without collecting them?";
            // The empty Bundle lacks collect_user_quest, so onOkClicked takes the questlink branch
            // and resends using the stored questlink field.
            WarningDialog.instance("Hold up!", warningString, true, new Bundle())
            .show(getSupportFragmentManager(), "Inventory Capacity Warning");
        } else {
            try {
                // The unconfirmed request goes out directly when nothing overflows; a
                // FriendlyException thrown here is ignored.
                finishMakeQuestlinkSelection(false, questlink);
            } catch (FriendlyException e) {
            }
        }
    }

    /**
     * Reveals the collect button and attaches its handler, which repeats the overflow check over
     * the quest's rewards before collecting.
     */
    private void processUserQuestData() {
        collectButton.setVisibility(View.VISIBLE);
        collectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Inventory inventory = core.accountStore.getInventory();
                // Sets the quest field, which the collect success callback reads.
                quest = userQuest.getQuest();
                String warningString = "You don't have room to hold the following rewards: \n";
                boolean incomplete = false;
                for (QuestItem qi: quest.rewards) {
                    // Only rewards of the ITEM reward type count toward inventory limits; other
                    // reward types are skipped.
                    if (qi.item_type == ShowcaseItem.RewardType.ITEM.toInteger().intValue()) {
                        if (inventory.hasItem(qi.item_id)) {
                            int count = inventory.getItem(qi.item_id).getCount();
                            int maxCount = core.techTree.getItem(qi.item_id).maxCount;
                            if (maxCount == 0) {
                                // a maxCount of 0 means the item has no limit
                                continue;
                            }
                            
                            int overflow = count + qi.item_count - maxCount;
                            if (overflow > 0) {
                                warningString += "\n" + (overflow) + " " + core.techTree.getItem(qi.item_id).name;
                                incomplete = true;
                            }
                        }
                    }
                }
                if (incomplete) {
                    warningString += "\n \n Would you like to continue without collecting them?";
                    Bundle collectParams = new Bundle();
                    // This flag sends onOkClicked to the collect path instead of the questlink
                    // path.
                    collectParams.putBoolean("collect_user_quest", true);
                    WarningDialog.instance("Hold up!", warningString, true, collectParams)
                    .show(getSupportFragmentManager(), "Inventory Capacity Warning");
                } else {
                    try {
                        finishCollectUserQuest(false);
                    } catch (FriendlyException e) {
                        DebugLog.e(TAG, "Unable to finish collecting user quest.", e);
                    }
                }
            }
        });
    }

    /**
     * Confirmation dialog for a chosen questlink. Cancel only closes it; OK hands the choice to
     * handleQuestlinkSelection, which dismisses it and starts the overflow check.
     */
    private void showChoiceHint(final Questlink questlink, Quest quest) {
        final LayoutContainerDialog dialog = new LayoutContainerDialog(this, R.layout.quest_hint, true, null);
        dialog.addButton("Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, R.drawable.bt_grey);
        dialog.addButton("OK", new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleQuestlinkSelection(questlink, dialog);
            }
        }, R.drawable.bt_green);

        dialog.show();

        TextView hintText = dialog.findViewById(R.id.quest_hint_text);
        TextView hintTitle = dialog.findViewById(R.id.quest_hint_title);
        ImageView costImageView = dialog.findViewById(R.id.quest_hint_cost_image);
        ImageView icon = dialog.findViewById(R.id.quest_hint_icon);
        TextView costText = dialog.findViewById(R.id.quest_hint_cost_text);
        TextView costStringText = dialog.findViewById(R.id.hint_cost_string_text);
        View costLayout = dialog.findViewById(R.id.choice_cost_layout);


        icon.setVisibility(View.GONE);
        costLayout.setVisibility(View.VISIBLE);

        hintTitle.setText("Are You Sure?");

        // A quest with no tasks is a pure choice, so the warning is about finality; otherwise
        // picking a link gives up the quest's own rewards.
        if(quest.tasks.size() == 0)
            hintText.setText("You will not be able to change your mind later!");
        else
            hintText.setText("You will no longer be able to collect rewards from this quest if you proceed!");
        // cost_type 1 means no cost and hides the cost row. 2 and 3 show a fixed currency icon
        // with the formatted amount. 4 fetches the image of item cost_id and shows " x " and the
        // amount. Any other value leaves the row as the layout defines it.
        if (questlink.cost_type == 1) {
            costLayout.setVisibility(View.GONE);
        } else if (questlink.cost_type == 2) {
            costImageView.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
            costText.setText(TunaUtility.formatDecimal(questlink.cost));
        } else if (questlink.cost_type == 3) {
            costImageView.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
            costText.setText(TunaUtility.formatDecimal(questlink.cost));
        } else if (questlink.cost_type == 4) {
            core.mediaStore.fetchItemImage(questlink.cost_id, false, costImageView);
            costText.setText(" x " + TunaUtility.formatDecimal(questlink.cost));
        }

    }

    /**
     * Holds its own copy of userQuest.nonCollectedQuestlinks taken at construction. getCount and
     * getItem read that copy; the superclass is given no items.
     */
    public class QuestlinksAdapter extends ArrayAdapter<Questlink> {
        private List<Questlink> questlinks = new ArrayList<Questlink>();
        private UserQuest userQuest;
        public QuestlinksAdapter(Context ctx, UserQuest userQuest) {
            super(ctx, R.layout.quest_choice_item);
            this.userQuest = userQuest;
            questlinks.addAll(userQuest.nonCollectedQuestlinks);
        }

        public int getCount() {
            return questlinks.size();
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is reset rather than assumed fresh.
            convertView = convertView == null ? getLayoutInflater().inflate(R.layout.quest_choice_item, parent, false) : convertView;
            TextView choiceDescription = convertView.findViewById(R.id.quest_choice_description);
            TextView choiceCostStringText = convertView.findViewById(R.id.choice_cost_string_text);
            ImageView choiceCostImage = convertView.findViewById(R.id.quest_choice_cost_image);
            TextView choiceCostText = convertView.findViewById(R.id.quest_choice_cost_text);
            View choiceCostLayout = convertView.findViewById(R.id.choice_cost_layout);

            final Questlink questlink = questlinks.get(position);
            choiceDescription.setText(questlink.choice_text);

            // Restores visibility and clears the click handler, because a recycled row may come
            // from a cost_type 1 row (hidden views) or a cost_type 4 row (item-details listener).
            choiceCostImage.setVisibility(View.VISIBLE);
            choiceCostText.setVisibility(View.VISIBLE);
            choiceCostStringText.setVisibility(View.VISIBLE);

            choiceCostLayout.setOnClickListener(null);
            choiceCostLayout.setClickable(false);

            if (questlink.cost_type == 1) {
                choiceCostImage.setVisibility(View.GONE);
                choiceCostText.setVisibility(View.GONE);
                choiceCostStringText.setVisibility(View.GONE);
            } else if (questlink.cost_type == 2) {
                choiceCostImage.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
                choiceCostText.setText(TunaUtility.formatDecimal(questlink.cost));
            } else if (questlink.cost_type == 3) {
                choiceCostImage.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
                choiceCostText.setText(TunaUtility.formatDecimal(questlink.cost));
            } else if (questlink.cost_type == 4) {
                core.mediaStore.fetchItemImage(questlink.cost_id, false, choiceCostImage);
                choiceCostText.setText(" x " + TunaUtility.formatDecimal(questlink.cost));
                // Only item costs are tappable, opening the details of the cost item.
                choiceCostLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemDetailsCommonDialog.showItemDetails(questlink.cost_id, false, false, getSupportFragmentManager());
                    }
                });
            }

            return convertView;
        }

        public Questlink getItem(int idx) {
            return questlinks.get(idx);
        }
    }

    @Override
    public QuestRewardsCommonAdapter buildRewardsAdapter(List<ShowcaseItem> rewards) {
        return new QuestRewardsAdapter(getBaseContext(), rewards);
    }

    @Override
    public void addBackFooterView() {
        View footerView = View.inflate(this, R.layout.quest_choice_footer, null);
        TextView text = footerView.findViewById(R.id.footer_text_view);
        text.setText("Back to Tasks");
        questChoices.addFooterView(footerView);

        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceTabSelected = false;
                leftTabSelected = true;
                updateTabs();

                questTasks.setSelection(0);
            }
        });
    }

    @Override
    public void addFooterView() {
        View footerView = View.inflate(this, R.layout.quest_choice_footer, null);
        questTasks.addFooterView(footerView);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceTabSelected = true;
                leftTabSelected = false;
                updateTabs();

                questChoices.setSelection(0);
            }
        });
    }

    @Override
    public void configureForQuestlinksOnly() {
        return;
    }

    @Override
    public void setUpQuestlinks() {
        questChoices.setAdapter(new QuestlinksAdapter(getBaseContext(), userQuest));
        questChoices.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Quest quest = userQuest != null ? userQuest.getQuest() : null;
                final Questlink questlink = userQuest.nonCollectedQuestlinks.get(position);
                showChoiceHint(questlink, quest);
                // Kept so a later WarningDialog OK can resend the selection for this same link.
                QuestActivity.this.questlink = questlink;
            }
        });
    }

    @Override
    public void showHint(String hint) {
        ActivityUtils.showAlertDialog(this, hint, "Hint");
    }

    @Override
    public TextView getChoicesHeader() {
        return choicesHeader;
    }

    @Override
    public ListView getquestChoices() {
        return questChoices;
    }

    /**
     * Shows a "Collecting rewards" progress dialog, then asks questManager to collect this user
     * quest with the given overflow confirmation. A failure simply finishes the screen. On
     * success, optional server flags and analytics are handled before moving on.
     */
    public void finishCollectUserQuest(boolean confirmedOverflowCheck) throws FriendlyException {
        progressDialog = new SkinnedProgressDialog(this, false, null);
        progressDialog.setMessage("Collecting rewards");
        ActivityUtils.showDialog(this, progressDialog);
        
        RemoteClient.Callback<JSONObject> finishCollectUserQuestCB = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                finish();
            }

            @Override
            public void onSuccess(JSONObject result)
                throws FriendlyException {
                SharedPreferences pref = getSharedPreferences("home_screen_prefs", MODE_PRIVATE);
                Editor ed = pref.edit();

                boolean showReviewPrompt = false;
                try {
                    // A missing or non-boolean show_review_prompt throws JSONException, leaving
                    // the flag false.
                    showReviewPrompt = result.getBoolean("show_review_prompt");
                } catch (JSONException e) {
                }

                // flag the review dialog for version 0 questlines when the server asks for it
                if(userQuest.getQuestline().version == 0 && showReviewPrompt) {
                    // The flag is stored in home_screen_prefs for a later screen to read.
                    ed.putBoolean("shouldShowReviewDialog", true).apply();
                }
                
                // track completed quests (quest ids >= 5000000)
                if (userQuest.quest_id >= 5000000) {
                    core.firebaseAnalytics.logEvent(FIREBASE_QUEST_COMPLETED + "_" + userQuest.quest_id, new Bundle());
                }
                // collecting the furniture trigger quest completes that mini tutorial
                if (quest.id == getResources().getInteger(R.integer.tutorial_equip_furniture_quest_trigger)) {
                    MiniTutorialStateManager.getInstance().setState(MiniTutorialStateManager.EQUIP_FURNITURE, MiniTutorial.COMPLETED);
                    MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.EQUIP_FURNITURE, core.accountStore, null);
                }

                // The next quest is launched before finish so the player lands on it rather than
                // on the previous screen.
                goToNextUserQuestIfExists();
                finish();
            }
        };
        core.questManager.collect_user_quest(userQuest.quest_id, userQuest.id, confirmedOverflowCheck, finishCollectUserQuestCB);
    }

    /**
     * Shows a "Selecting choice" progress dialog and sends the questlink choice with the overflow
     * confirmation. On failure the progress dialog is dismissed and the server's friendlyMessage
     * is shown in an alert, and the screen stays open for another try. On success it moves to the
     * next quest, if any, and finishes.
     */
    public void finishMakeQuestlinkSelection(boolean confirmedOverflowCheck, Questlink questlink) throws FriendlyException {
        final SkinnedProgressDialog progressDialog = new SkinnedProgressDialog(this, false, null);
        progressDialog.setMessage("Selecting choice");
        ActivityUtils.showDialog(this, progressDialog);

        RemoteClient.Callback<JSONObject> finishMakeQuestlinkSelectionCB = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                progressDialog.dismiss();
                final CharSequence issue = failure.friendlyMessage;
                final SkinnedAlertDialog dialog = new SkinnedAlertDialog(QuestActivity.this);
                dialog.setMessage(issue);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.addButton(ActivityUtils.tr(R.string._ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ActivityUtils.showDialog(QuestActivity.this,  dialog);
            }

            @Override
            public void onSuccess(JSONObject result)
                throws FriendlyException {
                progressDialog.dismiss();
                
                goToNextUserQuestIfExists();
                finish();
            }
        };
        core.questManager.make_questlink_selection(questlink.id, userQuest.id, confirmedOverflowCheck, finishMakeQuestlinkSelectionCB);
    }

    public void onLogin() {
        // The base class runs first; the code below reads userQuest after it returns.
        super.onLogin();
        
        if(!isFinishing()) {
            // pad the scroll view with a third of the screen height
            Space filler = findViewById(R.id.scrollview_filler);
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            // The filler below the scroll content is a third of the screen height, e.g. 1920 px
            // tall gives 640 px.
            int height = metrics.heightPixels / 3;
            filler.getLayoutParams().height = height;
        }

        if (userQuest != null) {
            // The status is refreshed before isCompletedNotCollected is checked, so the collect
            // button appears only for the quest's current state.
            userQuest.updateStatus();
            if (userQuest.isCompletedNotCollected()) {
                processUserQuestData();
            }
        }

        // The arrow appears only while the mini tutorial is at ENTRY and this is the completed
        // trigger quest; collecting that quest later marks the tutorial COMPLETED.
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.EQUIP_FURNITURE) == MiniTutorial.ENTRY) {
            if (userQuest.completed && userQuest.quest_id == getResources().getInteger(R.integer.tutorial_equip_furniture_quest_trigger)) {
                TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, collectButton, tutorialArrowSpace, "POSITION_TOP_CLOSE");
            }
        }
    }

    /**
     * WarningDialog's OK means the player accepts losing the overflowing rewards, so the collect or
     * selection is resent confirmed. Any throwable is swallowed and the dialog is still reported as
     * handled.
     */
    @Override
    public boolean onOkClicked(Bundle params) {
        try {
            // Null params or a missing flag select the questlink path; only the collect button's
            // warning sets collect_user_quest.
            if (params != null && params.getBoolean("collect_user_quest", false)) {
                finishCollectUserQuest(true);
            } else {
                finishMakeQuestlinkSelection(true, questlink);
            }
        } catch(Throwable e) {
        }
        return true;
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public static void startActivityLogged(Context context, Intent intent) {
        // Writes a fixed debug line through Logger before the launch; a null intent is logged but
        // no activity is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}

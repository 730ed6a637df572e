/*
 * Shows one group-mission meter as a card that switches between a brief and a detailed layout,
 * keeping the party screen's current meter in step with which card is expanded. The static
 * factories fill the meter, action, layout params and parent activity; onResume then applies the
 * meter, sets the cash icon, expands the card and wires taps to toggleFocus. setMeter drives the
 * progress bar, count text and two star animations. Battle logs from other players are queued and
 * shown one at a time in a popup that slides up, waits and slides back.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector.InjectView;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionTarget.CustomAction;
import ata.squid.core.models.groupmission.GroupMissionTarget.TargetMeter;
import ata.squid.pimd.R;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.qwerjk.better_text.MagicTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.LinkedList;
import java.util.Queue;

public class PartyTaskFragment extends BaseFragment {

    /**
     * Set only by the static factories, so both are null when the fragment is created any other
     * way; onResume and setMeter check for that.
     */
    TargetMeter meter;
    CustomAction action;
    @InjectView(R.id.task_description)
    MagicTextView taskDescription;
    /**
     * Applied to the root view in onViewCreated, and also required before onResume sets up focus
     * and tap handling.
     */
    private ViewGroup.LayoutParams layoutParams;
    @InjectView(R.id.energy_progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.energy_text)
    MagicTextView progressText;
    @InjectView(R.id.star_in_brief)
    LottieAnimationView starInBrief;
    @InjectView(R.id.star_in_detailed)
    LottieAnimationView starInDetailed;
    @InjectView(R.id.brief_container)
    ConstraintLayout briefContainer;
    @InjectView(R.id.detailed_container)
    ConstraintLayout detailedContainer;
    @InjectView(R.id.progress_count)
    MagicTextView progressCount;
    @InjectView(R.id.cash_icon)
    ImageView cashIcon;
    @InjectView(R.id.log_popup)
    ConstraintLayout logPopup;
    @InjectView(R.id.log_username)
    MagicTextView userName;
    @InjectView(R.id.avatar_img)
    CircleImageView logAvaImg;
    private PartyActivity parentActivity;
    /**
     * Becomes true the first time the meter reaches zero, so the full-star replay from zero and
     * the clearing of the activity's current meter happen only once.
     */
    private boolean finished = false;
    /**
     * True while the detailed container is shown; it starts false so the first setIsFocused(true)
     * in onResume runs the expand animation.
     */
    protected boolean isFocused = false;
    /**
     * Logs waiting for the popup; isAnimating is true from the start of a slide-up until its
     * slide-down ends.
     */
    Queue<GroupMissionBattleLog> logs = new LinkedList<>();
    boolean isAnimating = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.party_task, container, false);
    }

    public static PartyTaskFragment instance(@NonNull TargetMeter meter,
                                             CustomAction action,
                                             @NonNull ViewGroup.LayoutParams layoutParams,
                                             @NonNull PartyActivity parentActivity) {
        PartyTaskFragment fragment = new PartyTaskFragment();
        fragment.meter = meter;
        fragment.action = action;
        fragment.layoutParams = layoutParams;
        fragment.parentActivity = parentActivity;
        return fragment;
    }

    /**
     * Makes the same assignments as instance, but parentActivity may be null, in which case every
     * activity call in this class is skipped.
     */
    public static PartyTaskFragment tutorialInstance(@NonNull TargetMeter meter,
                                                     CustomAction action,
                                                     @NonNull ViewGroup.LayoutParams layoutParams,
                                                     PartyActivity parentActivity) {
        PartyTaskFragment fragment = new PartyTaskFragment();
        fragment.meter = meter;
        fragment.action = action;
        fragment.layoutParams = layoutParams;
        fragment.parentActivity = parentActivity;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without params the inflated layout keeps its own.
        if (layoutParams != null) {
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deferred with post so setMeter runs after the view has been attached and laid out.
        detailedContainer.post(() -> {
            reapplyMeter();
        });
        // Cards for item_action, assassinate and scout hide the cash icon; any other action, or a
        // null action, shows it.
        boolean isAutoPlay = action != null && (action.urlElement.equals("item_action")
                                    || action.urlElement.equals("assassinate")
                                    || action.urlElement.equals("scout")
        );

        if (isAutoPlay) {
            cashIcon.setVisibility(View.GONE);
        } else {
            cashIcon.setVisibility(View.VISIBLE);
        }
        // On a later resume, isFocused is already true, so setIsFocused only keeps the flag and
        // plays no animation.
        if (meter != null && layoutParams != null) {
            taskDescription.setText(meter.name);
            starInDetailed.setRenderMode(RenderMode.HARDWARE);
            setIsFocused(true);
            getView().setOnClickListener((view) -> toggleFocus(view));
            // Posted so the visibility check in refocusIfHidden sees the laid-out card position.
            getView().post(() -> {
                refocusIfHidden();
            });
        }
    }

    private void reapplyMeter() { setMeter(meter); }

    void toggleFocus(View view) {
        // Pivots at the bottom edge make both containers shrink and grow toward the bottom; before
        // measuring, the height and thus the pivot are 0.
        detailedContainer.setPivotY(detailedContainer.getMeasuredHeight());
        briefContainer.setPivotY(briefContainer.getMeasuredHeight());
        setIsFocused(!isFocused);
        if (parentActivity != null) {
            // A collapsed card clears the activity's current meter; an expanded one makes its
            // meter current.
            parentActivity.setCurrMeter(isFocused ? meter : null);
        }
    }

    // Makes this meter the current one unless it is focused and visible in the scroll view
    private void refocusIfHidden() {
        if (parentActivity != null) {
            // With no scroll view a focused card counts as visible and nothing changes; an
            // unfocused card always becomes current.
            if ((parentActivity.partyScrollView == null || parentActivity.isVisible(getView(), parentActivity.partyScrollView))
                    && isFocused)
                return;
            else
                parentActivity.setCurrMeter(meter);
        }
    }

    private void showDetailedContainer() {
        briefContainer.setVisibility(View.INVISIBLE);
        detailedContainer.setVisibility(View.VISIBLE);
        detailedContainer.animate()
                .scaleY(1)
                .scaleX(1)
                .setDuration(220)
                .start();
    }
    private void showBriefContainer() {
        detailedContainer.setVisibility(View.INVISIBLE);
        briefContainer.setVisibility(View.VISIBLE);
        briefContainer.animate()
                .scaleY(1)
                .scaleX(1)
                .setDuration(220)
                .start();
        // The brief star continues from where it stopped, up to the max progress last set in
        // setMeter.
        starInBrief.setMinProgress(starInBrief.getProgress());
        starInBrief.resumeAnimation();
    }

    public void setIsFocused(boolean isFocused) {
        // Shrinks the visible container over 220 ms, then its end action swaps containers and
        // grows the other for 220 ms more, about 440 ms in all. With no view, or with an unchanged
        // value, only the flag is stored.
        if (getView() != null && this.isFocused != isFocused) {
            if (isFocused) {
                briefContainer.animate()
                        .scaleX(0.0001f)
                        .scaleY(0.0001f)
                        .setDuration(220)
                        .withEndAction(() -> {
                            showDetailedContainer();
                        })
                        .start();
            } else {
                detailedContainer.animate()
                        .scaleX(0.0001f)
                        .scaleY(0.0001f)
                        .setDuration(220)
                        .withEndAction(() -> {
                            showBriefContainer();
                        })
                        .start();
            }
        }
        // Stored at once, before the animations end, so a quick second toggle starts the opposite
        // animation from the new value.
        this.isFocused = isFocused;
    }

    public void setMeter(TargetMeter meter) {
        this.meter = meter;
        if (progressBar != null && meter != null) {
            // The fraction done: with max 10 and current 4 it is 0.6, so the bar shows 60 and the
            // text "6/10".
            float shortProgress = (1.0f * (meter.max - meter.current)) / meter.max;
            progressBar.setProgress((int) (shortProgress * 100));
            progressText.setText(String.format("%d/%d", meter.max - meter.current, meter.max));
            starInDetailed.pauseAnimation();
            starInBrief.setRenderMode(RenderMode.HARDWARE);
            starInDetailed.setRenderMode(RenderMode.HARDWARE);
            // At zero both stars switch to the full-star file; the first time, the detailed star
            // plays from 0 to 1 and the activity's current meter is cleared if it has this meter's
            // identity; later calls play from the present frame to the end.
            if (meter.current == 0) {
                starInDetailed.setAnimation("EF_StarFull.json");
                starInBrief.setAnimation("EF_StarFull.json");
                if (!finished) {
                    starInDetailed.setMinProgress(0);
                    finished = true;
                    if (parentActivity != null && parentActivity.getCurrMeter() != null && parentActivity.getCurrMeter().identity().equals(this.meter.identity())) {
                        parentActivity.setCurrMeter(null);
                    }
                } else {
                    starInDetailed.setMinProgress(starInDetailed.getProgress());
                }
                starInDetailed.setMaxProgress(1.0f);
            } else {
                starInDetailed.setMinProgress(starInDetailed.getProgress());
                // Math.max keeps the star from running backward: at progress 0.6 with a new
                // fraction of 0.4 the range is 0.6 to 0.6, so nothing moves.
                starInDetailed.setMaxProgress(Math.max(starInDetailed.getProgress(), shortProgress));
            }
            // The brief star's range is set the same way but it is not played here;
            // showBriefContainer resumes it.
            starInBrief.setMinAndMaxProgress(starInBrief.getProgress(), Math.max(starInBrief.getProgress(), shortProgress));
            starInDetailed.playAnimation();
        }
    }

    /**
     * Returns true only when the log was queued: the card is focused, the log's progress is
     * nonzero and it belongs to another player. An idle popup starts at once; otherwise the log
     * waits for the running chain.
     */
    public boolean addLogToShow(GroupMissionBattleLog log) {
        if (isFocused) {
            if (log.progress != 0 && log.userId != core.accountStore.getPlayer().userId) {
                logs.add(log);
                if (!isAnimating) {
                    animatePopup(logs.remove());
                }
                return true;
            }
        }
        return false;
    }

    private void animatePopup(GroupMissionBattleLog log) {
        // Progress is stored negative, so a log with progress -3 shows "+3".
        progressCount.setText("+" + Integer.toString(-log.progress));
        userName.setText(log.username);
        // With no avatar the image view keeps whatever the previous log showed.
        if (log.userAvatar != null)
            core.mediaStore.fetchAvatarImage(log.userAvatar, true, logAvaImg);
        // Slides up by 1.3 times its height over 220 ms, then hidePopup starts the return trip.
        logPopup.animate()
                .translationYBy(-1.3f * logPopup.getMeasuredHeight())
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(220)
                .withStartAction(this::markPopupAnimating)
                .withEndAction(this::hidePopup)
                .start();
    }

    private void markPopupAnimating() {
        isAnimating = true;
    }
    private void finishPopupAnimation() {
        isAnimating = false;
        // Each finished slide-down starts the next queued log, so popups never overlap.
        if (!logs.isEmpty()) {
            animatePopup(logs.remove());
        }
    }

    private void hidePopup() {
        // Holds the popup for 1100 ms, then moves it back down by the same distance to its
        // starting offset. The start delay stays set on this view's animator, so later slide-ups
        // also wait 1100 ms before moving.
        logPopup.animate()
                .setStartDelay(1100)
                .translationYBy(1.3f * logPopup.getMeasuredHeight())
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(220)
                .withEndAction(this::finishPopupAnimation)
                .start();
    }
}

/*
 * Drives the relationship home screen. onLogin fills the player's own avatar, names and stat
 * targets with single defaults, then reloadCoupleProfile locks the controls and asks the couple
 * manager for the profile. A profile that arrives while the activity is not paused is stored in
 * coupleProfile and passed to updateFromCouplePlayer. That method either enables the partner
 * controls and wires their click handlers or shows the no-partner state, then shows the
 * pending-request badge and any current date. When a date is running, the activity observes a
 * countdown timer whose onTick shows the time left and reloads the profile once it has passed. A
 * one-time layout listener squares the avatars and animates the first scroll.
 */
package ata.squid.pimd.relationship;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.StatImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RelationshipHomeActivity extends BaseActivity
implements ActivityNavigator, ObservableTickableTimer.TickableTimerObserver {

  @Injector.InjectView(R.id.relationship_home_own_avatar) protected ImageView ownAvatar;
  @Injector.InjectView(R.id.relationship_home_partner_avatar) protected ImageView partnerAvatar;

  @Injector.InjectView(R.id.relationship_ask_out_button) protected TextView askOutButton;
  @Injector.InjectView(R.id.relationship_chat_button) protected TextView chatButton;
  @Injector.InjectView(R.id.relationship_gift_button) protected TextView giftButton;
  @Injector.InjectView(R.id.relationship_requests_button) protected TextView requestsButton;
  @Injector.InjectView(R.id.relationship_breakup_button) protected TextView breakupButton;

  @Injector.InjectView(R.id.relationship_home_names) protected TextView names;
  @Injector.InjectView(R.id.relationship_date_button) protected ImageButton dateButton;
  @Injector.InjectView(R.id.relationship_inbox_badge) protected View inboxBadge;
  @Injector.InjectView(R.id.relationship_inbox_badge_number) protected TextView inboxBadgeNumber;

  @Injector.InjectView(R.id.rs_stats_space) protected ImageView spacer;
  @Injector.InjectView(R.id.relationship_date_infos) protected StatImageView eventStatView;
  @Injector.InjectView(R.id.relationship_bonus_text) protected TextView rsBonusText;
  @Injector.InjectView(R.id.relationship_anniversary) protected StatImageView anniversaryStatView;
  @Injector.InjectView(R.id.relationship_options) protected View optionsView;

  @Injector.InjectView(R.id.relationship_str_from) protected StatImageView strengthFrom;
  @Injector.InjectView(R.id.relationship_str_to) protected StatImageView strengthTo;
  @Injector.InjectView(R.id.relationship_int_from) protected StatImageView intelligenceFrom;
  @Injector.InjectView(R.id.relationship_int_to) protected StatImageView intelligenceTo;

  @Injector.InjectView(R.id.rs_home_scroll) protected ScrollView scrollView;

  /**
   * Latest profile stored while not paused; read later by the breakup handlers, the spacer click
   * and onTick, and null until the first reply.
   */
  protected CoupleProfile coupleProfile;

  /**
   * Calls onTick on the UI thread once started; cleared on pause, on expiry and before each
   * restart.
   */
  protected ObservableTickableTimer eventCountdownTimer = new ObservableTickableTimer();

  private void reloadCoupleProfile() {
    // Disable and hide the relationship controls while the profile reloads
    dateButton.setEnabled(false);
    giftButton.setEnabled(false);
    chatButton.setEnabled(false);
    breakupButton.setEnabled(false);
    partnerAvatar.setEnabled(false);
    spacer.setEnabled(false);
    chatButton.setVisibility(View.GONE);
    giftButton.setVisibility(View.GONE);
    optionsView.setVisibility(View.GONE);
    // The locked date icon stays until a profile shows a date or a partner.
    dateButton.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.rs_date_icon_locked));

    final View progress = findViewById(R.id.relationship_home_progress);
    progress.setVisibility(View.VISIBLE);
    // onComplete hides the spinner whether or not onResult applied the profile.
    core.coupleManager.getCoupleProfileFromServer(new UICallback<CoupleProfile>() {
      @Override
      public void onResult(CoupleProfile profile) {
        // A reply that lands while paused is dropped, leaving coupleProfile at its previous value.
        if (!isPaused()) {
          coupleProfile = profile;
          updateFromCouplePlayer(profile);
        }
      }

      @Override
      public void onComplete() {
        progress.setVisibility(View.GONE);
      }
    });
  }

  private void startTimer() {
    // Every reload that finds a date comes through here, so the timer is cleared before this
    // activity is added as observer and started again.
    eventCountdownTimer.clear();
    eventCountdownTimer.addObserver(this);
    eventCountdownTimer.start(true /* on ui thread */);
  }

  private void updateFromCouplePlayer(final CoupleProfile profile) {
    //The couple profile call will tell us partner names, avatar, start date, and RS stats
    final Player partnerPlayer = profile.partnerPlayer;
    if (partnerPlayer != null) {
      core.mediaStore.fetchAvatarImage(partnerPlayer.avatarType, partnerPlayer.avatarId,
          partnerPlayer.superpowerExpireDate, false, partnerAvatar);

      strengthFrom.setText(TunaUtility.formatDecimal(profile.attackBonus));
      intelligenceFrom.setText(TunaUtility.formatDecimal(profile.spyattackBonus));
      // Pattern gives the abbreviated month, two-digit day and four-digit year in the device's
      // default locale.
      SimpleDateFormat fmt = new SimpleDateFormat("MMM dd yyyy");
      // Multiplies by 1000 because Date takes milliseconds, so startDate is treated as seconds.
      String dateStr = fmt.format(new Date(profile.startDate * 1000L));
      anniversaryStatView.setText(dateStr);

      // Buttons
      dateButton.setEnabled(true);
      giftButton.setEnabled(true);
      giftButton.setVisibility(View.VISIBLE);
      chatButton.setEnabled(true);
      chatButton.setVisibility(View.VISIBLE);
      breakupButton.setEnabled(true);
      optionsView.setVisibility(View.VISIBLE);
      partnerAvatar.setEnabled(true);
      spacer.setEnabled(true);

      Player self = core.accountStore.getPlayer();
      names.setText(self.username + " \u2764\ufe0f " + partnerPlayer.username);

      chatButton.setEnabled(true);
      chatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(PrivateChatCommonActivity.chat(partnerPlayer.userId,
              partnerPlayer.username, partnerPlayer.getPlayerAvatar(), null));
        }
      });
      giftButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent giftIntent = new Intent(RelationshipHomeActivity.this, RelationshipGiftActivity.class);
          giftIntent.putExtra("to_user_id", partnerPlayer.userId);
          giftIntent.putExtra("relationship_gifts_enabled", true);
          startActivity(giftIntent);
        }
      });
      dateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(ActivityUtils.appIntent(RelationshipDateActivity.class));
        }
      });
      spacer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads the coupleProfile field at click time rather than the captured partner, so it
          // follows the newest profile.
          ViewProfileCommonActivity.startProfileActivity(
              RelationshipHomeActivity.this, coupleProfile.partnerPlayer.userId);
        }
      });
      breakupButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityUtils
          .showConfirmationDialog(RelationshipHomeActivity.this,
              ActivityUtils.tr(R.string.relationship_home_breakup_confirm,
                  coupleProfile.partnerPlayer.username), R.string.relationship_home_breakup,
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      core.coupleManager
                      .terminateRelationship(new ProgressCallback<Void>("Breaking up") {
                        @Override
                        public void onResult(Void result) {
                          ActivityUtils.showAlertDialog(RelationshipHomeActivity.this,
                              "The relationship has come to an end.");
                          // Reloading after the breakup switches the screen to the no-partner
                          // state.
                          reloadCoupleProfile();
                        }
                      });
                    }
                  });
        }
      });
    } else { // Not in a relationship
      // No partner: zero stats, unknown avatar and a spacer that opens the invite screen instead
      // of a profile.
      partnerAvatar.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.avatar_unknown));
      strengthFrom.setText("0");
      intelligenceFrom.setText("0");
      anniversaryStatView.setText("N/A");

      Player self = core.accountStore.getPlayer();
      names.setText(self.username + " \uD83D\uDC94 nobody"); // Unicode broken heart
      spacer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(ActivityUtils.appIntent(RelationshipInviteActivity.class));
        }
      });
    }

    // Requests
    if (profile.pendingRequestCount > 0) {
      inboxBadge.setVisibility(View.VISIBLE);
      inboxBadgeNumber.setText(Integer.toString(profile.pendingRequestCount));
    } else {
      inboxBadge.setVisibility(View.INVISIBLE);
    }

    // A date is running when eventName is non-null and non-empty; updateFromCouplePlayer is only
    // called right after coupleProfile is set, so coupleProfile.dateObject belongs to this same
    // profile.
    if (profile.eventName != null && !profile.eventName.equals("")) {
      eventStatView.setTitle(profile.eventName);
      startTimer();

      core.mediaStore.fetchDateImage(coupleProfile.dateObject.dateId, dateButton);
      eventStatView.setText(coupleProfile.dateObject.shortDescription);
      eventStatView.setVisibility(View.VISIBLE);
      rsBonusText.setVisibility(View.GONE);
    } else {
      eventStatView.setVisibility(View.GONE);
      rsBonusText.setVisibility(View.VISIBLE);

      // With no date, the text and date icon depend on whether there is a partner.
      if (profile.partnerPlayer != null) {
        rsBonusText.setText("You are not on a date right now");
        dateButton.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.rs_date_icon_default));
      } else {
        dateButton.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.rs_date_icon_locked));
        rsBonusText.setText("Start a relationship for sweet bonuses, dates and exclusive gifts!");
      }
    }

    // Enabled in both branches because the spacer always has a click target, either the partner's
    // profile or the invite screen.
    spacer.setEnabled(true);
    // The ask-out and requests buttons are wired whether or not there is a partner.
    askOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(ActivityUtils.appIntent(RelationshipInviteActivity.class));
      }
    });

    requestsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(ActivityUtils.appIntent(RelationshipRequestsActivity.class));
      }
    });
  }

  /**
   * Takes a View so it fits the click-handler shape; it confirms with the partner's name, ends the
   * relationship, shows the resource message, then reloads.
   */
  public void breakupRelationship(View view) {
    ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(
        R.string.relationship_home_breakup_confirm, coupleProfile.partnerPlayer.username),
        R.string.relationship_home_breakup,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            core.coupleManager.terminateRelationship(new ProgressCallback<Void>("Breaking up") {
              @Override
              public void onResult(Void result) {
                ActivityUtils.showAlertDialog(RelationshipHomeActivity.this,
                    ActivityUtils.tr(R.string.relationship_home_breakup_confirm_message));
                reloadCoupleProfile();
              }
            });
          }
        });
  }

  @Override
  public void onLogin() {
    // Sets the layout inside the chat shell before any injected view is used below.
    setContentViewWithChatShell(R.layout.relationship_home);
    setTitle(R.string.relationship_home_title);
    Player self = core.accountStore.getPlayer();
    core.mediaStore.fetchAvatarImage(self.avatarType, self.avatarId, self.superpowerExpireDate, false, ownAvatar);

    names.setText(self.username + " \uD83D\uDC94 nobody"); // Unicode broken heart
    anniversaryStatView.setText("N/A");
    // Partner stat targets are a tenth of the player's maxima with integer division, for example
    // 1234 becomes 123.
    long attack = core.accountStore.getMaxAttack() / 10;
    long spyattack = core.accountStore.getMaxSpyAttack() / 10;

    strengthTo.setText(TunaUtility.formatDecimal(attack));
    intelligenceTo.setText(TunaUtility.formatDecimal(spyattack));
    partnerAvatar.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.avatar_unknown));
    // Defaults go in first so the screen shows the single state until the profile arrives.
    reloadCoupleProfile();

    // Setup animation once the view tree is loaded
    ViewTreeObserver globalObserver = spacer.getViewTreeObserver();
    // The listener is attached only when the scroll view exists and the tree observer is still
    // alive.
    if (globalObserver.isAlive() && scrollView != null) {
      globalObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          // Remove this listener, we only need layout once
          spacer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          int[] positions = new int[2];
          int size = scrollView.getHeight();
          int avSize = ownAvatar.getHeight();

          // Make the avatars square and the spacer as tall as the scroll view
          ownAvatar.getLayoutParams().width = avSize;
          partnerAvatar.getLayoutParams().width = avSize;
          spacer.getLayoutParams().height = size;
          spacer.requestLayout();
          ownAvatar.requestLayout();
          partnerAvatar.requestLayout();

          // Set up scroll animation
          positions[0] = scrollView.getScrollY();
          positions[1] = size / 3;
          ValueAnimator animation = ValueAnimator.ofInt(positions);
          animation.setDuration(1000);
          animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              int x = (int) animation.getAnimatedValue();
              scrollView.scrollTo(0, x);
            }
          });
          animation.start();
        }
      });
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stops the ticks while paused; the timer runs again only through startTimer on a reload that
    // finds a date.
    eventCountdownTimer.clear();
  }


  /**
   * Plays the menu click effect before opening the player's own pets.
   */
  public void onPetsButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showOwnPets(this);
  }

  /**
   * Plays the menu click effect before opening the room.
   */
  public void onRoomButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showRoom(this);
  }

  @Override
  public void onTick() {
    long nowTime = core.getCurrentServerTime();
    // Time left is eventEndDate minus server time: an end of 5000 with now at 1400 shows
    // formatHHMMSS(3600).
    int timeUntil = (int) (coupleProfile.eventEndDate - nowTime);
    // Shown instead of a countdown once no time remains.
    String timeString = "DATE";

    if (timeUntil > 0) {
      timeString = Utility.formatHHMMSS(timeUntil);
    }

    TextView counter = ((TextView) findViewById(R.id.relationship_active_date_timer));
    counter.setText(timeString);
    // Only a negative remainder stops the timer and reloads; at exactly zero "DATE" shows for one
    // more tick.
    if (timeUntil < 0) {
      eventCountdownTimer.clear();
      reloadCoupleProfile();
    }

  }
}

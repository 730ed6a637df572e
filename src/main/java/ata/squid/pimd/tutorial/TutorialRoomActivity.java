/*
 * Runs the scripted "My Room" tutorial step that follows login. onLogin builds the screen and
 * plays a slide-left then slide-right animation of the room background; when that ends, the intro
 * dialogue starts and background scrolling is turned on. When the dialogue's end-of-screen
 * callback fires, a bouncing arrow points at the poster icon. Tapping the icon slides the poster
 * picker up. Tapping either poster equips it through posterEquipped, and the first equip plays a
 * farewell line and reveals the home arrow. The home action stays inert until that first equip;
 * then it stores the chosen poster and opens the home tutorial screen.
 */
package ata.squid.pimd.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class TutorialRoomActivity extends TutorialActivity {
    ImageView tutorialArrow;
    ImageView tutorialPosterArrow;
    ImageView tutorialEquipArrow;
    FrameLayout catPoster;
    FrameLayout beerPoster;
    FrameLayout shopTab;
    ImageView catPosterImage;
    ImageView beerPosterImage;
    ImageView catPosterDisplay;
    ImageView beerPosterDisplay;
    ImageView inUseCat;
    ImageView inUseBeer;
    ImageView topLineCat;
    ImageView topLineBeer;
    ImageView roomBackground;
    ImageView posterIcon;
    TutorialDialogueView dialogueView;
    /**
     * Set by the first posterEquipped call and never cleared afterwards, so the farewell dialogue
     * runs once and the home action unlocks.
     */
    public boolean firstPosterEquipped;
    // blocks scrolling while the background image is animating
    public boolean isScrollable;
    Animation slideDown;
    Animation bounceUpDown;
    RelativeLayout equipmentContainer;
    RelativeLayout content;
    HorizontalScrollView backgroundScroll;
    /**
     * One spring system drives both poster press springs created in onLogin.
     */
    private SpringSystem springSystem = SpringSystem.create();

    /**
     * Static entry point for the shop tab; the lambda at the end of onLogin passes the activity in
     * explicitly. The tab only shows a toast.
     */
    static public void onShopTabClick(final TutorialRoomActivity activity, final View view) {
        activity.showNotAvailableToast(view);
    }

    private void showNotAvailableToast(View view) {
        ActivityUtils.makePrettyToast(TutorialRoomActivity.this,"NOT AVAILABLE AT THE MOMENT",Toast.LENGTH_LONG).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        this.setContentViewWithBareActionBarShell(R.layout.activity_tutorial_room);

        if (null != this.actionBar) {
            this.actionBar.setTitle("My Room");
        }

        // Cleared on every login so the home action is locked until a poster is picked again.
        this.firstPosterEquipped = false;
        final Intent intent = new Intent(TutorialRoomActivity.this, TutorialRevampHomeActivity.class);
        intent.putExtra("home_type", "party_quest_start");
        // Reads the player name saved by earlier tutorial steps, falling back to the literal
        // "username", and forwards it to the next screen. The editor is created here so the home
        // action below can capture it.
        SharedPreferences prefs = getSharedPreferences(TutorialActivity.NEW_TUTORIAL_PREFS, Context.MODE_PRIVATE);
        String username = prefs.getString("tutorial_username", "username");
        SharedPreferences.Editor editor = prefs.edit();
        intent.putExtra("tutorial_username", username);
        this.actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
            @Override
            public void performAction(View view) {
                // Taps before any poster is equipped do nothing.
                if (firstPosterEquipped) {
                    // Whichever poster display is visible decides the stored int: the cat display
                    // gives one constant and anything else gives the other. The two click handlers
                    // keep exactly one display visible.
                    if (catPosterDisplay.getVisibility() == View.VISIBLE) {
                        editor.putInt("poster", 12306);
                    }
                    else {
                        editor.putInt("poster", 12244);
                    }
                    // commit writes synchronously, so the "poster" value is on disk before the
                    // next activity starts and reads it.
                    editor.commit();
                    startActivity(intent);
                }
            }
        });

        this.slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down_slow);

        // While this is true, the background's touch listener consumes every touch, so the scroll
        // view cannot move during the intro animation.
        this.isScrollable = true;
        this.content = (RelativeLayout) this.findViewById(R.id.tutorial_room_content);

        this.tutorialArrow = this.findImageViewById(R.id.tutorial_arrow);
        this.posterIcon = this.findImageViewById(R.id.tutorial_room_poster_icon);
        this.equipmentContainer = (RelativeLayout) this.findViewById(R.id.tutorial_room_equipment_container);
        this.catPoster = (FrameLayout) this.findViewById(R.id.tutorial_room_cat_poster);
        this.topLineCat = (ImageView) this.findViewById(R.id.dotted_line_top_cat);
        this.beerPoster = (FrameLayout) this.findViewById(R.id.tutorial_room_beer_poster);
        this.topLineBeer = (ImageView) this.findViewById(R.id.dotted_line_top_beer);
        this.inUseBeer = (ImageView) this.findViewById(R.id.tutorial_room_in_use_beer);
        this.inUseCat = (ImageView) this.findViewById(R.id.tutorial_room_in_use_cat);
        this.beerPosterImage = findViewById(R.id.tutorial_room_beer_poster_image);
        this.catPosterImage = findViewById(R.id.tutorial_room_cat_poster_image);
        this.beerPosterDisplay = findViewById(R.id.tutorial_room_beer_poster_display);
        this.catPosterDisplay = findViewById(R.id.tutorial_room_cat_poster_display);
        this.tutorialPosterArrow = this.findImageViewById(R.id.tutorial_arrow_poster_icon);
        this.tutorialEquipArrow = this.findImageViewById(R.id.tutorial_arrow_equipment);
        this.backgroundScroll = (HorizontalScrollView) findViewById(R.id.tutorial_room_background_scroll);
        this.shopTab = findViewById(R.id.room_view_shop_tab);

        this.dialogueView = (TutorialDialogueView) findViewById(R.id.tutorial_room_dialogue_view);
        this.dialogueView.setSpeechTitle("Tess");
        this.dialogueView.addSpeechContent("Hmm... a little... minimalist, isn't it. Don't worry, sweetie! I'm here to help!");
        this.dialogueView.addSpeechContent("Why don't we start by covering that crack in the wall with a poster?");
        this.dialogueView.viewListener = this.new TutorialDialogueListener();

        // Returning true marks the touch as handled and blocks the scroll view's own handling.
        // Returning false lets it scroll.
        this.backgroundScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isScrollable;
            }
        });

        this.roomBackground = (ImageView) findViewById(R.id.tutorial_room_background);
        // The background stays disabled; posterEquipped also sets it non-clickable.
        this.roomBackground.setEnabled(false);

        Animation slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_room);
        this.bounceUpDown = AnimationUtils.loadAnimation(this, R.anim.tutorial_room_arrow_bounce);

        // The two slides are chained. slideRight is only created and started once slideLeft ends,
        // and the dialogue waits for both.
        slideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation slideRight = AnimationUtils.loadAnimation(TutorialRoomActivity.this.getApplication(), R.anim.slide_right_room);
                slideRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dialogueView.start();
                        // From this point touches reach the scroll view, so the player can pan the
                        // room while reading.
                        isScrollable = false;
                    }
                });

                roomBackground.startAnimation(slideRight);
            }
        });

        this.roomBackground.startAnimation(slideLeft);

        final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up_slow);

        this.posterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only once, because the listener removes itself at the end. It moves the
                // arrow cue from the icon to the equipment picker.
                equipmentContainer.startAnimation(slideUp);
                tutorialPosterArrow.clearAnimation();
                tutorialPosterArrow.setVisibility(View.GONE);
                tutorialEquipArrow.startAnimation(bounceUpDown);
                posterIcon.setOnClickListener(null);
            }
        });

        // Tension 87 and friction 5 make a quick spring with little damping. It can overshoot past
        // its end values of 0 and 1.
        final Spring spring = this.springSystem.createSpring().setSpringConfig(new SpringConfig(87,5));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // The spring value is mapped from 0..1 onto scale 1..0.8, then clamped to at least
                // 0.9. For example, 0 gives 1.0, 0.5 gives 0.9, and 1 gives 0.8, which is raised
                // to 0.9. An overshoot below 0, such as -0.1, gives 1.02, which is not clamped.
                float finalValue = (float) SpringUtil.mapValueFromRangeToRange((float) spring.getCurrentValue(), 0, 1, 1, 0.8);
                float finalValueAdjusted = Math.max(0.9f, finalValue);
                TutorialRoomActivity.this.catPoster.setScaleX(finalValueAdjusted);
                TutorialRoomActivity.this.catPoster.setScaleY(finalValueAdjusted);
                TutorialRoomActivity.this.topLineCat.setScaleX(finalValueAdjusted);
                TutorialRoomActivity.this.topLineCat.setScaleY(finalValueAdjusted);
            }
        });

        // Pressing drives the spring toward 1 (shrink), and releasing or cancelling drives it back
        // to 0 (full size).
        this.catPoster.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        spring.setEndValue(1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        spring.setEndValue(0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        spring.setEndValue(0);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires on release.
                return false;
            }
        });

        // Marks the cat poster as in use and on the wall, and sets the beer poster back to its
        // owned look. The beer handler mirrors this, so only one display is ever visible.
        this.catPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TutorialRoomActivity.this.inUseCat.setVisibility(View.VISIBLE);
                TutorialRoomActivity.this.catPosterImage.setBackgroundResource(R.drawable.bg_items_purple_bottom_dotted);
                TutorialRoomActivity.this.inUseBeer.setVisibility(View.INVISIBLE);
                TutorialRoomActivity.this.beerPosterImage.setBackgroundResource(R.drawable.owned_furniture_item_background);
                TutorialRoomActivity.this.catPosterDisplay.setVisibility(View.VISIBLE);
                TutorialRoomActivity.this.beerPosterDisplay.setVisibility(View.INVISIBLE);
                posterEquipped();
            }
        });

        // A separate spring is needed so that pressing one poster does not scale the other.
        final Spring springBeer = this.springSystem.createSpring().setSpringConfig(new SpringConfig(87, 5));
        springBeer.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float finalValue = (float) SpringUtil.mapValueFromRangeToRange((float) spring.getCurrentValue(), 0, 1, 1, 0.8);
                float finalValueAdjusted = Math.max(0.9f, finalValue);
                TutorialRoomActivity.this.beerPoster.setScaleX(finalValueAdjusted);
                TutorialRoomActivity.this.beerPoster.setScaleY(finalValueAdjusted);
                TutorialRoomActivity.this.topLineBeer.setScaleX(finalValueAdjusted);
                TutorialRoomActivity.this.topLineBeer.setScaleY(finalValueAdjusted);
            }
        });

        this.beerPoster.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        springBeer.setEndValue(1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        springBeer.setEndValue(0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        springBeer.setEndValue(0);
                        break;
                }
                return false;
            }
        });

        this.beerPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TutorialRoomActivity.this.inUseBeer.setVisibility(View.VISIBLE);
                TutorialRoomActivity.this.beerPosterImage.setBackgroundResource(R.drawable.bg_items_purple_bottom_dotted);
                TutorialRoomActivity.this.inUseCat.setVisibility(View.INVISIBLE);
                TutorialRoomActivity.this.catPosterImage.setBackgroundResource(R.drawable.owned_furniture_item_background);
                TutorialRoomActivity.this.catPosterDisplay.setVisibility(View.INVISIBLE);
                TutorialRoomActivity.this.beerPosterDisplay.setVisibility(View.VISIBLE);
                posterEquipped();
            }
        });

        shopTab.setOnClickListener(v -> onShopTabClick(TutorialRoomActivity.this, v));
    }

    /**
     * Called on every poster tap. Each call hides the picker by sliding it down and sets the icon
     * to its default look at 80% alpha. Only the first call queues the farewell speech and starts
     * the arrow bounce.
     */
    public void posterEquipped() {
    	this.roomBackground.setClickable(false);
        this.equipmentContainer.startAnimation(slideDown);
        this.posterIcon.setImageResource(ata.squid.common.R.drawable.icon_poster_default_display);
        this.posterIcon.setAlpha((float) 0.80);
    	if (!this.firstPosterEquipped) {
    		this.firstPosterEquipped = true;
    		this.dialogueView.setSpeechTitle("Tess");
    		this.dialogueView.addSpeechContent("Wonderful! Listen darling, I've gotta run, but don't fret! This is just the beginning! See you later, love! Mwah!");
    		// The activity's listener is detached before the farewell plays, so its end-of-screen
    		// callback does not re-show the poster icon and arrow.
    		this.dialogueView.viewListener = null;
    		this.dialogueView.start();
    		this.tutorialArrow.setVisibility(View.VISIBLE);
    		this.tutorialArrow.startAnimation(this.bounceUpDown);
    	}
    }

    /**
     * Returning true means the back press counts as handled, which holds the player on this step.
     */
    @Override
	public boolean handleBackPress() {
		return true;
	}

    /**
     * Inner class so it can reach the activity's views. Only the end-of-screen callback acts,
     * revealing the poster icon and its arrow after the intro lines.
     */
    public class TutorialDialogueListener extends TutorialDialogueView.TutorialDialogueViewListener {

        @Override
        public void introAnimationFinished() {

        }

        @Override
        public void endOfScreenClickAnimation() {
        	// The icon is made clickable here, so the picker cannot be opened before the intro
        	// dialogue reaches its end.
        	TutorialRoomActivity.this.posterIcon.setClickable(true);
        	TutorialRoomActivity.this.posterIcon.setVisibility(View.VISIBLE);
        	TutorialRoomActivity.this.tutorialPosterArrow.setVisibility(View.VISIBLE);
        	TutorialRoomActivity.this.tutorialPosterArrow.startAnimation(TutorialRoomActivity.this.bounceUpDown);
        }
    }
}

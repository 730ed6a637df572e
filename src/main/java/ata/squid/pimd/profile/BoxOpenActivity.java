/*
 * Runs an animated box-opening sequence and then a grid of everything the box contained. onLogin
 * parses the rewards from intent extras into the sorted rewardRarities list and waits for the
 * first layout before startBoxDrop drops the closed box onto the open one. The end of the drop
 * calls rewardItemPop. From then on, touches on the container advance currentRewardIndex through
 * progress: a tap fades the current reward before popping the next, and a hold shakes the box and
 * pops the next on release. The container's enabled flag lets only one advance happen per pop.
 * Passing the last reward, or pressing skip, runs presentRewardGridView, which lifts the box and
 * reveals the grid that BoxOpenRewardAdapter fills.
 */
package ata.squid.pimd.profile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.BaseBundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.profile.BoxOpenCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;

public class BoxOpenActivity extends ata.squid.common.profile.BoxOpenCommonActivity {

	/**
	 * Milliseconds after the down time at which a press still held becomes a long press. It is
	 * added to MotionEvent.getDownTime(), which uses the same uptime clock that Handler.postAtTime
	 * expects.
	 */
	private static final int LONGPRESS_TIMEOUT = 100;

	@Injector.InjectView(R.id.skip_box_button)
	private Button skipBoxButton;
	@Injector.InjectView(R.id.radium_image)
	private ImageView radiumImage;
	@Injector.InjectView(R.id.box_shadow)
	protected ImageView boxShadow;
	@Injector.InjectView(R.id.item_desc)
	private TextView itemDesc;
	@Injector.InjectView(R.id.confirm_button_text)
	private TextView confirmButtonText;
	@Injector.InjectView(R.id.box_open_type_icon)
	private ImageView typeIcon;
	@Injector.InjectView(R.id.box_open_icon_sex)
	private ImageView sexIcon;
	@Injector.InjectView(R.id.pet_icons)
	private LinearLayout petIcons;

	/**
	 * The last cross-fade built by loadRarityBgImage. skipBoxButtonClicked reverses it with zero
	 * duration so the background snaps back to the layer shown before that fade.
	 */
	private TransitionDrawable bgTransition;

	// to keep track if long press is in progress
	private boolean mInLongPress = false;

	/**
	 * Set only by the skip button. Once it is set, progress, loadRarity and rewardItemPop return
	 * at once, so animation callbacks still pending cannot redraw a reward over the grid.
	 */
	private boolean isSkipped = false;

	/**
	 * Schedules and cancels longPressRunnable. It is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private final Handler gestureHandler = new Handler();

	/**
	 * First squashes the open box to 80% over 150 ms with a small right tilt, then rocks it to
	 * -5.73 degrees and back. The set is stored in openBoxShakingAnimation so that
	 * endBoxShakingAnimation can find and cancel it.
	 */
	private void animateOpenBoxShaking() {
		AnimatorSet jumpDown = new AnimatorSet();
		ObjectAnimator rotateRight1 = ObjectAnimator.ofFloat(openBoxImage,
				"rotation", 2.865f).setDuration(45);
		ObjectAnimator scaleX1 = ObjectAnimator
				.ofFloat(openBoxImage, "scaleX", .8f).setDuration(150);
		ObjectAnimator scaleY1 = ObjectAnimator
				.ofFloat(openBoxImage, "scaleY", .8f).setDuration(150);
		jumpDown
				.playTogether(rotateRight1,
						scaleX1,
						scaleY1);
		
		ObjectAnimator rotateLeft = ObjectAnimator.ofFloat(openBoxImage,
				"rotation", -5.73f).setDuration(90);
		// With infinite repeats in reverse mode the rocking never finishes by itself; only the
		// cancel in endBoxShakingAnimation stops it.
		rotateLeft.setRepeatCount(ValueAnimator.INFINITE);
		rotateLeft.setRepeatMode(ValueAnimator.REVERSE);
		
		AnimatorSet as = new AnimatorSet();
		as.playSequentially(jumpDown, rotateLeft);
		as.start();

		openBoxShakingAnimation = as;
	}

	private void doBoxShrinkGrowAnimation() {
		Animation shrinkAndEnlargeAnim = AnimationUtils.loadAnimation(this,
				R.anim.box_shrink_grow);
		// Keeping the end frame (fill after) leaves the box at the animation's final scale instead
		// of jumping back.
		shrinkAndEnlargeAnim.setFillBefore(false);
		shrinkAndEnlargeAnim.setFillAfter(true);

		openBoxImage.startAnimation(shrinkAndEnlargeAnim);
	}

	/**
	 * Cancels the shaking and then eases scale and rotation back to rest over 100 ms. All three
	 * calls go to the view's single ViewPropertyAnimator, so the listener placed on vpa fires when
	 * that settle run ends. A non-null runnable (the long-press release) runs only after the box
	 * is upright. Passing null (a cancelled gesture) just settles the box.
	 */
	private void endBoxShakingAnimation(final Runnable runnable) {
		openBoxShakingAnimation.cancel();

		openBoxImage.animate().scaleX(1).setDuration(100);
		openBoxImage.animate().scaleY(1).setDuration(100);
		ViewPropertyAnimator vpa = openBoxImage.animate().rotation(0)
				.setDuration(100);

		if (runnable != null) {
			vpa.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					runnable.run();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}

	/**
	 * Fades out every reward view. When forNextReward is true, the end of the fade calls
	 * rewardItemPop, so the next reward appears only after the old one is gone. With false, as on
	 * a long press, popping is left to the caller.
	 */
	private void fadeOutReward(boolean forNextReward) {
		Animation fadeOut = AnimationUtils.loadAnimation(this,
				R.anim.box_open_fade_out);
		if (forNextReward) {
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rewardItemPop();
				}
			});
		}
		rarityText.startAnimation(fadeOut);
		itemName.startAnimation(fadeOut);
		itemDesc.startAnimation(fadeOut);
		itemImage.startAnimation(fadeOut);
		itemCount.startAnimation(fadeOut);

		// A fresh instance, so that the shorter 100 ms duration for the radium glow does not
		// change the animation already running on the text and image views.
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.box_open_fade_out);
		fadeOut.setDuration(100);

		radiumImage.startAnimation(fadeOut);
		sparkleLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the button and its label up by the button's current height over 300 ms. For example, a
	 * 48 px button gets translationY -48. The height is read at call time, so it is 0, and nothing
	 * moves, if layout has not happened yet.
	 */
	private Animator getAnimationForSlidingInConfirmButton() {
		int buttonHeight = confirmButton.getHeight();

		float translationY = -buttonHeight;
    
		Animator confirmButtonAnimator = ObjectAnimator.ofFloat(confirmButton,
				"translationY", translationY);
		Animator confirmButtonTextAnimator = ObjectAnimator.ofFloat(
				confirmButtonText, "translationY", translationY);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(confirmButtonAnimator,
				confirmButtonTextAnimator);
		animatorSet.setDuration(300);
		return animatorSet;
	}

	/**
	 * Builds a two-layer cross-fade from the current background (bg_common is installed first when
	 * there is none) to the rarity's image. Because the current background may itself be the
	 * previous TransitionDrawable, each transition wraps the last one. Without a transition, the
	 * rarity image replaces the background directly.
	 */
	private void loadRarityBgImage(final CollectionPack.Rarity rarity, boolean withTransition) {
		Drawable[] ret = new Drawable[2];
		if (boxOpenContainer.getBackground() == null) {
			Drawable drawable = getResources()
					.getDrawable(R.drawable.bg_common);
			boxOpenContainer.setBackgroundDrawable(drawable);
			ret[0] = drawable;
		} else {
			ret[0] = boxOpenContainer.getBackground();
		}
		switch (rarity) {
		case ULTRA:
			ret[1] = getResources().getDrawable(R.drawable.bg_ultrarare);
			break;
		case SUPER:
			ret[1] = getResources().getDrawable(R.drawable.bg_superrare);
			break;
		case RARE:
			ret[1] = getResources().getDrawable(R.drawable.bg_rare);
			break;
		case COMMON:
			ret[1] = getResources().getDrawable(R.drawable.bg_common);
			break;
		}
		if (withTransition) {
			bgTransition = new TransitionDrawable(ret);
			boxOpenContainer.setBackgroundDrawable(bgTransition);
			bgTransition.startTransition(300);
		} else {
			boxOpenContainer.setBackgroundDrawable(ret[1]);
		}
	}

	/**
	 * Hides the box images' closed state and runs two steps in sequence. First, every reward view
	 * and pet icon fades to 0 over 300 ms while the box rises over 600 ms. Second, the "you got"
	 * text fades in and moves down 20 dp. Separately, the confirm button slides in after 2000 ms
	 * and the background cross-fades to the common image.
	 */
	private void presentRewardGridView() {
		closedBoxImage.setVisibility(View.GONE);
		openBoxImage.setVisibility(View.VISIBLE);
		rewardCountStar.setVisibility(View.VISIBLE);
		rewardCount.setVisibility(View.VISIBLE);

		// Do slide animation
		AnimatorSet slideAnimation = new AnimatorSet();
		AnimatorSet fadeOutAnimation = new AnimatorSet();
		List<Animator> animations = new ArrayList<Animator>(
				Arrays.asList(ObjectAnimator.ofFloat(radiumImage, "alpha", 0),
						ObjectAnimator.ofFloat(itemImage, "alpha", 0),
						ObjectAnimator.ofFloat(itemName, "alpha", 0),
						ObjectAnimator.ofFloat(itemDesc, "alpha", 0),
				    		ObjectAnimator.ofFloat(rarityText, "alpha", 0),
				    		ObjectAnimator.ofFloat(sparkleLayout, "alpha", 0),
				    		ObjectAnimator.ofFloat(itemCount, "alpha", 0),
				    		ObjectAnimator.ofFloat(rewardCount, "alpha", 0),
				    		ObjectAnimator.ofFloat(rewardCountStar, "alpha", 0)
				    ));
		// Pet icons are children added at run time, so they are collected one by one rather than
		// listed with the fixed views.
		for (int i = 0; i < petIcons.getChildCount(); i++) {
			animations.add(ObjectAnimator.ofFloat(petIcons.getChildAt(i), "alpha", 0));
		}
		
		fadeOutAnimation.playTogether(animations);
		fadeOutAnimation.setDuration(300);

		int[] yxCoordinatesOfOpenBox = new int[2];
		// getLocationInWindow fills index 0 with x and index 1 with y.
		openBoxImage.getLocationInWindow(yxCoordinatesOfOpenBox);

		Resources r = getResources();
		float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				r.getDisplayMetrics());
		// Targets a translation that puts the box top 20 dp below the window top. For example, at
		// density 2 (40 px) with the box top at y=600, translationY becomes 40-600 = -560.
		Animator openBoxAnimation = ObjectAnimator.ofFloat(openBoxImage,
				"translationY", topMargin - yxCoordinatesOfOpenBox[1]);
		openBoxAnimation.setDuration(600);

		// The grid and its cover become visible before the animation starts. The cover's touch
		// listener consumes every event, so the grid cannot be touched until the cover is removed.
		rewardGridView.setVisibility(View.VISIBLE);
		rewardGridCover.setVisibility(View.VISIBLE);

		Animator confirmButtonAnimator = getAnimationForSlidingInConfirmButton();
		// The delay lets the roughly 900 ms slide-and-fade sequence finish well before the button
		// arrives.
		confirmButtonAnimator.setStartDelay(2000);

		slideAnimation.playTogether(fadeOutAnimation, openBoxAnimation);

		topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				r.getDisplayMetrics());

		Animator fadeInAndSlideUpAnimation = new AnimatorSet();
		((AnimatorSet) fadeInAndSlideUpAnimation).playTogether(
				ObjectAnimator.ofFloat(youGotTextView, "alpha", 1),
				ObjectAnimator.ofFloat(youGotTextView, "translationY",
						topMargin));
		fadeInAndSlideUpAnimation.setDuration(300);

		Animator as = new AnimatorSet();
		((AnimatorSet) as).playSequentially(slideAnimation,
				fadeInAndSlideUpAnimation);
		as.start();
		// The listener is added after start(), which is enough because only the end callback does
		// work.
		as.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Starts the bump animation and notifies its observers. The adapter was given this
				// same observable in setBoxOpenRewardAdapter, and its view holders play their
				// bounce in update.
				rewardBumpingAnimation.start();
				rewardBumpingAnimation.notifyObservers();

				// The 1400 ms wait gives the staggered bumps time to play before clipping is
				// turned on and the grid becomes touchable.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						boxOpenContainer.setClipChildren(true);

						rewardGridCover.setVisibility(View.GONE); // stop blocking touches on the grid
					}
				}, 1400);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		confirmButtonAnimator.start();

		loadRarityBgImage(CollectionPack.Rarity.COMMON, true);
	}

	/**
	 * Advances to the next reward. For example, with 3 rewards and the index at 2, the increment
	 * gives 3 ≥ 3, so the grid is shown and the container stays disabled. Otherwise a tap fades
	 * the current reward out (which chains rewardItemPop) and bounces the box. A long press pops
	 * directly, because longPressRunnable already faded the reward.
	 */
	private void progress(boolean longPress) {

		if (isSkipped) {
			return;
		}
		currentRewardIndex++;
		if (currentRewardIndex >= rewardRarities.size()) {
			skipBoxButton.setVisibility(View.GONE);

			boxOpenContainer.setEnabled(false);
			presentRewardGridView();
		} else {
			if (!longPress) {
				fadeOutReward(true);
				doBoxShrinkGrowAnimation();
			} else {
				rewardItemPop();
			}
		}
	}

	/**
	 * Drops the closed box onto the open box's spot. The offset between their window positions is
	 * added as a translation; for example, closed at (100,200) and open at (100,500) gives
	 * (0,300). This needs laid-out views, which is why onLogin calls it from a pre-draw listener.
	 * The shadow grows with the same 300 ms offset and 300 ms duration so the two stay in step.
	 */
	private void startBoxDrop() {
		AnimationSet closedBoxDropAnim = (AnimationSet) AnimationUtils
				.loadAnimation(this, R.anim.closed_box_drop);
		int[] yxCoordinatesOfClosedBox = new int[2];
		int[] yxCoordinatesOfOpenBox = new int[2];
		closedBoxImage.getLocationInWindow(yxCoordinatesOfClosedBox);
		openBoxImage.getLocationInWindow(yxCoordinatesOfOpenBox);
		float translateX = (float) yxCoordinatesOfOpenBox[0]
				- yxCoordinatesOfClosedBox[0];
		float translateY = (float) yxCoordinatesOfOpenBox[1]
				- yxCoordinatesOfClosedBox[1];
		Animation translateAnimation = new TranslateAnimation(0, translateX, 0,
				translateY);

		closedBoxDropAnim.addAnimation(translateAnimation);

		// Offset and duration set on the AnimationSet govern all of its children, including the
		// translation added above.
		closedBoxDropAnim.setStartOffset(300);
		closedBoxDropAnim.setDuration(300);
		closedBoxDropAnim.setInterpolator(new AccelerateInterpolator(1.5f));
		closedBoxDropAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The closed image is swapped for the open one at the drop point, and then the
				// first reward pops out of it.
				closedBoxImage.setVisibility(View.GONE);
				openBoxImage.setVisibility(View.VISIBLE);
				rewardCountStar.setVisibility(View.VISIBLE);
				rewardCount.setVisibility(View.VISIBLE);

				rewardItemPop();
			}
		});
		closedBoxImage.startAnimation(closedBoxDropAnim);

		Animation shadowAnim = AnimationUtils.loadAnimation(this,
				R.anim.box_shadow_enlarging);
		shadowAnim.setStartOffset(300);
		shadowAnim.setDuration(300);
		boxShadow.startAnimation(shadowAnim);
	}

	/**
	 * Sets the rarity label text and the background for the given rarity. It does nothing after
	 * skip.
	 */
	@Override
	public void loadRarity(CollectionPack.Rarity rarity, boolean withTransition) {
		if (isSkipped) {
			return;
		}
		switch (rarity) {
			case ULTRA:
				rarityText.setText(R.string.box_rarity_ultra);
				break;
			case SUPER:
				rarityText.setText(R.string.box_rarity_super);
				break;
			case RARE:
				rarityText.setText(R.string.box_rarity_rare);
				break;
			case COMMON:
				rarityText.setText(R.string.box_rarity_common);
				break;
		}

		loadRarityBgImage(rarity, withTransition);
	}

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentView(R.layout.activity_box_open);
		// Kept disabled so touches are ignored until the first reward's pop animation re-enables
		// the container.
		boxOpenContainer.setEnabled(false);

		BaseBundle extras = getIntent().getExtras();
		int boxId = extras.getInt("box_id");

		core.mediaStore.fetchBoxItemOpenImage(boxId, openBoxImage,
				ata.squid.common.R.drawable.box_open_default);

		// A non-null list means the rewards already exist from earlier state, so restore() is used
		// instead of parsing and replaying the drop.
		if (rewardRarities != null) {
			restore();
		} else {
			core.mediaStore.fetchBoxItemClosedImage(boxId, closedBoxImage,
					ata.squid.common.R.drawable.box_close_default);

			JSONArray resultJson;
			try {
				// Each element of reward_items is an inner JSON array handed to RewardRarity.
				// Companion and skin rewards are optional and are appended to the same list before
				// it is sorted by RewardRarity's natural order.
				resultJson = new JSONArray(extras.getString("reward_items"));
				rewardRarities = new ArrayList<BoxOpenCommonActivity.RewardRarity>();
				for (int i = 0; i < resultJson.length(); i++) {
					rewardRarities.add(new RewardRarity(resultJson
							.getJSONArray(i)));
				}

				if (extras.containsKey("reward_companions")) {
					resultJson = new JSONArray(
							extras.getString("reward_companions"));
					for (int i = 0; i < resultJson.length(); i++) {
						rewardRarities.add(new RewardRarity(
								resultJson.getJSONArray(i)));
					}
				}

				if (extras.containsKey("reward_companion_skins")) {
					resultJson = new JSONArray(
							extras.getString("reward_companion_skins"));
					for (int i = 0; i < resultJson.length(); i++) {
						rewardRarities.add(new RewardRarity(
								resultJson.getJSONArray(i)));
					}
				}

				Collections.sort(rewardRarities);

				currentRewardIndex = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sparkleLayout.setSparkling(true);

			// The first reward's rarity is applied without a transition, so the background is
			// already right when the box drops.
			loadRarity(rewardRarities.get(currentRewardIndex).rarity, false);
			// Runs startBoxDrop once, on the first pre-draw, when view positions are known.
			// Removing the listener prevents a rerun on later frames, and returning false skips
			// that one frame's draw.
			boxOpenContainer.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							boxOpenContainer.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							startBoxDrop();
							return false;
						}
					});

			setupRewardGrid();
		}
	}

	// gesture stuff

	private final Runnable longPressRunnable = new Runnable() {
		// Marks the gesture as a long press, fades the current reward without chaining a pop, and
		// starts shaking. The next reward pops on ACTION_UP, through endBoxShakingAnimation and
		// then progress(true).
		public void run() {
			mInLongPress = true;
			fadeOutReward(false);
			animateOpenBoxShaking();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches count only while the container is enabled, which happens between the end of one
		// pop and the next release.
		if (boxOpenContainer.isEnabled()) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A long press is scheduled only when another reward follows the current one.
					// For example, with 5 rewards at index 4, 4 < 4 fails, so a hold on the last
					// reward acts as a tap and leads to the grid.
					final long start = event.getDownTime() + LONGPRESS_TIMEOUT;
					// Removing first ensures at most one pending long press per gesture.
					gestureHandler.removeCallbacks(longPressRunnable);
					if (currentRewardIndex < rewardRarities.size() - 1) {
						gestureHandler.postAtTime(longPressRunnable, start);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Disabling here blocks a second release from advancing again before the next
					// pop finishes.
					boxOpenContainer.setEnabled(false);
					if (mInLongPress) {
						mInLongPress = false;
						endBoxShakingAnimation(new Runnable() {
							@Override
							public void run() {
								progress(true);
							}
						});
					} else {
						gestureHandler.removeCallbacks(longPressRunnable);
						progress(false);
					}
					break;

				// A cancelled gesture stops any pending long press and settles a shaking box
				// without advancing. The container stays enabled.
				case MotionEvent.ACTION_CANCEL:
					gestureHandler.removeCallbacks(longPressRunnable);
					if (mInLongPress) {
						mInLongPress = false;
						endBoxShakingAnimation(null);
					}
					break;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Applies the end state of presentRewardGridView without animating: the box 20 dp from the
	 * top, grid shown, confirm button raised by its height, "you got" text shown and shifted 20
	 * dp, common background and clipping on.
	 */
	@Override
	public void restoreRewardGridView() {
		skipBoxButton.setVisibility(View.GONE);
		closedBoxImage.setVisibility(View.GONE);
		openBoxImage.setVisibility(View.VISIBLE);
		int[] yxCoordinatesOfOpenBox = new int[2];
		openBoxImage.getLocationInWindow(yxCoordinatesOfOpenBox);
		Resources r = getResources();
		float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				r.getDisplayMetrics());
		openBoxImage.setTranslationY(topMargin - yxCoordinatesOfOpenBox[1]);
		rewardGridView.setVisibility(View.VISIBLE);
		rewardGridView.setAlpha(1);
		float translationY = -confirmButton.getHeight();
		confirmButton.setTranslationY(translationY);
		confirmButtonText.setTranslationY(translationY);
		topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		youGotTextView.setAlpha(1);
		youGotTextView.setTranslationY(topMargin);
		boxOpenContainer.setBackgroundResource(R.drawable.bg_common);
		boxOpenContainer.setClipChildren(true);
	}

	/**
	 * Shows the reward at currentRewardIndex, then animates it out of the box. The image flies
	 * from 50 px above the box center to its resting spot while the texts zoom, flip and fade in.
	 * The end of the pop shows the sparkles and re-enables the container, which allows the next
	 * touch to advance.
	 */
	@Override
	public void rewardItemPop() {
		if (isSkipped) {
			return;
		}
		final RewardRarity rewardRarity = rewardRarities.get(currentRewardIndex);
		if (rewardRarity.rewardType == CollectionPack.RewardType.ITEM) {
			final Item item = core.techTree.getItem(rewardRarity.itemId);

			// An invalid item returns here after the prompt, leaving the container disabled.
			if (ActivityUtils.promptRestartIfItemInvalid(this, item)) {
				return;
			}

			// The same ImageView is reused for every reward, so the scale is set on every branch.
			// Avatar and equipment images are enlarged 1.6 times.
			if (item.getType() == Item.Type.AVATAR || item.getType() == Item.Type.EQUIPMENT) {
				itemImage.setScaleX(1.6f);
				itemImage.setScaleY(1.6f);
			} else {
				itemImage.setScaleX(1);
				itemImage.setScaleY(1);
			}
			if (item.getType() == Item.Type.AVATAR) {
				core.mediaStore.fetchItemImageWithoutPreloadingThumbnail(item.id, itemImage,
						R.drawable.box_key_item_placeholder);
			} else {
				core.mediaStore.fetchItemImage(item.id, false, itemImage,
						R.drawable.box_key_item_placeholder);
			}

			itemName.setText(getString(R.string.box_open_item_name, item.name));
			itemDesc.setText(item.getDescription());
		} else if (rewardRarity.rewardType == CollectionPack.RewardType.PET) {
			final Companion pet = core.techTree.getCompanion(rewardRarity.itemId);
			final UserCompanion userPet = core.accountStore.getInventory().getPet(rewardRarity.itemId);

			itemImage.setScaleX(1);
			itemImage.setScaleY(1);
			core.mediaStore.fetchPetSkinImage(pet.default_skin_id, false, itemImage);

			itemName.setText(getString(R.string.box_open_item_name, pet.name));
			itemDesc.setText(pet.description);
			// The stored sex is compared with the enum ordinal plus one. Any other value shows the
			// male icon.
			if (userPet.sex == UserCompanion.Sex.FEMALE.ordinal() + 1) {
				sexIcon.setImageResource(ata.squid.common.R.drawable.typeicon_female);
			} else {
				sexIcon.setImageResource(ata.squid.common.R.drawable.typeicon_male);
			}
		} else if (rewardRarity.rewardType == CollectionPack.RewardType.PET_SKIN) {
			CompanionSkin pet_skin = core.techTree.getCompanionSkin(rewardRarity.itemId);

			itemImage.setScaleX(1);
			itemImage.setScaleY(1);
			core.mediaStore.fetchPetSkinImage(rewardRarity.itemId, false, itemImage);
			
			itemName.setText(pet_skin.name);
			itemDesc.setText(pet_skin.description);
			
			typeIcon.setImageResource(ata.squid.common.R.drawable.typeicon_pet_skin);
		}

		String formmattedDecimalCount = TunaUtility.formatDecimal(rewardRarity.count);
		itemCount.setText(getString(R.string.box_open_item_count,
				formmattedDecimalCount));
		// Counts the rewards still to come. For example, with 5 rewards at index 1 it shows "3".
		rewardCount.setText(Integer.toString(rewardRarities.size()
				- currentRewardIndex - 1));

		loadRarity(rewardRarity.rarity, true);

		AnimationSet rewardPopAnim = (AnimationSet) AnimationUtils
				.loadAnimation(this, R.anim.box_reward_pop);
		int[] yxCoordinatesOfOpenBox = new int[2];
		int[] yxCoordinatesOfItemImage = new int[2];
		openBoxImage.getLocationInWindow(yxCoordinatesOfOpenBox);
		itemImage.getLocationInWindow(yxCoordinatesOfItemImage);
		float[] xyCoordinatesOfOpenBoxCenter = {
				yxCoordinatesOfOpenBox[0] + openBoxImage.getWidth() / 2,
				yxCoordinatesOfOpenBox[1] + openBoxImage.getHeight() / 2 };
		// The item center uses the scaled size, since the 1.6 scale set above changes how large
		// the image is on screen.
		float[] xyCoordinatesOfItemImageCenter = {
				yxCoordinatesOfItemImage[0]
						+ (itemImage.getWidth() * itemImage.getScaleX()) / 2,
				yxCoordinatesOfItemImage[1]
						+ (itemImage.getHeight() * itemImage.getScaleY()) / 2 };
		float translateX = xyCoordinatesOfOpenBoxCenter[0]
				- xyCoordinatesOfItemImageCenter[0];
		// Example: box center y=900 and item center y=400 give translateY = 900-50-400 = 450, so
		// the image starts 50 px above the box center and moves back to offset 0.
		float translateY = xyCoordinatesOfOpenBoxCenter[1] - 50
				- xyCoordinatesOfItemImageCenter[1];
		Animation moveAnim = new TranslateAnimation(translateX, 0,
				translateY, 0);
		moveAnim.setDuration(150);
		rewardPopAnim.addAnimation(moveAnim);
		rewardPopAnim.setFillAfter(true);
		rewardPopAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sparkleLayout.setVisibility(View.VISIBLE);
				boxOpenContainer.setEnabled(true);
			}
		});

		itemImage.startAnimation(rewardPopAnim);

		// One Animation instance drives the name and the type icons so they zoom together.
		Animation itemNameAnim = AnimationUtils.loadAnimation(this,
				R.anim.box_open_zoom_in);
		itemNameAnim.setFillAfter(true);
		itemName.startAnimation(itemNameAnim);

		CollectionPack.RewardType type = rewardRarity.rewardType;
		if (type == CollectionPack.RewardType.PET) {
			typeIcon.startAnimation(itemNameAnim);
			sexIcon.startAnimation(itemNameAnim);
		} else if (type == CollectionPack.RewardType.PET_SKIN) {
			typeIcon.startAnimation(itemNameAnim);
		}

		Animation flipAnimation = AnimationUtils.loadAnimation(this,
				R.anim.box_open_flip_in);
		flipAnimation.setFillAfter(true);
		rarityText.startAnimation(flipAnimation);

		Animation itemDescAnim = AnimationUtils.loadAnimation(this,
				R.anim.box_open_fade_in);

		itemDesc.startAnimation(itemDescAnim);
		itemCount.startAnimation(itemDescAnim);

		Animation radiumAnim = AnimationUtils.loadAnimation(this,
				R.anim.box_open_fade_in_rotate);
		radiumAnim.setFillBefore(true);
		radiumAnim.setFillAfter(true);
		radiumImage.startAnimation(radiumAnim);
	}

	/**
	 * Passes the bump observable to the adapter so its view holders can react to it. The cast
	 * requires the grid to use a GridLayoutManager, whose span lookup comes from the adapter. The
	 * cover's listener returns true for every event, which swallows touches while the cover is
	 * visible.
	 */
	@Override
	public void setBoxOpenRewardAdapter(final ArrayList<RewardRarity> rewardRarities) {
		BoxOpenRewardAdapter boxOpenRewardItemAdapter = new BoxOpenRewardAdapter(rewardRarities,
				rewardBumpingAnimation);

		rewardGridView.setAdapter(boxOpenRewardItemAdapter);
		((GridLayoutManager) rewardGridView.getLayoutManager())
				.setSpanSizeLookup(boxOpenRewardItemAdapter.getSpanSizeLookup());

		rewardGridCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Fills the reward grid: single holders show the reward at their position, and a row holder
	 * shows the final partial row.
	 */
	public class BoxOpenRewardAdapter extends BoxOpenCommonActivity.BoxOpenRewardAdapter {

		public BoxOpenRewardAdapter(List<RewardRarity> rewardRarities, Observable rewardObservable) {
			super(rewardRarities, rewardObservable);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof BoxOpenCommonActivity.BoxOpenRewardViewHolder) {
				populateItemViewHolder((BoxOpenRewardViewHolder) holder, position);
			} else {
				// A row holder ignores position and starts at the last multiple of the row size.
				// For 10 rewards it starts at 10 - 10 % 4 = 8, shows rewards 8 and 9, and hides
				// slots 10 and 11. For 8 rewards every slot is hidden.
				BoxOpenRewardRowViewHolder rowHolder = (BoxOpenRewardRowViewHolder) holder;
				int totalRewardItemCount = rewardRarities.size();
				int currentOffset = totalRewardItemCount
						- totalRewardItemCount % BoxOpenRewardRowViewHolder.REWARD_COUNT_IN_ROW;
				for (BoxOpenRewardViewHolder viewHolder : rowHolder.viewHolders) {
					if (currentOffset >= totalRewardItemCount) {
						viewHolder.itemView.setVisibility(View.GONE);
					} else {
						viewHolder.itemView.setVisibility(View.VISIBLE);
						populateItemViewHolder(viewHolder, currentOffset);
					}
					currentOffset++;
				}
			}
		}

		/**
		 * Picks the image view for the reward type and loads the thumbnail. Avatar items go into
		 * the circular view, and the square view is made invisible, so it keeps its space. Pets
		 * use their default skin, and skins show the brush image. Holders are recycled, so every
		 * branch sets the visibility of each view it uses.
		 */
		@Override
		public void loadItemImage(BoxOpenCommonActivity.BoxOpenRewardViewHolder holder,
				RewardRarity rarity) {
			MediaStore mediaStore = core.mediaStore;
			if (rarity.rewardType == CollectionPack.RewardType.ITEM) {
				Item item = core.techTree.getItem(rarity.itemId);
				if (ActivityUtils.promptRestartIfItemInvalid(BoxOpenActivity.this, item)) {
					return;
				}

				BoxOpenActivity.BoxOpenRewardViewHolder here = (BoxOpenActivity.BoxOpenRewardViewHolder) holder;
				here.brushImage.setVisibility(View.GONE);
				if (item.getType() == Item.Type.AVATAR) {
					mediaStore.fetchItemImage(item.id, true, here.circularImageView,
							ata.squid.common.R.drawable.avatar_unknown_thumbnail);
					holder.itemImageView.setVisibility(View.INVISIBLE);
					here.circularImageView.setVisibility(View.VISIBLE);
				} else {
					mediaStore.fetchItemImage(item.id, true, holder.itemImageView,
							R.drawable.box_key_item_placeholder);
					holder.itemImageView.setVisibility(View.VISIBLE);
					here.circularImageView.setVisibility(View.GONE);
				}
			} else if (rarity.rewardType == CollectionPack.RewardType.PET) {
				((BoxOpenRewardViewHolder) holder).brushImage.setVisibility(View.GONE);
				Companion pet = core.techTree.getCompanion(rarity.itemId);
				
				mediaStore.fetchPetSkinImage(pet.default_skin_id, true, holder.itemImageView);
				holder.itemImageView.setVisibility(View.VISIBLE);
				((BoxOpenRewardViewHolder) holder).circularImageView.setVisibility(View.GONE);
			} else if (rarity.rewardType == CollectionPack.RewardType.PET_SKIN) {
				((BoxOpenRewardViewHolder) holder).brushImage.setVisibility(View.VISIBLE);
				mediaStore.fetchPetSkinImage(rarity.itemId, true, holder.itemImageView);
				holder.itemImageView.setVisibility(View.VISIBLE);
				((BoxOpenRewardViewHolder) holder).circularImageView.setVisibility(View.GONE);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			RecyclerView.ViewHolder viewHolder;
			// A view type equal to the single-item layout id creates a single holder; any other
			// type creates a four-slot row holder.
			if (viewType == R.layout.box_open_reward_item) {// Single View Holder
				itemView = getLayoutInflater().inflate(R.layout.box_open_reward_item, parent, false);
				viewHolder = new BoxOpenActivity.BoxOpenRewardViewHolder(itemView);
			} else {// Row View Holder
				itemView = getLayoutInflater().inflate(R.layout.box_open_reward_row, parent, false);
				viewHolder = new BoxOpenActivity.BoxOpenRewardRowViewHolder(itemView);
			}

			return viewHolder;
		}

		/**
		 * Maps a rarity to its label and 9-patch background. Any rarity not matched falls back to
		 * the common pair.
		 */
		private Pair<CharSequence, Drawable> getRarityTextAndImage(CollectionPack.Rarity rarity) {

			Resources resources = getResources();
			switch (rarity) {
			case ULTRA:
				return Pair.create((CharSequence) resources
						.getString(R.string.box_rarity_ultra), resources
						.getDrawable(ata.squid.common.R.drawable.bg_ultrarare_9patch));
			case SUPER:
				return Pair.create((CharSequence) resources
						.getString(R.string.box_rarity_super), resources
						.getDrawable(ata.squid.common.R.drawable.bg_superrare_9patch));
			case RARE:
				return Pair.create((CharSequence) resources
						.getString(R.string.box_rarity_rare), resources
						.getDrawable(ata.squid.common.R.drawable.bg_rare_9patch));
			case COMMON:
				return Pair.create((CharSequence) resources
						.getString(R.string.box_rarity_common), resources
						.getDrawable(ata.squid.common.R.drawable.bg_common_9patch));
			}
			return Pair.create((CharSequence) resources
					.getString(R.string.box_rarity_common), resources
					.getDrawable(ata.squid.common.R.drawable.bg_common_9patch));
		}

		@Override
		public void setRarityInfo(RewardRarity rarity,
				BoxOpenCommonActivity.BoxOpenRewardViewHolder viewHolder) {
			Pair<CharSequence, Drawable> rarityInfo = getRarityTextAndImage(rarity.rarity);
			((BoxOpenActivity.BoxOpenRewardViewHolder) viewHolder).rarityTextView
					.setText(rarityInfo.first);
			viewHolder.rarityImage.setImageDrawable(rarityInfo.second);
		}
	}

	/**
	 * Wraps the four reward slots of one row layout. REWARD_COUNT_IN_ROW must equal the number of
	 * slots added in the constructor, because onBindViewHolder computes the row's start with the
	 * constant and then walks viewHolders.
	 */
	public static class BoxOpenRewardRowViewHolder extends RecyclerView.ViewHolder {

		private final List<BoxOpenActivity.BoxOpenRewardViewHolder> viewHolders = new ArrayList<BoxOpenActivity.BoxOpenRewardViewHolder>();

		public static final int REWARD_COUNT_IN_ROW = 4;

		public BoxOpenRewardRowViewHolder(View itemView) {
			super(itemView);
			viewHolders.add(new BoxOpenActivity.BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_1)));
			viewHolders.add(new BoxOpenActivity.BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_2)));
			viewHolders.add(new BoxOpenActivity.BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_3)));
			viewHolders.add(new BoxOpenActivity.BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_4)));
		}

	}

	public static class BoxOpenRewardViewHolder extends BoxOpenCommonActivity.BoxOpenRewardViewHolder {
		private final TextView rarityTextView;
		private final ImageView circularImageView;
		private final ImageView brushImage;

		private BoxOpenRewardViewHolder(View itemView) {
			super(itemView);

			circularImageView = (ImageView) itemView.findViewById(R.id.circular_image);
			rarityTextView = (TextView) itemView.findViewById(R.id.rarity_text);
			brushImage = (ImageView) itemView.findViewById(R.id.brush_image);
		}

		/**
		 * Bounces the cell when the bump observable notifies. It fades in while rising 30 dp over
		 * 300 ms, then drops 30 dp starting at 300 ms, so the two translations cancel and the cell
		 * ends where it began. At density 2 that is 60 px up and back. The whole set waits
		 * startDelay, which staggers the cells.
		 */
		@Override
		public void update(Observable observable, Object data) {
			Resources resources = itemView.getResources();
			float startPositionInDP = 30f;

			Animation fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(300);

			Animation translationUpAnimation = new TranslateAnimation(0, 0,
					0, -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startPositionInDP,
							resources.getDisplayMetrics()));
			translationUpAnimation.setDuration(300);

			Animation upAndDownAnimations = new TranslateAnimation(0, 0, 0,
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startPositionInDP,
							resources.getDisplayMetrics()));
			upAndDownAnimations.setDuration(300);
			upAndDownAnimations.setStartOffset(300);

			final AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(fadeInAnimation);
			animationSet.addAnimation(translationUpAnimation);
			animationSet.addAnimation(upAndDownAnimations);
			animationSet.setStartOffset(startDelay);
			animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

			// Full view alpha is set so the cell stays visible after the animation; the fade
			// itself comes from the AlphaAnimation.
			itemView.setAlpha(1f);
			itemView.startAnimation(animationSet);
		}
	}

	/**
	 * Ends the sequence at once. isSkipped is set first so pending fade or drop callbacks do
	 * nothing. The background snaps back before the grid is presented, and moving the index to the
	 * list size makes the index checks in onTouchEvent see no rewards left.
	 */
	public void skipBoxButtonClicked(View v) {
		isSkipped = true;
		if (bgTransition != null) {
			bgTransition.reverseTransition(0);
		}
		boxOpenContainer.setEnabled(false);
		skipBoxButton.setVisibility(View.GONE);
		presentRewardGridView();
		currentRewardIndex = rewardRarities.size(); // we're done
	}

}

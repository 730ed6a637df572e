/*
 * Shows one owned pet on a three-tab screen, with a header strip of tab buttons kept in step with
 * a ViewPager whose pages are the pet's info, feeding and style fragments. onLogin looks up the
 * pet from the launching intent, builds the tabs, adapter and page listener, then loads the
 * background and skin images and decides from the pet-care mini-tutorial state whether to start
 * the bouncing arrow. Tapping a tab and swiping a page both reach onPageSelected, which moves the
 * header and the tab selection. The public playMollySpeech methods drive later pet-care tutorial
 * steps through the shared dialogue, arrow and drag-right views held in fields.
 */
package ata.squid.pimd.pet;

import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.NavigationTabButton;
import ata.common.PagedHorizontalScrollView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.PetCareQuestline;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialDialogueView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

public class PetActivity extends BaseActivity implements ActivityNavigator {
    private PagedHorizontalScrollView navHeader;
    private LinearLayout headerChildren;
    private ViewPager viewPager;
    /**
     * Set only by PetPagerAdapter.getItem when the pager builds those pages, so they stay null
     * until then; playMollySpeechAfterFeed checks petStyleFragment for null before using it.
     */
    public PetInfoFragment petInfoFragment;
    public PetStyleFragment petStyleFragment;
    /**
     * Tab labels in page order; their count sets the pager's page count, the header page count and
     * each tab's width.
     */
    private List<String> tabs;
    ImageView tutArrow;
    public TutorialDialogueView tutorialDialogueView;
    private LottieAnimationView tutorialDragRight;

    private UserCompanion userCompanion;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.pet_screen);
        // The same id selects both the tech-tree Companion, used here for its background asset,
        // and the user's own UserCompanion, which the adapter and image methods read later.
        int userCompanionId = getIntent().getIntExtra("companionId", -1);
        final Companion companion = core.techTree.getCompanion(userCompanionId);
        userCompanion = core.accountStore.getInventory().getPet(userCompanionId);
        setTitle(userCompanion.getDisplayName(true));
        viewPager = (ViewPager) findViewById(R.id.pet_fragment_view_pager);
        navHeader = (PagedHorizontalScrollView) findViewById(R.id.pet_nav_header);
        headerChildren = (LinearLayout) findViewById(R.id.pet_header_children);
        tutArrow = findViewById(R.id.tutorial_arrow);
        tutorialDialogueView = findViewById(R.id.tutorial_dialogue_view);
        tutorialDragRight = findViewById(R.id.drag_right_view);
        tabs = new ArrayList<>();
        tabs.add("INFO");
        tabs.add("LEVEL UP");
        tabs.add("STYLE");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each tab gets an equal share of the screen width: 1080 pixels over 3 tabs gives 360
        // pixels per tab.
        final int pageWidth = displayMetrics.widthPixels / tabs.size();
        final NavigationButtonManager navigationButtonManager = new NavigationButtonManager();
        PetPagerAdapter petPageAdapter = new PetPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(petPageAdapter);
        // One extra padding page on each side of the tabs
        navHeader.setNumPages(tabs.size() + 2);
        navHeader.setPageWidth(pageWidth);
        // One tab width of padding on each side matches the two extra header pages, so with 3 tabs
        // at 360 pixels the header content is 5 × 360 = 1800 pixels wide.
        headerChildren.setPadding(pageWidth, 0, pageWidth, 0);
        for (int i = 0; i < tabs.size(); i++) {
            String tab = tabs.get(i);
            final NavigationTabButton navigationTabButton = new NavigationTabButton(this);
            navigationTabButton.setText(tab);
            navigationTabButton.setBadgeValue(0);
            navigationTabButton.setSelected(false);
            navigationTabButton.setLayoutParams(new ViewGroup.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            // The loop index is the button's key, the pager position it opens and the header page
            // it scrolls to, so these three must stay aligned.
            navigationButtonManager.addButton(i, navigationTabButton);
            headerChildren.addView(navigationTabButton);
        }

        ImageView ivBackground = findViewById(R.id.pet_screen_background);
        // A birthday background replaces the companion's normal background asset for the day.
        if(userCompanion.hasBirthdayToday()){
            ivBackground.setImageResource(ata.squid.common.R.drawable.bg_pet_birthday);
        } else {
            core.mediaStore.fetchPetBackgroundImage(companion.backgroundAssetName, ivBackground);
        }
        // Start state: first tab selected, header on page 0 and the pager on page 0 with no
        // animation.
        navigationButtonManager.setSelected(0);
        navHeader.smoothScrollToPage(0);
        viewPager.setCurrentItem(0, false);
        // Clearing before adding keeps a single listener on the pager if this setup runs again on
        // the same view.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Clearing every button before selecting the new one leaves exactly one tab
                // highlighted.
                navigationButtonManager.unselectAllButtons();
                navHeader.smoothScrollToPage(position);
                navigationButtonManager.setSelected(position);

                int miniTutorialState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE);
                // The arrow is dismissed only when the user reaches the tab for a step still
                // pending: page 1 while the state is below PET_FED, or page 2 while it is below
                // PET_STYLE_EQUIPPED.
                if(tutArrow.getVisibility() == View.VISIBLE &&
                        ((position == 1 && miniTutorialState < PetCareQuestline.PET_FED) || (position == 2 && miniTutorialState < PetCareQuestline.PET_STYLE_EQUIPPED))) {
                    tutArrow.clearAnimation();
                    tutArrow.setVisibility(View.GONE);
                }

                // The drag-right hint started by playMollySpeechAfterStyle is dismissed once the
                // user swipes back to the info page.
                if (tutorialDragRight.isAnimating() && position == 0){
                    tutorialDragRight.cancelAnimation();
                    tutorialDragRight.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The drag-right hint starts hidden; playMollySpeechAfterStyle is the only method here
        // that shows it.
        tutorialDragRight.cancelAnimation();
        tutorialDragRight.setVisibility(View.GONE);
        updatePetImage();

        int miniTutorialState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE);
        // The arrow runs while the pet-care state is at or below PET_FED.
        if(miniTutorialState <= PetCareQuestline.PET_FED) {
            tutArrow.setVisibility(View.VISIBLE);
            tutArrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tutorial_button_up_down));
        }
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    /**
     * Maps pager positions to header buttons; as an inner class its click handlers reach the
     * activity's header and pager directly.
     */
    public class NavigationButtonManager {
        SparseArray<NavigationTabButton> navigationButtons = new SparseArray<>();

        public void addButton(final int index, final NavigationTabButton button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navHeader.smoothScrollToPage(index);
                    // The tab's selection is updated by onPageSelected, which ViewPager fires only
                    // when the item actually changes, so tapping the current tab leaves the
                    // selection as it is.
                    viewPager.setCurrentItem(index, true);
                }
            });

            navigationButtons.put(index, button);
        }

        public void setSelected(int position) {
            navigationButtons.get(position).setSelected(true);
        }

        public void unselectAllButtons() {
            // Uses the loop index as the key, which holds because buttons were added under keys 0
            // to size − 1 with no gaps.
            for (int i = 0; i < navigationButtons.size(); i++) {
                navigationButtons.get(i).setSelected(false);
            }
        }
    }

    public class PetPagerAdapter extends FragmentStatePagerAdapter {

        public PetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built on each call, and the info and style fields are overwritten,
            // so they refer to the most recently built instance; FragmentStatePagerAdapter can
            // call this again after destroying a page.
            if (position == 0) {
                petInfoFragment = PetInfoFragment.newInstance(userCompanion.companion_id);
                return petInfoFragment;
            } else if(position == 1) {
                return PetFeedingFragment.newInstance(userCompanion.companion_id);
            } else if(position == 2) {
                petStyleFragment = PetStyleFragment.newInstance(userCompanion.companion_id);
                return petStyleFragment;
            }

            // Positions beyond 2 are not expected, because getCount limits the pager to
            // tabs.size() pages.
            return null;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        // Always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object fragment) {
            // Returning POSITION_NONE makes notifyDataSetChanged discard every page and call
            // getItem again.
            return POSITION_NONE;
        }
    }

    /**
     * Queues two feeding lines into the dialogue, restarts the arrow for the style step, and
     * refreshes the style page only if it has been built.
     */
    public void playMollySpeechAfterFeed(){
        tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
        tutorialDialogueView.setSpeechTitle("Molly");
        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_feed1));
        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_feed2));
        tutorialDialogueView.start();

        tutArrow.setVisibility(View.VISIBLE);
        tutArrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tutorial_button_up_down));

        if (petStyleFragment != null){
            petStyleFragment.updateView();
        }
    }

    /**
     * The drag-right hint started here stays up until onPageSelected sees page 0.
     */
    public void playMollySpeechAfterStyle(){
        tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
        tutorialDialogueView.setSpeechTitle("Molly");
        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_equip));
        tutorialDialogueView.start();

        tutorialDragRight.setVisibility(View.VISIBLE);
        tutorialDragRight.playAnimation();
    }

    /**
     * Final tutorial line; it shows no arrow or hint.
     */
    public void playMollySpeechCompleted(){
        tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
        tutorialDialogueView.setSpeechTitle("Molly");
        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_complete));
        tutorialDialogueView.start();
    }

    public void updatePetImage(){
        ImageView petImage = findViewById(R.id.pet_screen_item_image);
        // The view is invalidated before the skin fetch writes the image for the pet's current
        // skinId into it.
        petImage.invalidate();
        core.mediaStore.fetchPetSkinImage(userCompanion.skinId, false, petImage);
    }
}

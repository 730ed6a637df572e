/*
 * Shows a tabbed timer tracker in which a horizontal header list and a ViewPager stay in step,
 * both indexed by the shared timerTabs list. updateView rebuilds that list, refreshes both
 * adapters, runs the pet and pet food tutorial dialogues and state changes, then selects
 * startPosition and calls the page listener itself so the per-tab tutorial logic runs. onPause
 * saves the current page index to shared preferences, and onResume reads it back, letting a
 * starting tab passed in the arguments override it once. setArrowStates switches the three
 * bouncing tutorial arrows that the dialogues and page selection point at.
 */
package ata.squid.pimd.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetFoodQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.PetsQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.TimerQuestline;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.tutorial.TutorialDialogueView;
import ata.squid.pimd.widget.CenterLayoutManager;
import ata.squid.pimd.widget.GenericContainerFragment;
import ata.squid.pimd.widget.GenericHeaderAdapter;
import ata.squid.pimd.widget.timer_tracker.SectionedTimerItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimerItemsFragment extends GenericContainerFragment {
    /**
     * Bundle key whose value is the int from TimerSectionType.getValue, not a name; setupView
     * reads it and maps it back with fromInt.
     */
    public static final String ARG_STARTING_TAB_NAME = "starting_tab_name";
    private final String TIMER_ITEMS_SHARED_PREF = "timer_items";
    /**
     * Page index to select. onResume loads it from preferences and may replace it with the forced
     * tab, then updateViewPagerPosition and updateView apply it.
     */
    private int startPosition = 0;
    /**
     * Stays null when the fragment has no arguments; onResume consumes it once by resetting it to
     * UNKNOWN.
     */
    private TimerSectionType forcedStartingTab;
    /**
     * Tabs in display order; the header labels and the pager pages both use these positions, so
     * index i in one is index i in the other.
     */
    private List<TimerTab> timerTabs = new ArrayList<>();

    private GenericHeaderAdapter headerAdapter;
    private TimerItemsPageAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private RecyclerView header;
    private ViewPager viewPager;
    private ImageView capsuleTutorialArrow;
    private ImageView startUnlockTutorialArrow;
    private ImageView speedUpTutorialArrow;

    public static class TimerTab {
        final String label;
        final TimerSectionType type;
        public TimerTab(String label, TimerSectionType type) {
            this.label = label;
            this.type = type;
        }
    }

    /**
     * Header label per tab type; UNKNOWN has no entry because updateView never builds a tab for
     * it.
     */
    private static final Map<TimerSectionType, String> timerTypeToName = Map.ofEntries(
            Map.entry(TimerSectionType.COLLECTION_PACK_MULTI_OPEN, "BOXES"),
            Map.entry(TimerSectionType.TIMER_BOXES, "TIMER BOXES"),
            Map.entry(TimerSectionType.PET_CAPSULES, "PET CAPSULES")
    );

    public TimerItemsFragment() {
        super();
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies no extra creation data to view model factories for this fragment.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public String getTitle() {
        return "TIME TRACKER";
    }

    /**
     * Only RESULT_OK opens the box key details screen; every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            startActivity(ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the page index rather than the tab type, so if the tab set changes before the
        // next resume (the multi-open tab appearing at index 0, say) the same index selects a
        // different tab.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(TIMER_ITEMS_SHARED_PREF, Context.MODE_PRIVATE).edit();
        editor.putInt("position", viewPager.getCurrentItem());
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Defaults to page 0 when nothing has been saved yet.
        startPosition = getContext().getSharedPreferences(TIMER_ITEMS_SHARED_PREF, Context.MODE_PRIVATE).getInt("position", 0);

        // A null field also passes this test: no tab type equals null, so index stays -1 and the
        // field is set to UNKNOWN without moving the page.
        if(forcedStartingTab != TimerSectionType.UNKNOWN) {
            int index = -1;
            // Searches timerTabs as last built by updateView; if the requested tab isn't present
            // yet, the saved position is kept.
            for(int i = 0; i < timerTabs.size(); i++) {
                if(timerTabs.get(i).type.equals(forcedStartingTab)) {
                    index = i;
                    break;
                }
            }
            if(index != -1)
                startPosition = index;
            // Cleared so later resumes fall back to the saved position instead of forcing the same
            // tab again.
            forcedStartingTab = TimerSectionType.UNKNOWN;
        }

        updateViewPagerPosition();
    }

    // --------------------------------------------
    // Tutorial Functions

    /*
    The moving arrows guide through timer boxes tutorial
     */
    public void setArrowStates(boolean enableCapsuleArrow, boolean enableStartUnlockArrow, boolean enableSpeedUpArrow) {
        // Each flag either shows its arrow with a freshly loaded bounce animation or stops the
        // animation and removes the arrow from layout, so one call sets all three arrows; every
        // call in this class turns on at most one.
        if(enableCapsuleArrow) {
            capsuleTutorialArrow.setVisibility(View.VISIBLE);

            Animation upDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
            capsuleTutorialArrow.startAnimation(upDownAnim);
        } else {
            capsuleTutorialArrow.clearAnimation();
            capsuleTutorialArrow.setVisibility(View.GONE);
        }

        if(enableStartUnlockArrow) {
            startUnlockTutorialArrow.setVisibility(View.VISIBLE);

            Animation upDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
            startUnlockTutorialArrow.startAnimation(upDownAnim);
        } else {
            startUnlockTutorialArrow.clearAnimation();
            startUnlockTutorialArrow.setVisibility(View.GONE);
        }

        if(enableSpeedUpArrow) {
            speedUpTutorialArrow.setVisibility(View.VISIBLE);

            Animation upDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
            speedUpTutorialArrow.startAnimation(upDownAnim);
        } else {
            speedUpTutorialArrow.clearAnimation();
            speedUpTutorialArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public View setupView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timer_items_screen, container, false);

        header = rootView.findViewById(R.id.timer_items_nav_header);
        capsuleTutorialArrow = rootView.findViewById(R.id.tutorial_arrow);
        startUnlockTutorialArrow = rootView.findViewById(R.id.tutorial_arrow2);
        speedUpTutorialArrow = rootView.findViewById(R.id.tutorial_arrow3);
        viewPager = rootView.findViewById(R.id.timer_items_view_pager);
        headerAdapter = new GenericHeaderAdapter(inflater);

        // Centring layout manager so smoothScrollToPosition brings the selected label to the
        // middle of the header.
        header.setLayoutManager(new CenterLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        headerAdapter.setClickListener(new GenericHeaderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position isn't valid.
                if (position == -1)
                    return;

                header.smoothScrollToPosition(position);
                // Moving the pager fires onPageSelected when the page changes, which repeats the
                // header selection and runs the tutorial checks for the new tab.
                viewPager.setCurrentItem(position, true);
                headerAdapter.setSelectedItem(position);
            }
        });
        header.setAdapter(headerAdapter);

        // Pages are child fragments of this fragment, so they share its lifecycle.
        pagerAdapter = new TimerItemsPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Clears any earlier listeners so only the one built below reacts to page changes.
        viewPager.clearOnPageChangeListeners();
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                header.smoothScrollToPosition(position);
                headerAdapter.setSelectedItem(position);

                // Picks the tab type that drives the tutorial checks below.
                TimerSectionType selectedType;
                try {
                    selectedType = timerTabs.get(position).type;
                } catch(IndexOutOfBoundsException e) {
                    // A position outside timerTabs, such as a saved index from a longer tab list,
                    // is treated as the timer boxes tab.
                    selectedType = TimerSectionType.TIMER_BOXES;
                }

                // The PETS tutorial state is read here as the pet capsule steps and PET_FOOD as the
                // pet food steps. Checks further down run later, so their arrow choice overrides
                // earlier ones.
                if(selectedType == TimerSectionType.PET_CAPSULES)
                {
                    // Both states are read before incStateUpTo below, so the later checks see the
                    // values from before the increment.
                    int petsState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS);
                    int petFoodState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD);

                    // Pets tutorial at state 0: advance it to the capsule-tab step and show
                    // Molly's dialogue, which points at the start-unlock button once the player
                    // taps the screen.
                    if(petsState < 1) {
                        MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PETS, PetsQuestline.CAPSULE_TAB_ENTERED);

                        tutorialDialogueView.setSpeechTitle("Molly");
                        tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
                        tutorialDialogueView.clearSpeechContent();
                        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_first_open_capsule_tab_html));
                        tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                            @Override
                            public void beginningOfScreenClickAnimation() {
                                setArrowStates(false, true, false);
                            }

                            @Override
                            public void introAnimationFinished() {

                            }
                        };

                        tutorialDialogueView.start();
                    }

                    // Worked case: petsState 2 with petFoodState 0 first shows the speed-up arrow,
                    // then the next check matches petFoodState 0 and replaces it with the
                    // start-unlock arrow.
                    if(petsState == 2 ||
                       petFoodState == 1)
                    {
                        setArrowStates(false, false, true);
                    }

                    if(petsState == 1 ||
                       petFoodState == 0)
                    {
                        setArrowStates(false, true, false);
                    }
                } else if(selectedType == TimerSectionType.TIMER_BOXES) {
                    // The timer tutorial only starts once both pet questlines have moved past
                    // their unlocking steps; until then the capsule arrow is shown instead.
                    if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) > PetsQuestline.PET_UNLOCKING &&
                       MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) > PetFoodQuestline.FOOD_UNLOCKING)
                    {
                        // TIMER at ENTRY shows Kiran's intro, which points at start-unlock; at the
                        // first-box-opening step the speed-up arrow is shown; any other state
                        // hides all arrows.
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER) == MiniTutorial.ENTRY) {
                            header.setAdapter(headerAdapter);

                            tutorialDialogueView.setSpeechTitle("Kiran");
                            tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_kiran_tuto_stroke);
                            tutorialDialogueView.clearSpeechContent();
                            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_timer_kiran_text));
                            tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                                @Override
                                public void beginningOfScreenClickAnimation() {
                                    setArrowStates(false, true, false);
                                }

                                @Override
                                public void introAnimationFinished() {

                                }
                            };

                            tutorialDialogueView.start();
                        } else if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER) == TimerQuestline.TIMER_FIRST_BOX_OPENING) {
                            setArrowStates(false, false, true);
                        } else {
                            setArrowStates(false, false, false);
                        }
                    } else {
                        // Points the player to the pet capsule tab while the pet questlines are
                        // unfinished.
                        setArrowStates(true, false, false);
                    }

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);

        if (getArguments() != null) {
            // Falls back to UNKNOWN when the key is missing or the stored int matches no type.
            forcedStartingTab = TimerSectionType.fromInt(getArguments().getInt(ARG_STARTING_TAB_NAME, TimerSectionType.UNKNOWN.getValue()));
        }

        return rootView;
    }

    @Override
    public void updateView() {
        // getResources and getContext below need the fragment to be attached.
        if(!isAdded())
            return;

        timerTabs.clear();

        // The multi-open tab goes first and only exists while the multi-open manager allows at
        // least one queued item.
        if (SquidApplication.sharedApplication.collectionPackMultiOpenManager.getMaxQueueCount() > 0) {
            TimerSectionType type = TimerSectionType.COLLECTION_PACK_MULTI_OPEN;
            timerTabs.add(new TimerTab(timerTypeToName.get(type), type));
        }
        // The timer boxes tab is always present, so timerTabs is never empty after this method.
        timerTabs.add(new TimerTab(timerTypeToName.get(TimerSectionType.TIMER_BOXES), TimerSectionType.TIMER_BOXES));
        // The pet capsule tab appears once the pets tutorial has left BEFORE_START.
        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) != MiniTutorial.BEFORE_START)
            timerTabs.add(new TimerTab(timerTypeToName.get(TimerSectionType.PET_CAPSULES), TimerSectionType.PET_CAPSULES));

        // Must follow the list rebuild because getCount and getItem read timerTabs directly.
        pagerAdapter.notifyDataSetChanged();

        ArrayList<String> tabNames = new ArrayList<>();
        for (TimerTab tab : timerTabs)
            tabNames.add(tab.label);

        headerAdapter.updateHeaders(tabNames);

        header.smoothScrollToPosition(startPosition);
        headerAdapter.setSelectedItem(startPosition);

        // Player returned after getting a pet: Molly's dialogue plays, and tapping it completes
        // the pets tutorial and starts the pet food tutorial at ENTRY.
        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) == PetsQuestline.PET_OBTAINED)
        {
            tutorialDialogueView.setSpeechTitle("Molly");
            tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
            tutorialDialogueView.clearSpeechContent();
            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_first_return_from_pet));
            tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                @Override
                public void beginningOfScreenClickAnimation() {
                    MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PETS, MiniTutorial.COMPLETED);
                    MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.PETS, core.accountStore, null);
                    startUnlockTutorialArrow.setVisibility(View.VISIBLE);

                    Animation upDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
                    startUnlockTutorialArrow.startAnimation(upDownAnim);
                    MiniTutorialStateManager.getInstance().setState(MiniTutorialStateManager.PET_FOOD, MiniTutorial.ENTRY);
                }

                @Override
                public void introAnimationFinished() {

                }
            };

            tutorialDialogueView.start();

            // Shown right away, before the tap; the tap handler shows the same start-unlock arrow
            // again.
            setArrowStates(false, true, false);
        }

        // Player returned with pet food: completes the pet food tutorial immediately, without
        // waiting for a tap, and starts pet care at ENTRY.
        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) == PetFoodQuestline.FOOD_OBTAINED)
        {
            tutorialDialogueView.setSpeechTitle("Molly");
            tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_molly_tuto_stroke);
            tutorialDialogueView.clearSpeechContent();
            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_pets_molly_first_return_from_food));
            tutorialDialogueView.viewListener = null;

            tutorialDialogueView.start();

            MiniTutorialStateManager.getInstance().setState(MiniTutorialStateManager.PET_FOOD, MiniTutorial.COMPLETED);
            MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.PET_FOOD, core.accountStore, null);

            setArrowStates(false, false, false);

            MiniTutorialStateManager.getInstance().setState(MiniTutorialStateManager.PET_CARE, MiniTutorial.ENTRY);
        }

        // Pets tutorial mid-unlock: point at the speed-up button.
        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) == PetsQuestline.PET_UNLOCKING)
        {
            setArrowStates(false, false, true);
        }

        // setCurrentItem does not report a selection when the page is unchanged, so the listener
        // is called directly to make sure the tutorial logic runs; it runs last, so its arrow
        // choices override those set above.
        viewPager.setCurrentItem(startPosition, false);
        pageChangeListener.onPageSelected(startPosition);
    }

    /**
     * Selects startPosition in the header and the pager without animating the pager and without
     * calling the page listener, so no tutorial checks run here.
     */
    public void updateViewPagerPosition() {
        header.smoothScrollToPosition(startPosition);
        headerAdapter.setSelectedItem(startPosition);
        viewPager.setCurrentItem(startPosition, false);
    }

    public class TimerItemsPageAdapter extends FragmentStatePagerAdapter {
        public TimerItemsPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the live list, which is why updateView calls notifyDataSetChanged after
            // rebuilding it.
            return timerTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // updateView only adds the three types below, so one of these branches matches every
            // built tab.
            TimerSectionType type = timerTabs.get(position).type;
            if (type == TimerSectionType.TIMER_BOXES) {
                return SectionedTimerItems.newInstance(
                        "Timer Boxes will open after some time has passed. Make sure to check back here regularly!",
                        "CURRENTLY UNLOCKING",
                        "It looks like you don’t own any Timer Boxes. Participate in Parties with your Club for a chance to find some!",
                        "You’re not currently unlocking any Boxes. Tap one of your Boxes below to get started!",
                        Item.Type.TIMER_BOX,
                        TimerSectionType.TIMER_BOXES
                );
            }
            else if (type == TimerSectionType.PET_CAPSULES) {
                return SectionedTimerItems.newInstance(
                        "Open Pet Capsules to find new Pets, or collect Pet Food to feed your existing Pets!",
                        "CURRENTLY UNLOCKING",
                        "It looks like you don’t own any Pet Capsules. Participate in Parties with your Club for a chance to find some!",
                        "You’re not currently unlocking any Pet Capsules. Tap one of your Capsules below to get started!",
                        Item.Type.EGG_BOX,
                        TimerSectionType.PET_CAPSULES
                );
            }
            else if (type == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
                // The multi-open page gets empty description and empty-state texts and no specific
                // item type.
                return SectionedTimerItems.newInstance(
                        "",
                        "CURRENTLY OPENING",
                        "",
                        "",
                        Item.Type.UNKNOWN,
                        TimerSectionType.COLLECTION_PACK_MULTI_OPEN
                );
            }

            return null;
        }
    }
}

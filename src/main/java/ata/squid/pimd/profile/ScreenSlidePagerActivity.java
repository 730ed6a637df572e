/*
 * onLogin rebuilds the page lists from the intent extras every time, testing itemType first, then
 * allItems, then the pet keys, and installs a fresh pager adapter over them. Item pages become
 * ScreenSlidePageFragments fed from pages and firstVisiblePositions. A pet screen has one empty
 * item page and is drawn by PetsPageFragment from the pets field instead. saveCurrentPage writes
 * the page index back into the intent, and onLogin reads it as current_page.
 */
package ata.squid.pimd.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.pet.PetActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's items as pages of item grids, one page per sort type that holds items
 * ("allItems"), or one page of a single item type ("itemType", the type's ordinal plus one), or one
 * page of pets ("pets": the player's own, which open the pet screen; "remote_pets": another
 * player's, externalUserPets, which open their details; the value is the CompanionType's ordinal).
 * The page shown and each page's scroll position are kept while the screen lives.
 */
public class ScreenSlidePagerActivity extends BaseActivity {
    /**
     * Another player's pets, set by their profile before it starts this screen with "remote_pets".
     */
    public static List<UserCompanion> externalUserPets;

    /**
     * One slot per page, given to each item page as its starting selection. The array is
     * reallocated only when the page count changes, so values stored in it outlast a repeated
     * onLogin that produces the same number of pages.
     */
    public int[] firstVisiblePositions;

    private ViewPager viewPager;
    private final List<List<PlayerItem>> pages = new ArrayList<List<PlayerItem>>();
    private final List<String> titles = new ArrayList<String>();
    private List<UserCompanion> pets;

    public SquidApplication getCore() {
        return core;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.screen_slide_pager);
        viewPager = (ViewPager) findViewById(R.id.screen_slide_pager);

        // Cleared so that a repeated onLogin starts from empty lists instead of adding to the old
        // pages.
        pages.clear();
        titles.clear();
        pets = null;
        Inventory inventory = core.accountStore.getInventory();
        // With no extras an empty Bundle is used, so no branch matches and the pager has no pages.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.containsKey("itemType")) {
            // Item.Type.fromInt receives the extra minus one; the extra is the ordinal plus one,
            // so an extra of 3 asks for ordinal 2.
            Item.Type type = Item.Type.fromInt(extras.getInt("itemType") - 1);
            List<PlayerItem> items = new ArrayList<PlayerItem>();
            inventory.addItemsToList(type, items);
            pages.add(items);
            titles.add(type.name().replace('_', ' '));
        } else if (extras.getBoolean("allItems")) {
            for (Item.SortType sortType : Item.SortType.values()) {
                List<PlayerItem> items = new ArrayList<PlayerItem>();
                inventory.addInventoryItemsToList(sortType, items);
                // Sort types with no owned items get no page, so a page index need not match its
                // SortType ordinal.
                if (!items.isEmpty()) {
                    pages.add(items);
                    titles.add(sortType.name().replace('_', ' '));
                }
            }
        } else if (extras.containsKey("pets") || extras.containsKey("remote_pets")) {
            boolean own = extras.containsKey("pets");
            // Own pets are copied into a new list; remote pets use the static list itself, so it
            // must be set before this runs.
            pets = own ? new ArrayList<UserCompanion>(inventory.getPets()) : externalUserPets;
            // One empty item list gives the pager its single page; the pets themselves are read
            // from the pets field.
            pages.add(new ArrayList<PlayerItem>());
            // The extra's integer is a CompanionType ordinal, and it is used only for the page
            // title.
            titles.add(CompanionType.values()[extras.getInt(own ? "pets" : "remote_pets")].name());
        }
        if (firstVisiblePositions == null || firstVisiblePositions.length != pages.size()) {
            firstVisiblePositions = new int[pages.size()];
        }

        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // pets is non-null only on a pets screen, so every position then gets a
                // PetsPageFragment; with a single page that is position 0.
                if (pets != null) {
                    return new PetsPageFragment();
                }
                ScreenSlidePageFragment page = new ScreenSlidePageFragment();
                page.setItems(pages.get(position));
                page.index = position;
                page.selection = firstVisiblePositions[position];
                return page;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // current_page is absent on the first open, which gives page 0; saveCurrentPage sets it
        // for later rebuilds.
        viewPager.setCurrentItem(getIntent().getIntExtra("current_page", 0), false);
    }

    /**
     * Keeps the page shown, so the screen opens on it again when it is rebuilt.
     */
    public void saveCurrentPage() {
        if (viewPager != null) {
            getIntent().putExtra("current_page", viewPager.getCurrentItem());
        }
    }

    /**
     * The pets page: each pet with its name and level.
     */
    public static class PetsPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment reads its activity's pets and intent extras directly, so it works only
            // inside ScreenSlidePagerActivity.
            final ScreenSlidePagerActivity activity = (ScreenSlidePagerActivity) getActivity();
            final Bundle extras = activity.getIntent().getExtras();
            View rootView = inflater.inflate(R.layout.item_grid, container, false);
            GridView grid = rootView.findViewById(R.id.item_grid);
            // An empty list is used when pets is null, which gives an empty grid.
            List<UserCompanion> pets = activity.pets != null ? activity.pets : new ArrayList<UserCompanion>();
            grid.setAdapter(new Injector.InjectorAdapter<PetViewHolder, UserCompanion>(activity, R.layout.item_select_item, PetViewHolder.class, pets) {
                @Override
                protected void bindView(int position, final UserCompanion pet, View view, ViewGroup parent, PetViewHolder holder) {
                    activity.core.mediaStore.fetchPetSkinImage(pet.skinId, false, holder.image);
                    holder.name.setText(pet.getDisplayName(true));
                    holder.level.setText(ActivityUtils.tr(R.string.pet_feeding_level, pet.level));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The choice depends on the intent key, not on where the pets came
                            // from: with "pets" the pet screen opens by companion_id; otherwise
                            // the details are shown for the user in user_id.
                            if (extras.containsKey("pets")) {
                                startActivity(new Intent(getContext(), PetActivity.class).putExtra("companionId", pet.companion_id));
                            } else {
                                ItemDetailsCommonDialog.showCompanionDetails(pet.companion_id, extras.getInt("user_id"), getFragmentManager());
                            }
                        }
                    });
                }
            });
            return rootView;
        }
    }

    static class PetViewHolder {
        @Injector.InjectView(R.id.item_select_item_img)
        ImageView image;
        @Injector.InjectView(R.id.item_select_item_name)
        TextView name;
        @Injector.InjectView(R.id.item_select_item_count)
        TextView level;
    }
}

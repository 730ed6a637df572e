/*
 * Shows a four-column grid of outfits for one pet, owned outfits first and then those still to be
 * bought, and lets the player equip or buy them. updateView reads the pet, its owned skins and the
 * template's available skin ids from core, sorts the owned skins and hands both lists to
 * PetOutfitAdapter, which maps each grid position onto one list or the other. Equipping and buying
 * go through companionManager with a ProgressCallback, and each success calls updateView again so
 * banners, locks and lists reflect the new state. The fragment also drives one step of the
 * pet-care mini tutorial, showing an arrow while that questline is at PET_FED and advancing it
 * once a skin is equipped.
 */
package ata.squid.pimd.pet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.PetCareQuestline;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.companion.UserCompanionSkin;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplacePopUpActivity;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class PetStyleFragment extends BaseFragment {
    RecyclerView petOutfits;
    RecyclerView.Adapter petOutfitsAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Template for the pet's companion type, looked up in techTree from
     * userCompanion.companion_id; its availableSkinIds decide which unowned skins are offered.
     */
    private Companion petTemplate;
    /**
     * Reloaded on each updateView call and read later by the adapter's banner check and click
     * handlers, so those handlers see the pet as it was at the last refresh.
     */
    private UserCompanion userCompanion;
    private ImageView tutorialArrow;

    /**
     * The id is stored in the arguments bundle rather than a field, so updateView finds it again
     * after the fragment is recreated; a fragment built without this factory has no arguments and
     * updateView would fail on getArguments().
     */
    public static PetStyleFragment newInstance(int companionId) {
        Bundle args = new Bundle();
        args.putInt("companionId", companionId);
        PetStyleFragment fragment = new PetStyleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands default view model factories an empty set of creation extras, so they receive no
     * arguments or saved state from this fragment.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are looked up here; filling the grid is left to updateView, which needs
        // both petOutfits and tutorialArrow to exist and so must run after this method.
        View outfitView = inflater.inflate(R.layout.fragment_outfit_pet, container, false);

        this.petOutfits = (RecyclerView) outfitView.findViewById(R.id.pet_outfit_grid);
        tutorialArrow = (ImageView) outfitView.findViewById(R.id.tutorial_arrow);

        return outfitView;
    }

    @Override
    public void updateView() {
        // Each call rebuilds everything from current inventory state: a new adapter and a new
        // GridLayoutManager replace the old ones, which is how the equip and purchase callbacks
        // refresh the grid.
        int companionId = this.getArguments().getInt("companionId");
        userCompanion = this.core.accountStore.getInventory().getPet(companionId);

        // The bouncing arrow only appears while the pet-care questline sits at PET_FED, the step
        // that asks the player to equip a style; the equip callback hides it again.
        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == PetCareQuestline.PET_FED) {
            tutorialArrow.setVisibility(View.VISIBLE);
            Animation tutorialAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down);
            tutorialArrow.startAnimation(tutorialAnim);
        }

        petTemplate = this.core.techTree.getCompanion(userCompanion.companion_id);
        List<UserCompanionSkin> tempOutfits = this.core.accountStore.getInventory().getUserSkinsForCompanion(CompanionType.PET.value, companionId);
        // Copied into a mutable list so the sort below does not reorder the list returned by the
        // inventory.
        ArrayList<UserCompanionSkin> outfits = new ArrayList(tempOutfits);

        ArrayList<CompanionSkin> purchaseableOutfits = new ArrayList<>();
        // A skin counts as purchasable only when the inventory holds no user skin for its id;
        // owned skins are left out here because they already come from getUserSkinsForCompanion.
        for (int skinId : this.petTemplate.availableSkinIds) {
            CompanionSkin skin = this.core.techTree.getCompanionSkin(skinId);

            UserCompanionSkin userPetSkin = this.core.accountStore.getInventory().getUserPetSkin(skinId);
            if (userPetSkin == null) {
                purchaseableOutfits.add(this.core.techTree.getCompanionSkin(skinId));
            }
        }


        // Arguments are passed as (o2, o1), so skins with a higher sortRank come first: ranks 1, 5
        // and 3 end up as 5, 3, 1.
        Collections.sort(outfits, new Comparator<UserCompanionSkin>() {
            @Override
            public int compare(UserCompanionSkin o1, UserCompanionSkin o2) {
                CompanionSkin skin1 = core.techTree.getCompanionSkin(o1.skinId);
                return Integer.compare(core.techTree.getCompanionSkin(o2.skinId).sortRank, skin1.sortRank);
            }
        });

        this.petOutfitsAdapter = new PetOutfitAdapter(outfits, purchaseableOutfits);
        this.petOutfits.setAdapter(this.petOutfitsAdapter);
        // Four columns; owned and purchasable outfits share one grid with no divider, owned ones
        // filling the first cells.
        this.layoutManager = new GridLayoutManager(this.getContext(), 4);
        this.petOutfits.setLayoutManager(this.layoutManager);
    }

    /**
     * View holder for one grid cell of item_pet, caching its child views so binding does not
     * repeat findViewById; the same holder serves owned and unowned outfits, and binding decides
     * which parts are visible.
     */
    public class Outfit extends RecyclerView.ViewHolder {
        public ImageView banner;
        public ImageView lock;
        public LinearLayout costContainer;
        public MagicTextView level;
        public MagicTextView costAmount;
        public ImageView costIcon;
        public ImageView image;

        public RelativeLayout outfitContainer;

        public Outfit(View v) {
            super(v);
            this.banner = (ImageView) v.findViewById(R.id.pet_outfit_banner);
            this.lock = (ImageView) v.findViewById(R.id.pet_outfit_lock);
            this.costContainer = (LinearLayout) v.findViewById(R.id.pet_outfit_cost_container);
            this.level = (MagicTextView) v.findViewById(R.id.pet_outfit_level);
            this.costAmount = (MagicTextView) v.findViewById(R.id.pet_outfit_cost_amount);
            this.costIcon = (ImageView) v.findViewById(R.id.pet_outfit_cost_icon);
            this.image = (ImageView) v.findViewById(R.id.pet_outfit_image);
            this.outfitContainer = (RelativeLayout) v.findViewById(R.id.pet_item_container);
        }
    }

    /**
     * Presents two lists as one sequence: positions below outfits.size() are owned skins, the rest
     * index into purchaseableOutfits after subtracting that size.
     */
    public class PetOutfitAdapter extends RecyclerView.Adapter<Outfit> {
        public ArrayList<UserCompanionSkin> outfits;
        public ArrayList<CompanionSkin> purchaseableOutfits;

        /**
         * Both lists are copied, so later changes to the caller's lists do not reach the adapter;
         * updateView builds a new adapter anyway.
         */
        public PetOutfitAdapter(List<UserCompanionSkin> outfits, List<CompanionSkin> purchaseableOutfits) {
            this.outfits = new ArrayList<>(outfits);
            this.purchaseableOutfits = new ArrayList<>(purchaseableOutfits);
        }

        @Override
        public int getItemCount() {
            // For 3 owned and 2 purchasable outfits this is 5, with positions 3 and 4 going to the
            // purchasable branch.
            return this.outfits.size() + this.purchaseableOutfits.size();
        }

        @NonNull
        @Override
        public Outfit onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Every cell inflates the same layout, since getItemViewType is not overridden and
            // viewType is always the default.
            View view = layoutInflater.inflate(R.layout.item_pet, parent, false);
            return new Outfit(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Outfit viewHolder, int position) {
            // Each branch sets the visibility of banner, lock, level and cost container itself,
            // because a recycled holder may still show what an earlier position set.
            if (position < this.outfits.size()) {
                final UserCompanionSkin userSkin = outfits.get(position);
                final CompanionSkin skin = core.techTree.getCompanionSkin(userSkin.skinId);

                // fetch image
                PetStyleFragment.this.core.mediaStore.fetchPetSkinImage(skin.skinId, false, viewHolder.image);

                // Owned skins are never sold again, so the price row is always hidden for them.
                viewHolder.costContainer.setVisibility(View.GONE);

                // show banner for active skin
                if (userCompanion.skinId != null && userSkin.skinId == userCompanion.skinId) {
                    viewHolder.banner.setImageResource(ata.squid.common.R.drawable.label_in_use);
                    viewHolder.banner.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.banner.setVisibility(View.INVISIBLE);
                }

                // hide all locks and level
                viewHolder.lock.setVisibility(View.INVISIBLE);
                viewHolder.level.setVisibility(View.INVISIBLE);

                // equip the skin on click
                viewHolder.outfitContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the server to put this skin on the pet; the UI is only updated in
                        // onResult once the change succeeded.
                        core.companionManager.changeCompanionSkin(userCompanion.companion_id, userSkin.skinId, new ProgressCallback<JSONObject>(PetStyleFragment.this.getBaseActivity()) {
                            @Override
                            public void onResult(JSONObject petStyleData) throws RemoteClient.FriendlyException {
                                // refresh to show which skin is in use
                                if (PetStyleFragment.this.getBaseActivity() != null) {
                                    ImageView imgView = PetStyleFragment.this.getBaseActivity().findImageViewById(R.id.pet_screen_item_image);
                                    PetStyleFragment.this.updateView();
                                    PetStyleFragment.this.core.mediaStore.fetchPetSkinImage(skin.skinId, false, imgView);
                                }
                                // The tutorial moves on only if it is still at PET_FED;
                                // incStateUpTo caps the step at PET_STYLE_EQUIPPED.
                                if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == PetCareQuestline.PET_FED) {
                                    MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PET_CARE, PetCareQuestline.PET_STYLE_EQUIPPED);
                                    tutorialArrow.clearAnimation();
                                    tutorialArrow.setVisibility(View.GONE);
                                    // The cast assumes the hosting activity is a PetActivity;
                                    // inside another activity it would throw.
                                    if (PetStyleFragment.this.getActivity() != null) {
                                        ((PetActivity) PetStyleFragment.this.getActivity()).playMollySpeechAfterStyle();
                                    }
                                }
                            }
                        });
                    }
                });
            } else { // outfit is not owned yet
                // Example: with 3 owned outfits, position 4 reads purchaseableOutfits index 1.
                final CompanionSkin skin = this.purchaseableOutfits.get(position - this.outfits.size());

                viewHolder.costAmount.setText(String.valueOf(skin.costAmount));
                viewHolder.banner.setVisibility(View.INVISIBLE);

                // fetch image
                PetStyleFragment.this.core.mediaStore.fetchPetSkinImage(skin.skinId, false, viewHolder.image);

                // show required level and hide costs
                if (skin.level != null && userCompanion.level < skin.level) {
                    viewHolder.costContainer.setVisibility(View.GONE);
                    viewHolder.level.setText("LEVEL " + skin.level);
                    viewHolder.level.setVisibility(View.VISIBLE);
                    viewHolder.lock.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.costContainer.setVisibility(View.VISIBLE);
                    // hide all locks and level
                    viewHolder.lock.setVisibility(View.INVISIBLE);
                    viewHolder.level.setVisibility(View.INVISIBLE);
                }

                // set cost icon according to type
                if (skin.costType == CompanionSkin.CostType.BALANCE_COST.value) {
                    viewHolder.costIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                }

                viewHolder.outfitContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any paid cost type opens the details dialog with a buy action; a free
                        // skin that is not owned cannot be bought here, so the player only gets an
                        // alert.
                        if (skin.costType != CompanionSkin.CostType.FREE_COST.value) {
                            // Need to purchase
                            final ItemDetailsCommonDialog presentedItemDetails;
                            presentedItemDetails = ItemDetailsCommonDialog.showCompanionSkinDetails(skin.skinId, true, getFragmentManager());
                            presentedItemDetails.setDialogResult(new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
                                @Override
                                public void sell(int resId) {
                                }

                                @Override
                                public void getOne(int resId) {
                                    // The purchase runs from the dialog's getOne action; the
                                    // dialog stays open until the purchase succeeds.
                                    core.companionManager.purchaseCompanionSkin(skin.skinId, new ProgressCallback<JSONObject>(getBaseActivity()) {
                                        @Override
                                        public void onFailure(RemoteClient.Failure f) {
                                            super.onFailure(f);
                                            // A failed point-cost purchase offers to open the
                                            // marketplace on its extra-credits section, while any
                                            // other cost type shows the cash failure message.
                                            if (skin.costType == CompanionSkin.CostType.POINT_COST.value)
                                                ActivityUtils.showConfirmationDialog(PetStyleFragment.this.getBaseActivity(), PetStyleFragment.this.getResources().getString(R.string.marketplace_no_ec_message), R.string.marketplace_no_ec_ok, R.string.marketplace_no_ec_cancel, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent intent = new Intent(PetStyleFragment.this.getActivity(), MarketplacePopUpActivity.class);
                                                                intent.putExtra("extra_credits", true);
                                                                startActivityLogged(PetStyleFragment.this, intent);
                                                            }

                                                            // Writes a fixed log line and then starts the
                                                            // activity from the given fragment, doing nothing
                                                            // when the intent is null.
                                                            public static void startActivityLogged(Fragment fragment, Intent intent) {
                                                                Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
                                                                if (intent == null) {
                                                                    return;
                                                                }
                                                                fragment.startActivity(intent);
                                                            }
                                                        }, new View.OnClickListener() {
                                                    // Cancel action of the confirmation dialog; nothing
                                                    // else happens.
                                                    @Override
                                                    public void onClick(View v) {
                                                    }
                                                });
                                            else
                                                ActivityUtils.showPointsStoreFailure(PetStyleFragment.this.getBaseActivity(), PetStyleFragment.this.getResources().getString(R.string.marketplace_no_cash));
                                        }

                                        @Override
                                        public void onResult(JSONObject companionSkinPurchaseData) throws RemoteClient.FriendlyException {
                                            ActivityUtils.makePrettyToast(PetStyleFragment.this.getBaseActivity(), "Purchase Successful!", Toast.LENGTH_LONG).show();
                                            // Refreshing moves the bought skin from the
                                            // purchasable list into the owned list before the
                                            // dialog is closed.
                                            PetStyleFragment.this.updateView();
                                            presentedItemDetails.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void getMore(int resId) {

                                }

                            });
                        }
                        else {
                            ActivityUtils.showAlertDialog(getBaseActivity(), "You cannot equip this skin yet!");
                        }
                    }
                });
            }
        }
    }
}

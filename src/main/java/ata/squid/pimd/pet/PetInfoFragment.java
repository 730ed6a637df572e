/*
 * Shows one owned pet's details and lets the player equip, unequip, swap in or rename it. The id
 * stored by newInstance is read back in updateView, which calls loadView. loadView merges the
 * static companion definition from the tech tree with the player's owned copy from the inventory,
 * fills the widgets bound in onCreateView and wires the buttons. Each server action goes through
 * companionManager with a ProgressCallback, and on success calls loadView again so the screen
 * follows the updated inventory. onCreateView must run before loadView, because loadView writes
 * straight into the bound view fields.
 */
package ata.squid.pimd.pet;

import static ata.common.ActivityUtils.makeFragmentToast;
import static ata.common.ActivityUtils.showInputDialog;
import static ata.common.ActivityUtils.tr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.InputAlertDialog;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetCareQuestline;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.pimd.widget.StatImageView;

import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

import org.json.JSONObject;

public class PetInfoFragment extends BaseFragment {

    protected StatImageView strengthStat;
    protected StatImageView intStat;
    protected MagicTextView currentLevel;
    protected MagicTextView description;
    protected StatImageView sex;
    protected StatImageView birthday;
    protected RelativeLayout birthdayBanner;
    protected SupportMagicTextView birthdayBannerText;
    protected SupportMagicTextView familyText;
    protected SupportMagicTextView groupText;
    protected SupportMagicTextView breedText;
    protected StatImageView rarity;
    protected MagicTextView equipButton;
    protected View renameContainer;
    protected MagicTextView renameButton;
    /**
     * Shown and animated by updateView while the pet care questline is at the style-equipped step;
     * hidden again by updateTutorial.
     */
    private ImageView tutorialArrow;
    /**
     * Passed to showInputDialog as the longest nickname the rename dialog accepts.
     */
    protected final int MAX_NAME_LENGTH = 32;

    /**
     * Treats a pet with a non-null position as equipped, the same test loadView uses, and returns
     * the first such pet in the equipped list. It returns null when the account store or inventory
     * is not loaded or no pet has a position. The equip button uses this to choose between a
     * direct equip and the switch dialog.
     */
    private UserCompanion getEquippedCompanion() {
        if (core.accountStore != null && core.accountStore.getInventory() != null) {
            for (UserCompanion userCompanion : core.accountStore.getInventory().getEquippedPets()) {
                if (userCompanion.position != null) {
                    return userCompanion;
                }
            }
        }
        return null;
    }

    /**
     * The id goes into the fragment arguments under "companionId", the key updateView reads, so it
     * comes back when Android recreates the fragment.
     */
    public static PetInfoFragment newInstance(int companionId) {
        Bundle args = new Bundle();
        args.putInt("companionId", companionId);
        PetInfoFragment fragment = new PetInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when both ids match or no activity is attached. The equip request starts only
     * inside the unequip success callback, so the two requests never overlap. If the unequip
     * fails, the new pet is not equipped.
     */
    private void switchEquippedCompanion(int oldPetId, int newPetId) {
        if (oldPetId != newPetId && getBaseActivity() != null) {
            core.companionManager.unequipCompanion(oldPetId, new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {
                @Override
                public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                    // The request can finish after the fragment is detached, so it stops before
                    // touching views or resources.
                    if (getBaseActivity() == null || getContext() == null || !isAdded()) {
                        return;
                    }

                    core.companionManager.equipCompanion(newPetId, new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {
                        @Override
                        public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                            if (getBaseActivity() == null || getContext() == null || !isAdded()) {
                                return;
                            }

                            makeFragmentToast(getBaseActivity(), ATAApplication.sharedApplication.getApplicationContext(), tr(R.string.pet_info_equipped_toast), Toast.LENGTH_LONG).show();
                            // Reloads with the new pet's id, which is the pet this screen shows
                            // when the switch comes from the equip dialog.
                            loadView(newPetId);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns an empty extras set, so a default view model factory gets no entries from this
     * fragment.
     */
    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Neither lookup is null-checked: the id must exist in the tech tree and in the loaded
     * inventory, or the field reads below throw.
     */
    public void loadView(int companionId) {
        final Companion companion = core.techTree.getCompanion(companionId);
        UserCompanion userCompanion = core.accountStore.getInventory().getPet(companionId);

        // This text is replaced a few lines down by the owned pet's own sex, which also picks the
        // icon.
        sex.setText(companion.sex);
        birthday.setText(userCompanion.getDisplayBirthday());
        strengthStat.setText(tr(R.string.positive_bonus_percentage, userCompanion.attackPercentBonus));
        intStat.setText(tr(R.string.positive_bonus_percentage, userCompanion.spyAttackPercentBonus));
        // Family, group and breed are optional on the definition, and each label is hidden when
        // its value is null.
        if (companion.family != null) {
            familyText.setText(companion.family);
        } else {
            familyText.setVisibility(View.GONE);
        }
        if (companion.group != null) {
            groupText.setText(companion.group);
        } else {
            groupText.setVisibility(View.GONE);
        }
        if (companion.pet != null) {
            breedText.setText(companion.pet);
        } else {
            breedText.setVisibility(View.GONE);
        }
        // Compares the owned pet's raw sex value to FEMALE's value. Any other value, including an
        // unknown one, shows as male.
        if (userCompanion.sex == UserCompanion.Sex.FEMALE.value) {
            sex.setText(UserCompanion.Sex.FEMALE.toString());
            sex.setIcon(ata.squid.common.R.drawable.icon_female);
        } else {
            sex.setText(UserCompanion.Sex.MALE.toString());
            sex.setIcon(ata.squid.common.R.drawable.icon_male);
        }
        if (userCompanion.hasBirthdayToday()) {
            birthday.setIcon(ata.squid.common.R.drawable.icon_birthday_golden);
            birthdayBanner.setVisibility(View.VISIBLE);
            // Becomes true once a non-whitespace character is found, which means the name is worth
            // showing in the banner.
            boolean caughtBirthday = false;
            String displayName = userCompanion.getDisplayName(false);
            // Use the name in the banner only if it has a non-whitespace character
            for (int i = 0, len = displayName.length(); i < len; ) {
                int codePoint = displayName.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    caughtBirthday = true;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if (caughtBirthday) {
                birthdayBannerText.setText(tr(R.string.pet_info_happy_birthday_name, displayName));
            } else {
                birthdayBannerText.setText(R.string.pet_info_happy_birthday);
            }
        } else {
            birthday.setIcon(ata.squid.common.R.drawable.icon_birthday);
            birthdayBanner.setVisibility(View.GONE);
        }
        rarity.setText(companion.rarity);
        description.setText(companion.description);
        // The level goes into a formatted string that also describes the equip bonus.
        currentLevel.setText(tr(R.string.pet_info_level_equip_bonus, userCompanion.level));

        // A non-null position means the pet is equipped, so the button offers unequip in orange.
        // Otherwise it offers equip in green.
        if (null != userCompanion.position) {
            equipButton.setBackground(getResources().getDrawable(R.drawable.bt_orange_selector));
            equipButton.setText(R.string.pet_info_unequip);
            equipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tutorial advances on the tap itself, before and whatever the server
                    // answers.
                    updateTutorial();
                    core.companionManager.unequipCompanion(companion.companionId, new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {

                        @Override
                        public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                            if (getContext() == null || !isAdded()) {
                                return;
                            }

                            makeFragmentToast(getBaseActivity(), ATAApplication.sharedApplication.getApplicationContext(), tr(R.string.pet_info_unequipped_toast), Toast.LENGTH_LONG).show();
                            // Reloading reads the inventory again, so the button flips back to its
                            // green equip state.
                            loadView(companion.companionId);
                        }
                    });
                }
            });
        } else {
            equipButton.setBackground(getResources().getDrawable(R.drawable.bt_green_selector));
            equipButton.setText(R.string.pet_info_equip);
            equipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTutorial();
                    // If another pet is already equipped, the player confirms a switch. Otherwise
                    // this pet is equipped directly.
                    final UserCompanion existingEquippedCompanion = getEquippedCompanion();
                    if (null == existingEquippedCompanion) {
                        core.companionManager.equipCompanion(companion.companionId, new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {

                            @Override
                            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                if (getContext() == null || !isAdded()) {
                                    return;
                                }

                                makeFragmentToast(getBaseActivity(), ATAApplication.sharedApplication.getApplicationContext(), tr(R.string.pet_info_equipped_toast), Toast.LENGTH_LONG).show();
                                loadView(companion.companionId);
                            }
                        });
                    } else {
                        // OK runs the unequip-then-equip chain and closes the dialog; Cancel only
                        // closes it.
                        final InfoAlertDialog dialog = new InfoAlertDialog(getContext());
                        dialog.setTitleText(getString(R.string.default_alert_title));
                        dialog.setMessage(getString(R.string.switch_companion));
                        dialog.setOkListener(view -> {
                            switchEquippedCompanion(existingEquippedCompanion.companion_id, companion.companionId);
                            dialog.dismiss();
                        });
                        dialog.setCancelListener(view -> dialog.dismiss());
                        dialog.show();
                    }
                }
            });
        }

        // Only the container is hidden. The listener below is attached either way.
        if (ContentSettingsUtil.getSocialFeaturesDisabled()) {
            renameContainer.setVisibility(View.GONE);
        } else {
            renameContainer.setVisibility(View.VISIBLE);
        }
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arguments are the hint, the confirm and cancel labels, the length cap, the
                // confirm handler, a cancel handler and a title built from the pet's current
                // display name.
                showInputDialog(getBaseActivity(), tr(R.string.pet_info_rename_hint), R.string.rename, R.string._cancel, MAX_NAME_LENGTH, new InputAlertDialog.OnConfirmClickListener() {
                                    @Override
                                    public void handleMessage(View view, String msg) {
                                        // The text typed into the dialog is sent as the new
                                        // nickname for this companion.
                                        core.companionManager.changeCompanionUsername(msg, companion.companionId, new ProgressCallback<JSONObject>(getBaseActivity()) {
                                            @Override
                                            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                                                // The toast is requested even when no activity is
                                                // attached. The title update and reload run only
                                                // when one is present.
                                                BaseActivity activity = getBaseActivity();
                                                makeFragmentToast(activity, ATAApplication.sharedApplication.getApplicationContext(), "Name changed!", Toast.LENGTH_LONG).show();
                                                if (null != activity) {
                                                    // The title is read back from the inventory's
                                                    // nickname instead of using the typed text.
                                                    activity.setTitle(core.accountStore.getInventory().getPet(companion.companionId).nickname);
                                                    loadView(companion.companionId);
                                                }
                                            }
                                        });
                                    }
                                }, new View.OnClickListener(){

                                    // Cancel does nothing beyond what the dialog itself does.
                                    @Override
                                    public void onClick(View v) {
                                    }

                                }, tr(R.string.pet_info_rename_title,
                                userCompanion.getDisplayName(true)));
            }
        });
    }

    /**
     * Only inflates the layout and binds the widgets. updateView fills them later through
     * loadView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_pet, container, false);
        strengthStat = (StatImageView) view.findViewById(R.id.pet_info_strength_stat);
        intStat = (StatImageView) view.findViewById(R.id.pet_info_intelligence_stat);
        currentLevel = (MagicTextView) view.findViewById(R.id.pet_info_current_level);
        description = (MagicTextView) view.findViewById(R.id.pet_info_description);
        sex = (StatImageView) view.findViewById(R.id.pet_info_sex);
        birthday = (StatImageView) view.findViewById(R.id.pet_info_birthday);
        birthdayBanner = (RelativeLayout) view.findViewById(R.id.pet_info_birthday_banner);
        birthdayBannerText = (SupportMagicTextView) view.findViewById(R.id.pet_info_birthday_banner_text);
        renameContainer = view.findViewById(R.id.pet_info_rename_container);
        renameButton = (MagicTextView) view.findViewById(R.id.pet_info_rename_button);
        familyText = (SupportMagicTextView) view.findViewById(R.id.pet_info_family_text);
        groupText = (SupportMagicTextView) view.findViewById(R.id.pet_info_group_text);
        breedText = (SupportMagicTextView) view.findViewById(R.id.pet_info_breed_text);
        rarity = (StatImageView) view.findViewById(R.id.pet_info_rarity);
        equipButton = (MagicTextView) view.findViewById(R.id.pet_info_equip_button);
        tutorialArrow = (ImageView) view.findViewById(R.id.tutorial_arrow);
        return view;
    }

    /**
     * Acts only while the pet care questline is at the style-equipped step, so later taps do
     * nothing here. It moves the state up to COMPLETED, reports completion, stops and hides the
     * arrow, and plays the completion speech. The cast means the host activity must be a
     * PetActivity.
     */
    public void updateTutorial() {
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == PetCareQuestline.PET_STYLE_EQUIPPED) {
            // Complete the tutorial
            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PET_CARE, MiniTutorial.COMPLETED);
            MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.PET_CARE, core.accountStore, null);
            tutorialArrow.clearAnimation();
            tutorialArrow.setVisibility(View.GONE);
            ((PetActivity)getActivity()).playMollySpeechCompleted();
        }
    }

    @Override
    public void updateView() {
        // Needs the arguments set by newInstance. Without them getArguments returns null and this
        // call throws.
        loadView(getArguments().getInt("companionId"));

        // For the tutorial
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == PetCareQuestline.PET_STYLE_EQUIPPED) {
            // The arrow points at the equip button with a looping up-and-down animation until
            // updateTutorial clears it.
            tutorialArrow.setVisibility(View.VISIBLE);
            Animation animation =  AnimationUtils.loadAnimation( getContext(), R.anim.tutorial_button_up_down );
            tutorialArrow.startAnimation(animation);
        }
    }
}

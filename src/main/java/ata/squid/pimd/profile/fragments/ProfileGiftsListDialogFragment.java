/*
 * Lists every recent gift of a profile in a grid dialog. updateView reads the arguments and takes
 * the gifts and the owner's username from the cached OwnProfile or Profile model. It hands them to
 * GiftGridAdapter, whose cells fetch the item and sender avatar images and open ViewGiftFragment
 * when tapped. The gift message is passed to that fragment only for the own profile and is null
 * otherwise.
 */
package ata.squid.pimd.profile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.meta.ModelException;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.social.RecentGift;
import ata.squid.core.models.user.OwnProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;
import ata.squid.pimd.social.ViewGiftFragment;

import com.google.common.collect.ImmutableList;

/**
 * All the accepted gifts of a profile, of which the profile page shows one row. Arguments:
 * "user_id", "is_own_profile" (the own profile also shows each gift's message) and "title". The
 * gifts come from the profile the page has loaded.
 */
public class ProfileGiftsListDialogFragment extends BaseDialogFragment {

    /**
     * setStyle is called in the constructor so the no-title ItemDialog style applies before the
     * dialog is created.
     */
    public ProfileGiftsListDialogFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_list_dialog, container, false);
    }

    @Override
    protected void updateView() {
        // Absent keys read as 0 and false, so a dialog without these arguments looks up profile 0
        // as another player's.
        int userId = getArguments().getInt("user_id");
        boolean isOwnProfile = getArguments().getBoolean("is_own_profile");
        ((TextView) getView().findViewById(R.id.profile_list_dialog_title)).setText(getArguments().getString("title"));

        ImmutableList<RecentGift> gifts = null;
        String username;
        try {
            // For the own profile the username shown is the logged-in player's from the account
            // store. The model is read only for its gifts.
            if (isOwnProfile) {
                gifts = OwnProfile.get(OwnProfile.class, userId).recentGifts;
                username = core.accountStore.getPlayer().username;
            } else {
                Profile profile = Profile.get(Profile.class, userId);
                gifts = profile.recentGifts;
                username = profile.username;
            }
        } catch (ModelException e) {
            e.printStackTrace();
            return;
        }
        // A profile with no gifts loaded gives an empty grid instead of handing a null list to the
        // adapter.
        if (gifts == null) {
            gifts = ImmutableList.of();
        }
        ((GridView) getView().findViewById(R.id.profile_list_dialog_grid)).setAdapter(new GiftGridAdapter(gifts, username, isOwnProfile));
    }

    /**
     * Binds RecentGift entries into view_profile_gift cells through InjectorAdapter, which fills
     * GiftViewHolder's annotated views. username is the profile owner's name and is passed to
     * ViewGiftFragment as its second name.
     */
    class GiftGridAdapter extends Injector.InjectorAdapter<GiftViewHolder, RecentGift> {
        private final String username;
        private final boolean showMessage;

        GiftGridAdapter(ImmutableList<RecentGift> gifts, String username, boolean showMessage) {
            super(getActivity(), R.layout.view_profile_gift, GiftViewHolder.class, gifts);
            this.username = username;
            this.showMessage = showMessage;
        }

        @Override
        protected void bindView(int position, final RecentGift gift, View view, ViewGroup parent, GiftViewHolder holder) {
            // Both images load straight into the holder's views. The avatar call passes 0 where
            // the tutors list passes a superpower expiry date.
            core.mediaStore.fetchItemImage(gift.itemId, true, holder.giftImage);
            core.mediaStore.fetchAvatarImage(gift.avatarType, gift.avatarId, 0, true, holder.avatarImage);
            // The listener captures this gift and is set again on every bind, so a recycled cell
            // opens the gift it currently shows. The fragment tag is the class name.
            view.setOnClickListener(v -> ViewGiftFragment.newInstance(gift.username, username,
                    showMessage ? gift.message : null, gift.itemId, gift.userId)
                    .show(getActivity().getSupportFragmentManager(), ViewGiftFragment.class.getName()));
        }
    }

    static class GiftViewHolder {
        @Injector.InjectView(R.id.view_profile_gift_image) ImageView giftImage;
        @Injector.InjectView(R.id.view_profile_gift_avatar) ImageView avatarImage;
    }
}

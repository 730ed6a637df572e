/*
 * Lists the club members of a profile in a grid dialog. updateView uses the cached OwnProfile when
 * the id matches the logged-in player and the cached Profile otherwise. TutorsGridAdapter then
 * shows each member's avatar, and tapping one opens that member's profile and closes the dialog.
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
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.user.OwnProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

/**
 * All the tutors (club members) of a profile, of which the profile page shows one row. Arguments:
 * "user_id" and "title". The tutors come from the profile the page has loaded, the own one when
 * the id is the player's.
 */
public class ProfileTutorsListDialogFragment extends BaseDialogFragment {

    /**
     * The style is set before the dialog is created so it opens without a title in the ItemDialog
     * style.
     */
    public ProfileTutorsListDialogFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_list_dialog, container, false);
    }

    @Override
    protected void updateView() {
        int userId = getArguments().getInt("user_id");
        ((TextView) getView().findViewById(R.id.profile_list_dialog_title)).setText(getArguments().getString("title"));

        ImmutableList<Player> tutors;
        try {
            // Own versus other is decided here by comparing ids, so unlike the gifts dialog no
            // "is_own_profile" argument is needed. A missing "user_id" reads as 0.
            if (userId == core.accountStore.getPlayer().userId) {
                tutors = OwnProfile.get(OwnProfile.class, userId).clanMembers;
            } else {
                tutors = Profile.get(Profile.class, userId).clanMembers;
            }
        } catch (ModelException e) {
            e.printStackTrace();
            return;
        }
        // A profile with no member list yet shows an empty grid.
        if (tutors == null) {
            tutors = ImmutableList.of();
        }
        ((GridView) getView().findViewById(R.id.profile_list_dialog_grid)).setAdapter(new TutorsGridAdapter(tutors));
    }

    class TutorsGridAdapter extends Injector.InjectorAdapter<TutorViewHolder, Player> {

        TutorsGridAdapter(ImmutableList<Player> tutors) {
            super(getActivity(), R.layout.view_profile_allies, TutorViewHolder.class, tutors);
        }

        @Override
        protected void bindView(int position, final Player tutor, View view, ViewGroup parent, TutorViewHolder holder) {
            // The avatar is fetched with the member's superpower expiry date, unlike the gift
            // cells, which pass 0.
            core.mediaStore.fetchAvatarImage(tutor.avatarType, tutor.avatarId, tutor.superpowerExpireDate, true, holder.avatar);
            // The listener is set on every bind, so a recycled cell opens the member it currently
            // shows. The dialog is dismissed after the profile is started so it is not left over
            // the new screen.
            view.setOnClickListener(v -> {
                ViewProfileCommonActivity.startProfileActivity(getContext(), tutor.userId);
                dismiss();
            });
        }
    }

    static class TutorViewHolder {
        @Injector.InjectView(R.id.view_profile_allies_avatar) ImageView avatar;
    }
}

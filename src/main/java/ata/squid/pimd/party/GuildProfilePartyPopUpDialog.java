/*
 * Shows a no-title pop-up dialog for one club, with a GuildProfilePartyPopUpFragment as its child.
 * showGuildProfilePartyPopUp puts the club id into the arguments and shows the dialog.
 * onViewCreated then reuses the child fragment the framework restored, or builds one from the same
 * arguments. It hands the child this dialog and adds the child only when it is new. A tap on the
 * background dismisses; the inner container either swallows touches or, when the resource flag is
 * on, lets a drag dismiss through draggableViewShouldExit.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.widget.DraggableViewTouchListener;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;

public class GuildProfilePartyPopUpDialog extends BaseDialogFragment implements DraggableViewTouchListener.DraggableViewExitListener {

    GuildProfilePartyPopUpFragment guildProfilePartyPopUpFragment;

    /**
     * Arguments go through setArguments so the club id is still there when the framework recreates
     * the dialog.
     */
    private static GuildProfilePartyPopUpDialog instance(Bundle args) {
        GuildProfilePartyPopUpDialog dialog = new GuildProfilePartyPopUpDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static GuildProfilePartyPopUpDialog showGuildProfilePartyPopUp(FragmentManager fm, int club_id) {
        Bundle args = new Bundle();
        args.putInt("club_id", club_id);
        GuildProfilePartyPopUpDialog dialog = GuildProfilePartyPopUpDialog.instance(args);

        // Shown under the tag "1000", the same tag PartyDetailsDialog uses.
        dialog.show(fm, String.valueOf(1000));
        return dialog;
    }

    @Override
    public void draggableViewShouldExit() {
        dismiss();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.GuildProfilePartyPopUpDialog);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guild_profile_party_popup_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        if (core.techTree == null) {
            // No game data loaded, so close without setting anything up.
            setShowsDialog(false);
            dismiss();
            return;
        }

        Bundle args = getArguments();
        // After recreation the framework brings back the child it had added, so looking it up by
        // container id avoids adding a second copy on top of it.
        guildProfilePartyPopUpFragment = (GuildProfilePartyPopUpFragment) getChildFragmentManager().findFragmentById(R.id.guild_profile_party_popup_fragment_container);
        boolean restored = guildProfilePartyPopUpFragment != null;
        if (!restored) {
            guildProfilePartyPopUpFragment = PimdFragmentFactory.createGuildProfilePartyFragment(args);
        }

        // Runs on both paths: a restored child starts with a null dialog field, and its buttons
        // call dismiss on that field.
        guildProfilePartyPopUpFragment.setDialog(this);

        if (!restored) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.guild_profile_party_popup_fragment_container, guildProfilePartyPopUpFragment,null);
            transaction.commitAllowingStateLoss();
        }

        // Don't dismiss when clicking inside the container.
        view.findViewById(R.id.guild_profile_party_popup_container).setOnTouchListener((v, motionEvent) -> true);

        // Exit on click
        view.setOnClickListener(this::dismissFromBackground);
        // A view keeps only one touch listener, so when this flag is on the drag listener replaces
        // the touch-swallowing lambda set above.
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
            view.findViewById(R.id.guild_profile_party_popup_container).setOnTouchListener(new DraggableViewTouchListener(this));
        }
    }

    /**
     * Takes the tapped view only to match View.OnClickListener for the method reference; the view
     * is ignored.
     */
    private void dismissFromBackground(View backgroundContainer) {
        dismiss();
    }
}

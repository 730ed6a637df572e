/*
 * Shows a title-less menu dialog whose buttons open the forum, account, help, feedback and
 * settings screens. Touches on the inner container are consumed, while taps elsewhere on the root
 * dismiss the dialog. While resumed, the fragment listens to Helpfish for the unread message count
 * and shows or hides a badge beside feedback. The badge views are looked up in onViewCreated,
 * which the lifecycle runs before onResume registers the listener that uses them.
 */
package ata.squid.pimd.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.helpfish.Helpfish;
import ata.helpfish.OnNewMessagesNumberChangedListener;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.FeedbackCommonActivity;
import ata.squid.common.HelpCommonActivity;
import ata.squid.common.SettingsCommonActivity;
import ata.squid.common.link.AccountManagementCommonActivity;
import ata.squid.common.social.ForumCommonActivity;
import ata.squid.pimd.R;

public class HomeHamburgerDialogFragment extends BaseDialogFragment implements OnNewMessagesNumberChangedListener {
    public static HomeHamburgerDialogFragment newInstance() {
        return new HomeHamburgerDialogFragment();
    }

    /**
     * Assigned in onViewCreated and read by onNewMessagesNumberChanged, which can only be called
     * after onResume has registered this fragment.
     */
    private TextView feedbackBadge;
    private View feedbackBadgeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.home_hamburger_dialog, container, false);
        // Prevent touches going to lower levels
        view.findViewById(R.id.container).setOnTouchListener((v, event) -> true);
        // Clicks that reach the root, meaning outside the consuming container, close the dialog.
        view.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each button starts its target screen and then dismisses the dialog so it does not stay
        // over the new screen.
        view.findViewById(R.id.hamburger_forum_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ActivityUtils.appIntent(ForumCommonActivity.class));
                dismiss();
            }
        });
        view.findViewById(R.id.hamburger_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ActivityUtils.appIntent(AccountManagementCommonActivity.class));
                dismiss();
            }
        });
        view.findViewById(R.id.hamburger_help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(HelpCommonActivity.viewHelp(
                        HomeHamburgerDialogFragment.this.getActivity(),
                        HelpCommonActivity.HELP_TOPIC.INDEX));
                dismiss();
            }
        });
        view.findViewById(R.id.hamburger_feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackCommonActivity.start(getActivity());
                dismiss();
            }
        });
        view.findViewById(R.id.hamburger_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = ActivityUtils.appIntent(SettingsCommonActivity.class);
                // Passes the player's username, read from core.accountStore, to the settings
                // screen as the "username" extra.
                settings.putExtra("username", core.accountStore.getPlayer().username);
                startActivity(settings);
                dismiss();
            }
        });

        feedbackBadgeContainer = view.findViewById(R.id.feedback_badge_container);
        feedbackBadge = (TextView) view.findViewById(R.id.feedback_badge);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the badge is only updated while the fragment
        // is in the foreground and its views exist.
        Helpfish.addOnNewMessagesNumberChangedListener(this);
    }

    @Override
    public void onPause() {
        Helpfish.removeOnNewMessagesNumberChangedListener(this);
        super.onPause();
    }

    @Override
    public void onNewMessagesNumberChanged(int newMessagesNumber) {
        // A count above zero shows the badge with that number, e.g. 3 shows "3"; zero or a
        // negative count hides the whole container.
        if (newMessagesNumber > 0) {
            feedbackBadgeContainer.setVisibility(View.VISIBLE);
            feedbackBadge.setText(Integer.toString(newMessagesNumber));
        } else {
            feedbackBadgeContainer.setVisibility(View.GONE);
        }
    }
}

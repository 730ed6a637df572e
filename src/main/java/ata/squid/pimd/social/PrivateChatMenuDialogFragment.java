/*
 * Shows an untitled pop-up menu with a transparent window for a private chat, acting on the other
 * user whose id comes from the fragment arguments under "other_user_id". Its buttons start a new
 * conversation, the other user's profile, a gift screen or their wall, each through
 * startFragmentActivity, and then dismiss the menu. The host activity must implement
 * BlockUserListener. onAttach stores the host, and the block button and its confirmation dialog
 * read and update the blocked state through it. A tap outside the inner container closes the menu,
 * while touches inside the container are consumed.
 */
package ata.squid.pimd.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.util.DebugLog;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.pimd.R;

import com.safedk.android.utils.Logger;

public class PrivateChatMenuDialogFragment extends BaseDialogFragment {

  /**
   * Host activity, set by the cast in onAttach. It supplies the current blocked flag and is told
   * the new flag after the user confirms.
   */
  protected BlockUserListener callback;

  public static PrivateChatMenuDialogFragment newInstance() {
    return new PrivateChatMenuDialogFragment();
  }

  public PrivateChatMenuDialogFragment() {
    super();
  }

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    // Returns empty creation extras instead of extras built from the fragment's arguments or
    // activity.
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast fails for a host that does not implement the interface, and the exception is
    // rethrown with a message that names the host.
    try {
      this.callback = (BlockUserListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement BlockUserListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Drops the dialog title and applies the ItemDialog theme. It runs in onCreate so the style is
    // in place before onCreateDialog builds the dialog.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ItemDialog);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Clears the window background so that only the inflated layout draws and the area around it
    // shows what lies behind.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.private_chat_menu_dialog, container, false);
    // The inner container returns true for every touch, so taps inside it that miss a button never
    // reach the root's click listener. Taps on the root outside the container dismiss the menu.
    v.findViewById(R.id.container).setOnTouchListener((view, event) -> consumeTouch(view, event));
    v.setOnClickListener((view) -> dismissOnClick(view));
    return v;
  }

  private static boolean consumeTouch(View v, MotionEvent ev) {
    return true;
  }

  private void dismissOnClick(View v) {
    dismiss();
  }

  // Starts the activity for the given intent, skipping null intents
  private static void startFragmentActivity(Fragment fragment, Intent intent) {
    // Writes a fixed trace line on every call, including when the intent is null.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    fragment.startActivity(intent);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.private_chat_menu_add_people_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Any exception while building or starting the intent is logged with its message, and the
        // menu is still dismissed afterwards.
        try {
          Intent intent = new Intent(getActivity(), NewConversationActivity.class);
          intent.putExtra("first_user_id", getArguments().getInt("other_user_id"));
          startFragmentActivity(PrivateChatMenuDialogFragment.this, intent);
        } catch (Exception e) {
          DebugLog.e("Can't start new conversation activity", e.getLocalizedMessage());
        }
        PrivateChatMenuDialogFragment.this.dismiss();
      }
    });
    view.findViewById(R.id.private_chat_menu_profile_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // viewProfile builds the intent, and a null result is skipped instead of started.
        startFragmentActivity(PrivateChatMenuDialogFragment.this,
            ViewProfileCommonActivity.viewProfile(getActivity(), getArguments().getInt("other_user_id")));
        PrivateChatMenuDialogFragment.this.dismiss();
      }
    });
    view.findViewById(R.id.private_chat_menu_gift_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SendGiftActivity.class);
        // SendGiftActivity reads the recipient under this same "to_user_id" key and falls back to
        // -1 when it is absent.
        intent.putExtra("to_user_id", getArguments().getInt("other_user_id"));
        startFragmentActivity(PrivateChatMenuDialogFragment.this, intent);
        PrivateChatMenuDialogFragment.this.dismiss();
      }
    });
    view.findViewById(R.id.private_chat_menu_wall_btn).setOnClickListener(
        new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Passes the id and the "other_user_name" argument to viewWall. The name is null if that
        // argument was never set.
        startFragmentActivity(PrivateChatMenuDialogFragment.this,
            WallCommonActivity.viewWall(getArguments()
                .getInt("other_user_id"),
                getArguments().getString("other_user_name"), false));
        PrivateChatMenuDialogFragment.this.dismiss();
      }
    });
    registerBlockButton(view);
  }

  public void registerBlockButton(View v) {
    // The state is read once, when the view is created. The button shows the action a tap would
    // take: an unblocked user gets an orange "Block" button, and a blocked user gets a green
    // "Unblock" button.
    final boolean blocked = callback.getCommentsBlocked();
    final boolean willBlock = !blocked;

    View block_button = v.findViewById(R.id.private_chat_menu_block_btn);
    ((TextView) block_button).setBackgroundResource(willBlock ? R.drawable.bt_orange : R.drawable.bt_green);
    ((TextView) block_button).setText(willBlock ? "Block" : "Unblock");
    block_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The confirmation dialog is attached to the activity, so it stays open after this menu is
        // dismissed on the next line.
        showBlockUserDialog(getActivity());
        PrivateChatMenuDialogFragment.this.dismiss();
      }
    });
  }

  public InfoAlertDialog showBlockUserDialog(Activity a) {
    // The state is read again here instead of reusing registerBlockButton's value, so the dialog's
    // text and action match the state at tap time.
    final boolean willBlock = !callback.getCommentsBlocked();
    int block_string_id = willBlock ? R.string.view_profile_block : R.string.view_profile_unblock;

    return ActivityUtils.showConfirmationDialog(a,
        ActivityUtils.tr(willBlock ? R.string.view_profile_block_confirmation : R.string.view_profile_unblock_confirmation),
        block_string_id,
         new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Runs only when the user confirms. It sends the new block flag for the other user to
            // the privacy manager with null as the third argument, then passes the same flag to
            // the host.
            core.privacyManager.commentsSetBlockedUser(getArguments().getInt("other_user_id"), willBlock, null);
            callback.updateCommentsBlocked(willBlock);
          }
        });
  }

  /**
   * Contract the host activity must implement: report whether the other user is blocked, and
   * accept the new flag after a confirmed change.
   */
  public interface BlockUserListener {
    public boolean getCommentsBlocked();

    public void updateCommentsBlocked(boolean block);
  }
}

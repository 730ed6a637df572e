/*
 * Item-details dialog variant that shows a two-button group for buying one or buying more. Each
 * button runs its caller-supplied listener when one is set, then removes the fragment with a
 * fragment transaction. A tap on the root view outside the content container dismisses the dialog.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

public class ItemDetailsDialogWithBuyButton extends ItemDetailsCommonDialog {
  private View.OnClickListener buyOneListener;
  private View.OnClickListener buyMoreListener;

  /**
   * Listeners are stored as fields, not in the arguments, so a recreated fragment has them null
   * and the buy buttons then only close the dialog.
   */
  public static ItemDetailsDialogWithBuyButton instance(int itemId, View.OnClickListener buyOneListener, View.OnClickListener buyMoreListener) {
    ItemDetailsDialogWithBuyButton frag = new ItemDetailsDialogWithBuyButton();
    // The arguments carry only the item id produced by the shared createArgs.
    frag.setArguments(ItemDetailsCommonDialog.createArgs(itemId));
    frag.buyOneListener = buyOneListener;
    frag.buyMoreListener = buyMoreListener;
    return frag;
  }

  // Swallows touches on the content so they don't reach the root view's dismiss
  private static boolean consumeTouch(View view, MotionEvent event) {
    // Returning true marks every touch event as handled, whatever its action.
    return true;
  }

  @NonNull
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    // Empty extras mean ViewModels made through the default factory get no arguments from this
    // fragment.
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
      ((LinearLayout)view.findViewById(R.id.item_details_2_button_group)).setVisibility(View.VISIBLE);
      MagicTextView getOneButton = view.findViewById(R.id.item_details_get_one_button_2);
      MagicTextView getMoreButton = view.findViewById(R.id.item_details_get_more_button_2);

      getOneButton.setOnClickListener(
        v -> {
          // The listener runs first and the fragment is removed afterwards, whether or not a
          // listener was supplied.
          if (buyOneListener != null) buyOneListener.onClick(v);
          // Removal goes through the activity's support fragment manager, so the dialog must still
          // be attached to an activity when the button is tapped.
          FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          ft.remove(this);
          ft.commit();
        }
      );
      getMoreButton.setOnClickListener(
        v -> {
          if (buyMoreListener != null) buyMoreListener.onClick(v);
          FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          ft.remove(this);
          ft.commit();
        }
      );

      // The method reference fits View.OnTouchListener's (View, MotionEvent) -> boolean signature.
      view.findViewById(R.id.container).setOnTouchListener(ItemDetailsDialogWithBuyButton::consumeTouch);
      view.setOnClickListener(v -> dismiss());
  }
}

/*
 * Shows the player's current allies with their cost and bonuses, and lets them open a profile,
 * drop an ally for a refund, or go to the hire screen. onLogin runs the subclass content hook,
 * sets the empty view and calls refresh, which hides the list and fetches the clan through
 * ClanUICallback. Each clan result replaces the adapter with one holding the whole list as a
 * single page. Dropping takes two server calls: a refund quote shown in a confirmation dialog,
 * then the drop itself, whose reported refund is shown before the list reloads.
 */
package ata.squid.common.allies;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Ally;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class MyAlliesCommonActivity extends BaseActivity {
  public abstract void setMyAlliesContent();

  @InjectView(R.id.my_allies_loading)
  public View loadingIndicator;

  @InjectView(R.id.my_allies_hire_more)
  public View hireMoreButton;

  @InjectView(R.id.my_allies_count)
  public TextView allyCount;

  @InjectView(saveState = true, value = R.id.my_allies_list)
  public AmazingListView allyList;

  public AlliesAdapter createNewAdapter(ImmutableList<Ally> myAllies) {
    return new AlliesAdapter(myAllies);
  }

  @Override
  public void onLogin() throws FriendlyException {
    // The subclass hook runs before any injected view is used.
    setMyAlliesContent();
    setTitle(R.string.your_allies_title);

    View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
    emptyView.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {}});
    allyList.setEmptyView(emptyView,
        ActivityUtils.tr(R.string.allies_empty));

    refresh();

    hireMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the hire screen through ActivityUtils.appIntent, passing the abstract
        // HireAlliesCommonActivity class.
        Intent intent = ActivityUtils.appIntent(HireAlliesCommonActivity.class);
        startActivity(intent);
      }
    });
  }

  /**
   * Hides the list and shows the loading indicator; ClanUICallback swaps them back once the
   * request completes.
   */
  public void refresh() {
    allyList.setVisibility(View.GONE);
    loadingIndicator.setVisibility(View.VISIBLE);

    core.userManager.getClan(new ClanUICallback());
  }

  /**
   * Receives the clan fetch result and owns the switch between the loading indicator and the list.
   */
  public class ClanUICallback extends BaseActivity.UICallback<ImmutableList<Ally>> {

    @Override
    public void onComplete() {
      allyList.setVisibility(View.VISIBLE);
      loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onResult(ImmutableList<Ally> allies) {
      // Each result gets a fresh adapter rather than updating the old one, so rows removed on the
      // server disappear.
      AmazingAdapter newAdapter = createNewAdapter(allies);
      allyList.setAdapter(newAdapter);
      // The clan arrives in one response, so the adapter is told there are no further pages to
      // request.
      newAdapter.notifyNoMorePages();
    }
  }

  public class AlliesAdapter extends AmazingAdapter<ViewHolder, Ally> {
    public AlliesAdapter(List<Ally> contentList) {
        super(MyAlliesCommonActivity.this, R.layout.my_allies_item, ViewHolder.class, contentList);
    }

      /**
       * Fills a row from the ally and attaches the profile and drop actions, each capturing that
       * row's ally.
       */
      @Override
      public void bindView(final int index, final Ally ally, View view, ViewGroup parent, ViewHolder holder){
          holder.username.setText(ally.username);
          core.mediaStore.fetchAvatarImage(ally.avatarType, ally.avatarId, ally.superpowerExpireDate, true, holder.avatar);
          holder.value.setText(TunaUtility.formatDecimal(ally.cost));
          holder.attackBonus.setText(TunaUtility.formatDecimal(ally.bonus.attack));
          holder.spyAttackBonus.setText(TunaUtility.formatDecimal(ally.bonus.spyAttack));

          holder.avatar.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  ViewProfileCommonActivity.startProfileActivity(MyAlliesCommonActivity.this, ally.userId);
              }
          });

          holder.dropButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Drops in two steps: first fetches the refund the drop would yield and asks the
                  // user to confirm with that amount, and only on confirmation performs the drop.
                  core.purchaseManager.refundForDropClanMember(ally.userId, new BaseActivity.UICallback<Long>() {
                      @Override
                      public void onResult(final Long refund) throws FriendlyException {
                          ActivityUtils.showConfirmationDialog(MyAlliesCommonActivity.this, ActivityUtils.tr(R.string.allies_drop_confirmation, refund), new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  core.purchaseManager.dropClanMember(ally.userId, new ProgressCallback<Long>(ActivityUtils.tr(R.string.allies_dropping)) {
                                      @Override
                                      public void onResult(Long refund) throws FriendlyException {
                                          // Shows the refund reported by the drop call itself,
                                          // then reloads the whole clan so the dropped ally is
                                          // gone.
                                          ActivityUtils.showAlertDialog(MyAlliesCommonActivity.this, ActivityUtils.tr(R.string.allies_refund_amount, refund));
                                          refresh();
                                      }
                                  });
                              }
                          });
                      }
                  });
              }
          });
      };
  }

  /**
   * Row views injected from my_allies_item; unlike the hire screen's holder, the drop control is
   * bound here as a field.
   */
  static public class ViewHolder {
      @InjectView(R.id.my_allies_item_username)
      public TextView username;
      @InjectView(R.id.my_allies_item_avatar)
      public ImageView avatar;
      @InjectView(R.id.my_allies_item_value)
      public TextView value;
      @InjectView(R.id.my_allies_item_attack_bonus)
      public TextView attackBonus;
      @InjectView(R.id.my_allies_item_spy_attack_bonus)
      public TextView spyAttackBonus;
      @InjectView(R.id.my_allies_item_drop)
      public View dropButton;
  }
}

/*
 * Lets a logged-in player search for allies to hire within a cost range and hire them from a paged
 * list. onLogin derives a default maximum cost from the bank balance and restores or fills the
 * max-cost field. It wires both the keyboard action and the search button so that each ends in
 * refresh. refresh installs a fresh adapter, whose page requests call the user manager's cost
 * search with minCost, maxCost, limit and an offset of page times limit, appending each returned
 * page to the list. Subclasses must implement setHireAlliesContent and may override
 * createNewAdapter and getMinAllyHire.
 */
package ata.squid.common.allies;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Ally;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class HireAlliesCommonActivity extends BaseActivity {

  /**
   * Cost bounds sent with every search; minCost stays 0 unless setMinCost is called, while a
   * maxCost of 0 tells onLogin to derive a default.
   */
  private long minCost = 0;
  private long maxCost = 0;
  /**
   * Page size for the search; it also scales the page number into an offset, so page 2 with limit
   * 25 starts at 50.
   */
  private int limit = 25;

  @InjectView(R.id.hire_allies_loading)
  protected View loading;

  @InjectView(saveState = true, value = R.id.hire_allies_list)
  protected AmazingListView listView;

  @InjectView(R.id.hire_allies_search_max)
  protected EditText maxField;
  @InjectView(R.id.hire_allies_search)
  protected View searchButton;

  /**
   * Floor applied to the default max cost computed in onLogin; subclasses may override it.
   */
  public long getMinAllyHire() { return 15000; }
  public abstract void setHireAlliesContent();
  public HireAlliesAdapter createNewAdapter() {
    return new HireAlliesAdapter(new ArrayList<Ally>());
  }

  @Override
  public void onLogin() {
    setTitle(R.string.allies_title);

    // Seeds only when no max cost is set yet; the default is a third of the balance, raised to the
    // floor, e.g. a balance of 30000 gives 10000, raised to 15000, while 90000 gives 30000.
    if (getMaxCost() == 0) {
      long oneThird = this.core.accountStore.getBankAccount().getBalance() / 3;
      if (getMinAllyHire() > oneThird)
        setMaxCost(getMinAllyHire());
      else
        setMaxCost(oneThird);
    }

    // A field value saved in onPause wins over the computed default; otherwise the default is
    // written and the cursor placed after its last digit.
    boolean restored = loadEditTextState(maxField, "maxField");
    if (!restored) {
      String txt = ""  + getMaxCost();
      maxField.setText(txt);
      maxField.setSelection(txt.length());
    }

    final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

    maxField.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Routes the keyboard's editor action through the search button so both paths share
            // the same parsing and refresh, and returns true to consume the action.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Force focus and click on the search button
            searchButton.requestFocus();
            searchButton.performClick();
            return true;
          }
        });

    View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
    emptyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {}
    });

    listView.setEmptyView(emptyView,
        ActivityUtils.tr(R.string.allies_hire_empty));

    // A new adapter starts with an empty list and is flagged as possibly having more pages, so
    // rows arrive through onNextPageRequested.
    AmazingAdapter newAdapter = createNewAdapter();
    listView.setAdapter(newAdapter);
    newAdapter.notifyMayHaveMorePages();

    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Text that is empty, non-numeric or outside the long range falls back to the whole bank
        // balance, which is written back so the field matches the search.
        try {
          setMaxCost(Long.valueOf(maxField.getText().toString()));
        } catch (NumberFormatException e) {
          setMaxCost(HireAlliesCommonActivity.this.core.accountStore.getBankAccount().getBalance());
          maxField.setText("" + getMaxCost());
        }
        refresh();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();

    saveEditTextState(maxField, "maxField");
  }

  /**
   * Hides the list behind the loading view until a page result arrives; the new adapter drops
   * earlier rows and restarts paging from its first page.
   */
  public void refresh() {
    loading.setVisibility(View.VISIBLE);
    listView.setVisibility(View.GONE);

    AmazingAdapter newAdapter = createNewAdapter();
    listView.setAdapter(newAdapter);
    newAdapter.notifyMayHaveMorePages();
  }

  public int getLimit() { return limit; }
  public long getMaxCost() { return maxCost; }
  public long getMinCost() { return minCost; }
  public void setLimit(int x) { limit = x; }
  public void setMaxCost(long x) { maxCost = x; }
  public void setMinCost(long x) { minCost = x; }

  /**
   * Accumulates search results page by page into its content list and binds each ally to a
   * my_allies_item row with a hire action.
   */
  public class HireAlliesAdapter extends AmazingAdapter<ViewHolder, Ally> {

    public HireAlliesAdapter(List<Ally> contentList) {
      super(HireAlliesCommonActivity.this, R.layout.my_allies_item, ViewHolder.class, contentList);
    }

    @Override
    public void onNextPageRequested(int page) {
      // The offset is page times limit, so consecutive pages do not overlap as long as limit is
      // unchanged.
      core.userManager.searchClanMembersByCost(getMinCost(), getMaxCost(), getLimit(), page*getLimit(), new UICallback<ImmutableList<Ally>>() {
        @Override
        public void onFailure(RemoteClient.Failure failure) {
          super.onFailure(failure);
          notifyNoMorePages();
        }

        @Override
        public void onResult(ImmutableList<Ally> result) {
          // Results are appended, not replaced; an empty page marks the end of paging.
          contentList.addAll(result);
          nextPage();
          notifyDataSetChanged();
          if (result.size() > 0)
            notifyMayHaveMorePages();
          else
            notifyNoMorePages();
          loading.setVisibility(View.GONE);
          listView.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void bindView(final int index, final Ally ally, View view, ViewGroup parent, ViewHolder holder){

      holder.username.setText(ally.username);
      holder.username.setUserId(ally.userId);
      core.mediaStore.fetchAvatarImage(ally.avatarType, ally.avatarId, ally.superpowerExpireDate, true, holder.avatar);
      holder.value.setText(TunaUtility.formatDecimal(ally.cost));
      holder.attackBonus.setText(TunaUtility.formatDecimal(ally.bonus.attack));
      holder.spyAttackBonus.setText(TunaUtility.formatDecimal(ally.bonus.spyAttack));

      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewProfileCommonActivity.startProfileActivity(HireAlliesCommonActivity.this, ally.userId);
        }
      });

      // The item layout's drop control serves as the hire button on this screen.
      view.findViewById(R.id.my_allies_item_drop).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          core.purchaseManager.buyClanMember(ally.userId, new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.allies_hiring)) {
            @Override
            public void onResult(Void ignore) throws ModelException {
              // Removes the row at the index captured when it was bound, then redraws the list.
              contentList.remove(index);
              HireAlliesAdapter.this.notifyDataSetChanged();

              Toast toast = ActivityUtils.makeToast(HireAlliesCommonActivity.this, ActivityUtils.tr(R.string.allies_hired_success), Toast.LENGTH_SHORT);
              toast.show();
            }
          });
        }
      });
    }
  }

  /**
   * Row views injected from my_allies_item; the username view is a UserNameTextView so it can also
   * carry the ally's user id.
   */
  static public class ViewHolder {
    @InjectView(R.id.my_allies_item_username)
    public UserNameTextView username;
    @InjectView(R.id.my_allies_item_avatar)
    public ImageView avatar;
    @InjectView(R.id.my_allies_item_value)
    public TextView value;
    @InjectView(R.id.my_allies_item_attack_bonus)
    public TextView attackBonus;
    @InjectView(R.id.my_allies_item_spy_attack_bonus)
    public TextView spyAttackBonus;
  }
}

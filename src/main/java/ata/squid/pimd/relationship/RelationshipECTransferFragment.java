/*
 * Runs a no-title dialog where the player picks how many ECs to gift to their relationship
 * partner. The constructor builds the choices once, from 1 up to the bank account's points capped
 * at 1000. The nested adapter shows them in a spinner and tags each row with its amount, and each
 * selection copies that tag into currentMultiple. The transfer button confirms the amount, then
 * hands it to the couple manager and shows the server's reply. onViewCreated binds the views that
 * onStart then fills, so it must run first.
 */
package ata.squid.pimd.relationship;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.TreeSet;

public class RelationshipECTransferFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {

  /**
   * Ascending amounts offered in the spinner, frozen at construction; its size drives the adapter
   * count and whether the spinner is enabled.
   */
  protected final ImmutableList<Long> multiples;
  protected BankAccount bankAccount;

  protected TextView pointsAmount;
  protected Spinner pointsSpinner;
  /**
   * Amount the transfer button sends; replaced by the tag of the row reported in each
   * onItemSelected call.
   */
  protected Long currentMultiple;

  public RelationshipECTransferFragment() {
    TreeSet<Long> multiples = Sets.newTreeSet();
    bankAccount = core.accountStore.getBankAccount();

    // Caps the choices at 1000: 250 points gives 1..250, 5000 points gives 1..1000, and zero or
    // fewer points leaves the list empty.
    long maxPoints = bankAccount.getPoints() > 1000 ? 1000 : bankAccount.getPoints();

    for (long x = 1; x <= maxPoints; x++) {
      multiples.add(x);
    }
    this.multiples = ImmutableList.copyOf(multiples);
    currentMultiple = 10L;
  }

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Removes the dialog title bar; theme 0 keeps the default theme for that style.
    this.setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.relationship_ec, container, false);
  }

  /**
   * Adapter over the outer multiples list; every row view carries its amount as a tag so selection
   * can read the value back.
   */
  public class ECTransferAdapter extends BaseAdapter implements SpinnerAdapter {

    public int getCount() {
      return multiples.size();
    }

    public Long getItem(int position) {
      return multiples.get(position);
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      Long points = getItem(position);

      // Reuses the recycled row when the spinner passes one and inflates only when it is null.
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.relationship_ec_item, parent, false);
      }

      convertView.setTag(getItem(position));

      TextView pointsText = convertView.findViewById(R.id.relationship_ec_item_points);
      pointsText.setText(TunaUtility.formatDecimal(points));

      return convertView;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Takes the amount from the tag set in getView, so it always matches the row that was drawn.
    currentMultiple = (Long) view.getTag();
  }

  @Override
  public void onStart() {
    super.onStart();

    pointsAmount.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));

    pointsSpinner.setOnItemSelectedListener(this);
    pointsSpinner.setAdapter(new ECTransferAdapter());

    // With a single choice (exactly one point) there is nothing to pick, so the spinner is
    // disabled.
    if (multiples.size() == 1) {
      pointsSpinner.setEnabled(false);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    pointsSpinner = (Spinner) view.findViewById(R.id.relationship_ec_spinner);
    pointsAmount = (TextView) view.findViewById(R.id.relationship_ec_points);
    view.findViewById(R.id.relationship_ec_cancel_button).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
    view.findViewById(R.id.relationship_ec_transfer_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final BaseActivity activity = (BaseActivity) getActivity();
        // Captured before the confirmation dialog opens, so a later change of selection cannot
        // alter the pending transfer.
        final int amountEcTransfer = currentMultiple.intValue();
        String message = "Are you sure you want to gift " + amountEcTransfer + " ECs to "
            + core.coupleManager.getPartnerUsername() + "?";

        ActivityUtils.showConfirmationDialog(activity, message, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The progress callback comes from the hosting activity; onResult shows the server's
            // response text as the amount sent.
            core.coupleManager.transferEC(amountEcTransfer, activity.
                new ProgressCallback<String>("Gifting ECs") {
                  @Override
                  public void onResult(String response) throws RemoteClient.FriendlyException {
                    ActivityUtils.showAlertDialog(activity, "You sent " + response + " ECs to "
                        + core.coupleManager.getPartnerUsername());
                  }
                });

            // Closes the dialog as soon as the request starts; the result alert is tied to the
            // activity, not to this fragment.
            dismiss();
          }
        });
      }
    });
  }

}

/*
 * Hosts the help-desk screens in one retained container: the ticket list first, then create-ticket
 * and ticket screens pushed onto the child back stack. It implements the helper callbacks the
 * child screens call, polls through Helpfish only while resumed, and offers moveBackward so the
 * host can route back presses.
 */
package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.Helpfish;
import ata.helpfish.R;

public abstract class BaseHelpfishFragment extends Fragment implements BaseCreateTicketFragment.CreateTicketHelper, TicketsListFragment.TicketsListHelper {

    public BaseHelpfishFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hf_fragment_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adds the list only when the container holds no screen yet.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.content, TicketsListFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with endPolling in onPause, so polling is started only while this screen is
        // resumed.
        Helpfish.startPolling(this);
    }

    @Override
    public void onPause() {
        Helpfish.endPolling(this);
        super.onPause();
    }

    @Override
    public void createTicket() {
        replaceFragment(CreateTicketFragment.newInstance());
    }

    @Override
    public void openTicket(long ticketId) {
        replaceFragment(TicketFragment.newInstance(ticketId));
    }

    @Override
    public void onTicketCreated(long ticketId) {
        // Pops the create screen synchronously before pushing the ticket, so going back from the
        // ticket returns to the list instead of to the create form.
        getChildFragmentManager().popBackStackImmediate();
        openTicket(ticketId);
    }

    /**
     * Returns true when it popped a child screen; returns false at the list, leaving the back
     * press to the caller.
     */
    public boolean moveBackward() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            Utils.hideKeyboard(getActivity());
            manager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    private void replaceFragment(Fragment fragment) {
        // Each screen goes on the back stack so moveBackward can undo it; commitAllowingStateLoss
        // lets the change go through even after state is saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}

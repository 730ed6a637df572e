/*
 * Lets the user type a first message and create a ticket from it, even if this fragment is
 * recreated while the request is in flight. sendMessage starts the request through HelpfishService
 * with a Receiver and parks the message and Receiver in a retained, view-less NestedFragment. A
 * new instance of this fragment finds that child in onCreate and points the Receiver's weak
 * reference at itself. The Receiver then reports success to the CreateTicketHelper, or on failure
 * clears the child and the sending state. mIsSending and mMessage track whether such a child
 * exists.
 */
package ata.helpfish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.model.Ticket;

import java.lang.ref.WeakReference;

public abstract class BaseCreateTicketFragment extends Fragment {

    private static final String TAG = BaseCreateTicketFragment.class.getSimpleName();

    private static final String TAG_NESTED_FRAGMENT = "nested_fragment";

    /**
     * True while a create request is pending; it blocks a second send and disables the button.
     */
    protected boolean mIsSending;

    /**
     * Text of the pending request, or null when none; restored from the nested fragment.
     */
    protected String mMessage;

    /**
     * Receives the new ticket's id; set in onAttach.
     */
    private CreateTicketHelper mHelper;

    private EditText mMessageView;

    private View mSendButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment, or the activity when there is none, must implement
        // CreateTicketHelper, or the cast throws ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mHelper = (CreateTicketHelper) parentFragment;
        } else {
            mHelper = (CreateTicketHelper) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // A child under this tag means an earlier instance of this fragment started a request.
        NestedFragment fragment = (NestedFragment) getChildFragmentManager().findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (fragment != null && fragment.receiver == null) {
            // Restored by the system without its receiver; the request it tracked is gone.
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragment = null;
        }
        if (fragment != null) {
            // Reconnects the pending callback to this instance, since the old weak reference
            // points at the destroyed one.
            fragment.receiver.fragment = new WeakReference<BaseCreateTicketFragment>(BaseCreateTicketFragment.this);
            mIsSending = true;
            mMessage = fragment.message;
        } else {
            mIsSending = false;
            mMessage = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hf_fragment_create_ticket, container, false);
        mMessageView = (EditText) view.findViewById(R.id.text_message);
        // The keyboard's send action and the button both lead to sendMessage.
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            } else {
                return false;
            }
        });
        mSendButton = view.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(v -> sendMessage());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showKeyboardTo(mMessageView);
    }

    private void sendMessage() {
        // Ignores repeat taps while a request is pending; text that is empty after trimming is
        // ignored too.
        if (mIsSending) {
            return;
        }
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }

        Log.d(TAG, "Send message: " + message);
        // new Handler() binds to the calling thread's looper, here the UI thread, since
        // sendMessage runs from view listeners.
        Receiver receiver = new Receiver(new Handler());
        // Set before the request starts, because onResult and onFailed dereference it without a
        // null check.
        receiver.fragment = new WeakReference<>(this);
        HelpfishService.createTicket(getActivity(), message, receiver);
        // Keeps the receiver and text in a retained child, so a new instance of this fragment can
        // pick them up.
        NestedFragment fragment = new NestedFragment(message, receiver);
        getChildFragmentManager().beginTransaction()
                .add(fragment, TAG_NESTED_FRAGMENT)
                .commitAllowingStateLoss();
        mIsSending = true;
        mMessage = message;
        updateUI();
    }

    private void onTicketCreated(Ticket ticket) {
        Log.d(TAG, "onTicketCreated, ticket=" + ticket);
        // The sending state is not reset here; in BaseHelpfishFragment the helper pops this screen
        // and opens the new ticket.
        mHelper.onTicketCreated(ticket.id);
    }

    private void onFailed(String errorMessage) {
        Log.d(TAG, "onFailed");
        FragmentManager manager = getChildFragmentManager();
        // Removing the child keeps a later onCreate from treating the failed request as still
        // pending.
        NestedFragment fragment = (NestedFragment) manager.findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        mIsSending = false;
        mMessage = null;
        updateUI();
        // A null error falls back to the default error string.
        if (errorMessage == null) {
            errorMessage = getString(R.string.default_error_message);
        }
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    protected void updateUI() {
        // Disabled while sending; the label changes only when the button is a TextView, such as a
        // Button.
        mSendButton.setEnabled(!mIsSending);
        if (mSendButton instanceof TextView) {
            ((TextView) mSendButton).setText(mIsSending ? R.string.sending : R.string.send);
        }
    }

    private static class Receiver extends HelpfishService.Receiver<Ticket> {

        /**
         * Weak, so a pending request does not keep a destroyed fragment alive; callbacks are
         * dropped once it is collected.
         */
        private WeakReference<BaseCreateTicketFragment> fragment;

        private Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onResult(Ticket result) {
            BaseCreateTicketFragment target = fragment.get();
            if (target != null) {
                target.onTicketCreated(result);
            }
        }

        @Override
        protected void onFailed(String errorMessage) {
            BaseCreateTicketFragment target = fragment.get();
            if (target != null) {
                target.onFailed(errorMessage);
            }
        }
    }

    /**
     * Retained, view-less child that carries a pending request across recreation. The no-argument
     * constructor, used when the system recreates it, leaves the receiver null, which onCreate
     * treats as stale and removes.
     */
    @SuppressLint("ValidFragment")
    public static class NestedFragment extends Fragment {

        private final String message;

        private final Receiver receiver;

        public NestedFragment() {
            this(null, null);
        }

        public NestedFragment(String message, Receiver receiver) {
            setRetainInstance(true);
            this.message = message;
            this.receiver = receiver;
        }
    }

    /**
     * Implemented by the parent fragment or host activity, to move on once the ticket exists.
     */
    public interface CreateTicketHelper {
        void onTicketCreated(long ticketId);
    }
}

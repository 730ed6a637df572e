/*
 * Multi-step rating dialog that leads the user from a like or dislike question either to the app
 * store page or to a free-text feedback form. It reuses one layout, swapping texts and
 * visibilities at each step. currentState records the step, and onClick dispatches every rating
 * and OK tap on it, so each show method sets the state before the next tap arrives. Opinions, the
 * store visit and feedback are reported through core.messageManager; the dialog moves on without
 * waiting, except on submit, where it changes only in the success callback.
 */
package ata.squid.pimd.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseDialogFragment;
import ata.squid.pimd.R;

import java.util.Objects;

/**
 * --------------------------------------------------
 * FLOW
 * --------------------------------------------------
 * RATE -------------------------->  GOOD -> PROMPT_APP_STORE ---> APP_STORE
 *         |                                               |
 *         |----> BAD -> PROMPT_FEEDBACK -> FEEDBACK_FORM ---> FEEDBACK_CONFIRMATION
 *                                |
 * --------------------------------------------------
 */
public class ReviewDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Request code for the store intent, matched in onActivityResult to show the thank-you step on
     * return.
     */
    public static final int OPEN_PLAY_STORE = 5000;
    private static final String FIREBASE_POSITIVE_FEEDBACK_TAG = "ANDROID_POSITIVE_FEEDBACK";
    private static final String FIREBASE_NEGATIVE_FEEDBACK_TAG = "ANDROID_NEGATIVE_FEEDBACK";
    private BaseActivity activity;
    /**
     * Starts at RATE; onClick reads it to decide what the rating and OK buttons do.
     */
    private State currentState = State.RATE;
    private EditText reviewFeedback;
    private TextView reviewGood;
    private TextView reviewAskMeLater;
    private TextView reviewBad;
    private TextView okButton;
    private TextView cancelButton;
    private TextView reviewTitle;
    private TextView reviewMessage;
    private TextView speechBubble;
    private LinearLayout actionButtons;
    private LinearLayout ratingBackground;
    private RelativeLayout tessContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_review, container, false);
        this.reviewTitle = (TextView) view.findViewById(R.id.review_title);
        this.speechBubble = (TextView) view.findViewById(R.id.review_speech_bubble);
        this.reviewMessage = (TextView) view.findViewById(R.id.review_message);
        this.ratingBackground = (LinearLayout) view.findViewById(R.id.rating_background);
        this.tessContainer = (RelativeLayout) view.findViewById(R.id.review_tess_container);
        this.actionButtons = (LinearLayout) view.findViewById(R.id.review_action_buttons_layout);
        this.reviewFeedback = (EditText) view.findViewById(R.id.review_feedback);
        this.reviewGood = (TextView) view.findViewById(R.id.review_good);
        this.reviewAskMeLater = (TextView) view.findViewById(R.id.review_askmelater);
        this.reviewBad = (TextView) view.findViewById(R.id.review_bad);
        this.okButton = (TextView) view.findViewById(R.id.review_ok);
        this.cancelButton = (TextView) view.findViewById(R.id.review_cancel);
        reviewGood.setText(R.string._yeah);
        reviewAskMeLater.setText(R.string._ask_me_later);
        reviewBad.setText(R.string._nope);
        reviewGood.setOnClickListener(this);
        reviewAskMeLater.setOnClickListener(this);
        reviewBad.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        activity = getBaseActivity();
        reviewMessage.setText(R.string.review_opinion_prompt);
        speechBubble.setText(R.string.review_opinion_prompt_bubble);
        getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The container consumes every touch, so taps inside the dialog card never reach the root
        // view's click listener below.
        view.findViewById(R.id.container).setOnTouchListener((v, event) -> true);
        view.setOnClickListener(v -> {
            // A tap on the root area outside the container counts as a dismissal: it reports
            // opinion 0, ignoring the result, and closes the dialog.
            core.messageManager.trackOpinion(0, new RemoteClient.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                }
            });
            ReviewDialog.this.dismiss();
        });
        return view;
    }

    public void showAppStorePrompt() {
        currentState = State.PROMPT_APP_STORE;
        reviewMessage.setText(R.string.review_app_store_prompt);
        speechBubble.setText(R.string.review_app_store_prompt_bubble);
        cancelButton.setText("NO THANKS");
        okButton.setText("SURE!");
    }

    public void showFeedbackPrompt(Opinion opinion) {
        currentState = State.PROMPT_FEEDBACK;
        // BAD and INDIFFERENT each pick their own message and bubble text; any other value leaves
        // the texts from the previous step.
        switch (opinion) {
            case BAD:
                reviewMessage.setText(R.string.review_feedback_unhappy_prompt);
                speechBubble.setText(R.string.review_feedback_unhappy_prompt_bubble);
                break;
            case INDIFFERENT:
                reviewMessage.setText(R.string.review_feedback_indifferent_prompt);
                speechBubble.setText(R.string.review_feedback_indifferent_prompt_bubble);
                break;
        }
        cancelButton.setText("NO THANKS");
        okButton.setText("GIVE FEEDBACK");
    }

    public void showFeedbackForm() {
        // Hides the character and message in favour of the title and text field; SUBMIT starts
        // disabled because the field may still be empty.
        currentState = State.FEEDBACK_FORM;
        tessContainer.setVisibility(View.GONE);
        reviewMessage.setVisibility(View.GONE);
        reviewTitle.setVisibility(View.VISIBLE);
        reviewFeedback.setVisibility(View.VISIBLE);
        cancelButton.setText("CANCEL");
        okButton.setText("SUBMIT");
        okButton.setEnabled(false);
        // Re-checked after every edit: SUBMIT is enabled only while the field holds at least one
        // character, so deleting the last letter disables it again.
        reviewFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (reviewFeedback.getText().length() == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        });
    }

    public void submitFeedback() {
        // Focus is cleared and the keyboard hidden before sending, so it does not stay open over
        // the confirmation view.
        reviewFeedback.clearFocus();
        InputMethodManager imm = (InputMethodManager) getBaseActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(reviewFeedback.getWindowToken(), 0);
        // The progress callback belongs to the hosting activity; requireNonNull makes a detached
        // fragment fail here with a NullPointerException.
        core.messageManager.sendSlackFeedback(reviewFeedback.getText().toString(),
                Objects.requireNonNull(getBaseActivity())
                        .new ProgressCallback<Void>("Submitting feedback...") {
            @Override
            protected void onResult(Void result) {
                // Runs only when the send succeeds; FEEDBACK_CONFIRMATION has no case of its own
                // in onClick, so the CLOSE button falls to the default dismiss, and cancel is
                // hidden.
                ReviewDialog.this.currentState = State.FEEDBACK_CONFIRMATION;
                ReviewDialog.this.tessContainer.setVisibility(View.VISIBLE);
                ReviewDialog.this.reviewMessage.setVisibility(View.VISIBLE);
                ReviewDialog.this.reviewTitle.setVisibility(View.GONE);
                ReviewDialog.this.reviewFeedback.setVisibility(View.GONE);
                ReviewDialog.this.reviewMessage.setText(R.string.review_feedback_confirmation);
                ReviewDialog.this.speechBubble.setText(R.string.review_feedback_confirmation_bubble);
                ReviewDialog.this.okButton.setText("CLOSE");
                ReviewDialog.this.cancelButton.setVisibility(View.GONE);
            }
        });
    }

    public void openStore() {
        // The store visit is reported without waiting for or using the result, then the store link
        // from the market_link string resource is opened.
        currentState = State.APP_STORE;
        core.messageManager.trackReviewed(new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
        startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Uri.parse(core.getString(R.string.market_link))),
                OPEN_PLAY_STORE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the store request shows the confirmation, whatever resultCode is.
        if (requestCode == OPEN_PLAY_STORE) {
            this.currentState = State.APP_STORE;
            this.tessContainer.setVisibility(View.VISIBLE);
            this.reviewMessage.setVisibility(View.VISIBLE);
            // These visibilities are set again in full, so the confirmation looks the same
            // whichever layout state was left before the store opened.
            this.actionButtons.setVisibility(View.VISIBLE);
            this.reviewTitle.setVisibility(View.GONE);
            this.reviewFeedback.setVisibility(View.GONE);
            this.ratingBackground.setVisibility(View.GONE);
            this.reviewAskMeLater.setVisibility(View.GONE);
            reviewMessage.setText(R.string.review_app_store_confirmation);
            speechBubble.setText(R.string.review_app_store_confirmation_bubble);
            okButton.setText("CLOSE");
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Checked before the state switch, so cancel dismisses from every step.
        if (v.getId() == R.id.review_cancel) {
            dismiss();
            return;
        }
        // Every other tap is dispatched on the current step, and OK advances one step per tap.
        switch (currentState) {
            case RATE:
                // The rating row gives way to the OK and cancel buttons for every later step.
                ratingBackground.setVisibility(View.GONE);
                reviewAskMeLater.setVisibility(View.GONE);
                actionButtons.setVisibility(View.VISIBLE);
                // Score sent with trackOpinion: 3 for good, 1 for bad, and 0 for ask-me-later,
                // which is still reported after the dismiss call.
                int feedbackNumber = 0;
                if (v.getId() == R.id.review_good) {
                    feedbackNumber = 3;
                    showAppStorePrompt();
                    // The analytics event carries only its name, with an empty Bundle.
                    core.firebaseAnalytics.logEvent(FIREBASE_POSITIVE_FEEDBACK_TAG, new Bundle());
                } else if (v.getId() == R.id.review_askmelater) {
                    dismiss();
                } else if (v.getId() == R.id.review_bad) {
                    feedbackNumber = 1;
                    showFeedbackPrompt(Opinion.BAD);
                    core.firebaseAnalytics.logEvent(FIREBASE_NEGATIVE_FEEDBACK_TAG, new Bundle());
                }
                // The opinion is reported in the background; both callbacks are empty, so a failed
                // report changes nothing on screen.
                core.messageManager.trackOpinion(feedbackNumber, new RemoteClient.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                    }
                });
                break;
            case PROMPT_APP_STORE:
                openStore();
                break;
            case PROMPT_FEEDBACK:
                showFeedbackForm();
                break;
            case FEEDBACK_FORM:
                submitFeedback();
                break;
            case APP_STORE:
            // APP_STORE and FEEDBACK_CONFIRMATION both reach this branch, so their CLOSE button
            // dismisses the dialog.
            default:
                dismiss();
        }
    }

    /**
     * Chooses the prompt text in showFeedbackPrompt; only BAD is passed in by onClick.
     */
    private enum Opinion {BAD, INDIFFERENT, GOOD}
    /**
     * Steps of the flow, in the order drawn in the class comment.
     */
    private enum State {RATE, PROMPT_APP_STORE, PROMPT_FEEDBACK, FEEDBACK_FORM,
        FEEDBACK_CONFIRMATION, APP_STORE}
}

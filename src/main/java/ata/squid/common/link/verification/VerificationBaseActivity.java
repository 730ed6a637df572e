/*
 * Shared verification-code screen: onLogin reads the request token and code expiration from the
 * intent, lays out six code boxes and a resend section, and subclasses decide what to do with the
 * finished code through onInputVerificationCode. Typing moves focus forward, delete on an empty
 * box moves focus back, and every text change tries to submit once all six boxes are filled. A
 * tickable timer observed by this activity counts down to the code expiration, then swaps the
 * disabled resend button for an active one. Typed digits are saved on pause and put back the next
 * time setupInputs runs.
 */
package ata.squid.common.link.verification;

import android.os.BaseBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.VerificationCodeInfo;

public abstract class VerificationBaseActivity extends BaseActivity implements ObservableTickableTimer.TickableTimerObserver {
    @Injector.InjectView(R.id.error_message_text)
    protected TextView errorMessageText;

    @Injector.InjectView(R.id.ata_account_verify_create_instructions)
    protected TextView verificationInstructions;

    @Injector.InjectView(R.id.change_email_view)
    protected LinearLayout changeEmailView;

    @Injector.InjectView(R.id.change_email_button)
    protected TextView changeEmailButton;

    @Injector.InjectView(R.id.resend_code_text)
    protected TextView resendCodeText;

    @Injector.InjectView(R.id.resend_code_timer)
    protected TextView resendCodeTimer;

    @Injector.InjectView(R.id.resend_code_disabled_button)
    protected TextView resendCodeDisabledButton;

    @Injector.InjectView(R.id.resend_code_button)
    protected TextView resendCodeButton;

    @Injector.InjectView(R.id.verification_code_1)
    protected EditText verificationCode1;

    @Injector.InjectView(R.id.verification_code_2)
    protected EditText verificationCode2;

    @Injector.InjectView(R.id.verification_code_3)
    protected EditText verificationCode3;

    @Injector.InjectView(R.id.verification_code_4)
    protected EditText verificationCode4;

    @Injector.InjectView(R.id.verification_code_5)
    protected EditText verificationCode5;

    @Injector.InjectView(R.id.verification_code_6)
    protected EditText verificationCode6;

    /**
     * Starts empty so that saveVerificationCode and setErrorMessageText loop over nothing if they
     * run before setupInputs fills the array.
     */
    protected EditText[] verificationCodeInputs = new EditText[]{};

    /**
     * Compared against getCurrentServerTime; 0 means no expiration is known, and the countdown is
     * then not shown.
     */
    protected long verificationCodeExpiration;
    protected String requestAuthToken;
    /**
     * Holds one character per box, with a space standing in for an empty box; it stays null until
     * the first pause.
     */
    private StringBuilder savedVerificationCode;
    private ObservableTickableTimer resendTimeRemaining = new ObservableTickableTimer();

    /**
     * Intent extra keys read in onLogin for the request token and the expiration.
     */
    public static final String ATA_VERIFICATION_REQUEST_AUTH_TOKEN = "ATA_VERIFICATION_REQUEST_AUTH_TOKEN";
    public static final String ATA_VERIFICATION_CODE_EXPIRATION = "ATA_VERIFICATION_CODE_EXPIRATION";

    public abstract void setupVerificationInstructions();

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_enter_verification);
        setTitle(R.string.settings_page_account_activity_title);

        BaseBundle extras = getIntent().getExtras();
        // A missing token becomes the empty string.
        requestAuthToken = extras.getString(ATA_VERIFICATION_REQUEST_AUTH_TOKEN, "");
        // The expiration is taken from the intent only while it is still 0, so a newer value set
        // by requestNewVerificationCode survives a later onLogin.
        if (verificationCodeExpiration == 0) {
            verificationCodeExpiration = extras.getLong(ATA_VERIFICATION_CODE_EXPIRATION, 0);
        }
        setupVerificationInstructions();
        setupInputs();
        setupResendCodeView();

        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change email just closes this screen, returning to whatever opened it.
                finish();
            }
        });
        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewVerificationCode();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resendTimeRemaining.clear();
    }

    @Override
    public void onPause() {
        // Captures the typed digits for restoreSavedVerificationCode, then stops the countdown,
        // which restarts only through setupResendCodeView.
        saveVerificationCode();
        super.onPause();
        resendTimeRemaining.clear();
    }

    public void setErrorMessageText(String message) {
        // Also clears every box and focuses the first. Each cleared box fires its watcher, but
        // checkAndSubmit returns at the first empty box, so nothing is submitted.
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
        verificationCode1.requestFocus();
        for (EditText idx : verificationCodeInputs) {
            idx.setText("");
        }
    }

    @Override
    public void onTick() {
        // Example: an expiration of 500 with a server time of 440 leaves 60, which formatMMSS
        // renders for the timer label. At 0 or below, the countdown is replaced by the active
        // resend button and the timer is cleared.
        long timeRemaining = verificationCodeExpiration - SquidApplication.sharedApplication.getCurrentServerTime();
        if (timeRemaining > 0) {
            String resendTime = Utility.formatMMSS(timeRemaining);
            resendCodeTimer.setText(resendTime);
        } else {
            resendCodeText.setVisibility(View.INVISIBLE);
            resendCodeTimer.setVisibility(View.INVISIBLE);
            resendCodeDisabledButton.setVisibility(View.GONE);
            resendCodeButton.setVisibility(View.VISIBLE);
            resendTimeRemaining.clear();
        }
    }

    public abstract void onInputVerificationCode(String verificationCode);

    /**
     * Joins the boxes in order and returns at the first empty one, so it submits only when all six
     * hold text; for example, 1,2,3,4,5,6 gives 123456. Any later edit that keeps all six filled
     * submits again.
     */
    private void checkAndSubmit() {
        StringBuilder builder = new StringBuilder();
        for (EditText idx : verificationCodeInputs) {
            if (idx.getText().toString().isEmpty()) {
                return;
            }
            builder.append(idx.getText().toString());
        }
        onInputVerificationCode(builder.toString());
    }

    private void saveVerificationCode() {
        savedVerificationCode = new StringBuilder();
        for (EditText idx : verificationCodeInputs) {
            if (idx.getText().toString().isEmpty()) {
                // A space marks an empty box so later characters keep their positions; boxes
                // holding 1, nothing and 3 save as "1 3".
                savedVerificationCode.append(" ");
            }
            savedVerificationCode.append(idx.getText().toString());
        }
    }

    private void restoreSavedVerificationCode() {
        // Null before any pause, so the first layout restores nothing.
        if (savedVerificationCode == null) {
            return;
        }
        for (int i = 0; i < savedVerificationCode.length(); i++) {
            char c = savedVerificationCode.charAt(i);
            // Character i goes back into box i; spaces are skipped and anything past the sixth is
            // dropped. Each setText fires the box's watcher, so a restored full code moves focus
            // and is submitted.
            if (i < verificationCodeInputs.length && c != ' ') {
                verificationCodeInputs[i].setText(String.valueOf(c));
            }
        }
    }

    public void setupInputs() {
        verificationCode1.requestFocus();
        // Must be assigned before the watchers and restoreSavedVerificationCode, which index this
        // array.
        verificationCodeInputs = new EditText[]{verificationCode1, verificationCode2, verificationCode3, verificationCode4, verificationCode5, verificationCode6};

        for (int i = 0; i < verificationCodeInputs.length; i++) {
            EditText leftInput = null;
            final EditText input = verificationCodeInputs[i];
            final int rightIndex = i + 1;
            int leftIndex = i - 1;
            // The first box has no left neighbour, so it gets no delete handler.
            if (leftIndex >= 0) {
                leftInput = verificationCodeInputs[leftIndex];
                final EditText finalLeftInput = leftInput;
                input.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        String text = input.getText().toString();
                        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

                        // Delete pressed on an already empty box moves focus to the left box and
                        // empties it, consuming the key; otherwise the key is left to normal
                        // handling.
                        if (keyCode == KeyEvent.KEYCODE_DEL && down && text.isEmpty()) {
                            finalLeftInput.requestFocus();
                            finalLeftInput.setText("");
                            return true;
                        }
                        return false;
                    }
                });
            }

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Non-empty text in any box but the last moves focus to the next box; every
                    // change, including one in the last box, then runs the submit check.
                    if (rightIndex < verificationCodeInputs.length) {
                        EditText rightInput = verificationCodeInputs[rightIndex];
                        String text = input.getText().toString();
                        if (!text.isEmpty()) {
                            rightInput.requestFocus();
                        }
                    }
                    checkAndSubmit();
                }
            });
        }
        // Runs after all watchers are attached, so restored digits go through the same focus and
        // submit path as typed ones.
        restoreSavedVerificationCode();
    }

    private void requestNewVerificationCode() {
        // A fresh expiration replaces the old one, and the resend section is rebuilt, which
        // restarts the countdown.
        core.ataAccountManager.requestNewVerificationCode(requestAuthToken, new ProgressCallback<VerificationCodeInfo>("Loading...") {
            @Override
            public void onResult(VerificationCodeInfo result) {
                verificationCodeExpiration = result.codeExpirationTime;
                setupResendCodeView();
            }
        });
    }

    private void setupResendCodeView() {
        // Stops any running countdown before choosing a state, so a rebuild after a resend starts
        // from a cleared timer.
        resendTimeRemaining.clear();
        // The countdown is shown only while the expiration is set and still ahead of server time.
        // An expiration of 0, the default when the extra is absent, goes straight to the active
        // resend button.
        if (verificationCodeExpiration - SquidApplication.sharedApplication.getCurrentServerTime() > 0 && verificationCodeExpiration != 0) {
            resendCodeText.setVisibility(View.VISIBLE);
            resendCodeTimer.setVisibility(View.VISIBLE);
            resendCodeDisabledButton.setVisibility(View.VISIBLE);
            resendCodeButton.setVisibility(View.GONE);

            // Registers this activity so onTick updates the timer label until the code expires.
            resendTimeRemaining.addObserver(this);
            resendTimeRemaining.start(true);
        } else {
            resendCodeText.setVisibility(View.INVISIBLE);
            resendCodeTimer.setVisibility(View.INVISIBLE);
            resendCodeDisabledButton.setVisibility(View.GONE);
            resendCodeButton.setVisibility(View.VISIBLE);
        }
    }
}

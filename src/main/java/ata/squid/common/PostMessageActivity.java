/*
 * Base screen for composing a short text message. Subclasses supply the title, the sending logic
 * and optionally a length limit, while this class keeps the send button and the
 * remaining-character counter in step with the text. Initial text comes from the "text" extra, and
 * the field state is restored and saved under the "message" key. send hands the text to
 * sendMessage, and SendMessageCallback closes the screen when the request returns a result.
 */
package ata.squid.common;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;

public abstract class PostMessageActivity extends BaseActivity {

    @Injector.InjectView(R.id.post_message_chars_left)
    protected TextView charLeft;
    @Injector.InjectView(R.id.post_message_title)
    protected TextView title;
    @Injector.InjectView(R.id.post_message_text)
    protected EditText text;
    @Injector.InjectView(R.id.post_message_footer)
    protected View footer;
    @Injector.InjectView(R.id.post_message_send)
    protected View sendButton;

    /**
     * Limit used unless a subclass overrides getMaxMessageLength.
     */
    static int DEFAULT_MAX_MESSAGE_LENGTH = 90;

    /**
     * When true, an empty message may be sent; set from the "allow_empty" extra at login.
     */
    private boolean allowEmpty;

    public PostMessageActivity() {
        allowEmpty = false;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.post_message);

        title.setText(getMessageTitle());

        if (getIntent().hasExtra("text")) {
            text.setText(getIntent().getStringExtra("text"));
        }

        allowEmpty = getIntent().getBooleanExtra("allow_empty", false);

        loadEditTextState(text, "message");

        // Counter and button are set once here because the watcher is added only afterwards and
        // would not see the initial or restored text.
        updateOnTextEntry(text.getText());
        text.setSelectAllOnFocus(true);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateOnTextEntry(s);
            }
        });
        // setFilters replaces any filters already on the field, so no hard length cap applies;
        // overlong text is accepted but disables sending.
        text.setFilters(new InputFilter[] {
            Emoji.emojiInputFilterIfNeeded
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        saveEditTextState(text, "message");
    }

    private void updateOnTextEntry(CharSequence s) {
        int maxLength = getMaxMessageLength();
        int len = s.length();

        // Sending is allowed for 1 to max characters, or 0 to max with allowEmpty; with the
        // default 90, 91 characters disable it.
        sendButton.setEnabled((len > 0 || allowEmpty) && len <= maxLength);

        // Goes negative past the limit, e.g. 95 characters show -5 in the invalid colour.
        int remaining = maxLength - len;
        charLeft.setText(Integer.toString(remaining));
        if (remaining < 0) {
            charLeft.setTextColor(getResources().getColor(R.color.invalid_char_count));
        } else {
            charLeft.setTextColor(getResources().getColor(R.color.valid_char_count));
        }
    }

    public abstract CharSequence getMessageTitle();
    public int getMaxMessageLength() {
        return DEFAULT_MAX_MESSAGE_LENGTH;
    }
    public abstract void sendMessage(String message);

    /**
     * Progress callback for the subclass send requests; a result finishes the screen.
     */
    public class SendMessageCallback<E> extends BaseActivity.ProgressCallback<E> {

        public SendMessageCallback(CharSequence progressText) {
            super(progressText);
        }

        @Override
        public void onResult(E result) throws RemoteClient.FriendlyException {
            finish();
        }
    }

    public void send(View v) {
        sendMessage(text.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alternate_menu, menu);
        return true;
    }
}

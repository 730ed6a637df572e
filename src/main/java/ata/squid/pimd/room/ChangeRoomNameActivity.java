/*
 * Lets the user rename a room: after login it finds the room whose number came in the intent and
 * builds a layout prefilled with that room's current name. While the user types, a live character
 * count updates and any earlier error is hidden. Confirming sends the new name to the room
 * manager; a failure shows the returned message, and success leaves the screen.
 */
package ata.squid.pimd.room;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SquidEditText;
import ata.squid.core.models.room.RoomView;
import ata.squid.pimd.R;
import ata.squid.util.RoomNameInputFilter;

import com.qwerjk.better_text.MagicTextView;

public class ChangeRoomNameActivity extends BaseActivity {

    private SquidEditText roomNameInput;
    private MagicTextView characterCountText;
    private MagicTextView errorText;
    private RoomView roomView;

    /**
     * The keyboard is hidden only when some view holds focus, because the window token is taken
     * from that view.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean handleBackPress() {
        hideKeyboard();
        return super.handleBackPress();
    }

    private final TextWatcher roomNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skips the update if the layout views have not been bound yet.
            if (characterCountText == null || errorText == null) {
                return;
            }

            updateCharacterCount(s);

            // Reset the error visibility
            errorText.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setRoomName() {
        hideKeyboard();
        final String newRoomName = roomNameInput.getText().toString();

        // The name is sent exactly as typed; an error message stays visible until the next
        // keystroke hides it.
        core.roomManager.setRoomName(newRoomName, roomView.roomNumber, new RemoteClient.Callback<RoomView>() {
            @Override public void onFailure(ata.core.clients.RemoteClient.Failure error) {
                 errorText.setVisibility(View.VISIBLE);
                 errorText.setText(error.friendlyMessage);
            }
            @Override public void onSuccess(RoomView successResp) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    private void setupLayout() {
        setContentView(R.layout.room_change_name);

        roomNameInput = (SquidEditText)findViewById(R.id.room_change_name_room_name_input);
        characterCountText = (MagicTextView)findViewById(R.id.room_change_name_character_count_text);
        errorText = (MagicTextView) findViewById(R.id.room_change_name_error_text);

        View confirmButton = findViewById(R.id.room_change_name_confirm_button);
        View cancelButton = findViewById(R.id.room_change_name_cancel_button);

        // The text is set before the watcher is attached, so prefilling does not fire the watcher;
        // the count is updated explicitly below instead.
        roomNameInput.setText(roomView.roomName);
        roomNameInput.addTextChangedListener(roomNameTextWatcher);

        // Filters are attached after the prefill, so they limit only what the user types from here
        // on.
        roomNameInput.setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.room_name_max_length)),
                                    new RoomNameInputFilter()});

        updateCharacterCount(roomView.roomName);
        errorText.setVisibility(View.GONE);

        confirmButton.setOnClickListener(v -> setRoomName());
        cancelButton.setOnClickListener(v ->  getOnBackPressedDispatcher().onBackPressed());
    }

    private void updateCharacterCount(CharSequence s) {
        int numberOfCharactersTyped = s.length();
        int maxAllowable = getResources().getInteger(R.integer.room_name_max_length);

        characterCountText.setText(ActivityUtils.tr(R.string.characters_used_format, numberOfCharactersTyped, maxAllowable));

        // A count above the maximum turns red, e.g. 25 of 20, while exactly 20 of 20 keeps the
        // normal colour; a prefilled name can exceed the limit because it was set before the
        // filters.
        if (numberOfCharactersTyped > maxAllowable) {
            characterCountText.setTextColor(this.getResources().getColor(R.color.red));
        } else {
            characterCountText.setTextColor(this.getResources().getColor(R.color.dark_text_color));
        }
    }

    @Override public void onLogin() {
        // Falls back to -1 when the intent carries no room number; the first room with a matching
        // number is used.
        int roomNumber = getIntent().getIntExtra("room_number", -1);
        for (RoomView roomView : core.roomManager.getAllRoomViews()) {
            if (roomView.roomNumber == roomNumber) {
                this.roomView = roomView;
                break;
            }
        }

        // The layout is built only after login because it reads the found room's name.
        setupLayout();
    }
}

/*
 * Screen where the player picks a new username. The entry is capped at the configured maximum
 * length and passed through the username filter, and a label counts the characters left. The
 * accept button asks the points manager to change the name and closes the screen when the change
 * succeeds.
 */
package ata.squid.common.store;

import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.util.UsernameInputFilter;

public abstract class ChangeUsernameCommonActivity extends BaseActivity {

    /**
     * Color of the characters-left label while within the limit.
     */
    public abstract @ColorInt int getTextColor();

    @Override
    public void onLogin() {
        setContentView(R.layout.points_store_change_username);

        TextView name = findTextViewById(R.id.points_store_change_username_text);
        name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from the username_max_length resource: with a limit of 20 and 18
                // characters typed, the label reads 2 characters left; below zero it turns red.
                TextView charsLeftText = findTextViewById(R.id.points_store_change_username_chars_left);
                if (charsLeftText != null) {
                    int charsLeft = getResources().getInteger(R.integer.username_max_length) - s.length();
                    charsLeftText.setText(charsLeft + " characters left");
                    if (charsLeft < 0) {
                        charsLeftText.setTextColor(Color.RED);
                    } else {
                        charsLeftText.setTextColor(getTextColor());
                    }
                }
            }
        });

        // setFilters replaces any filters the view had, so the length cap and the username filter
        // are set together.
        name.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.username_max_length)),
                new UsernameInputFilter()
        });

        findViewById(R.id.points_store_change_username_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
                String newName = findTextViewById(R.id.points_store_change_username_text).getText().toString();

                BaseBundle b = getIntent().getExtras();
                // A missing extras bundle or a missing flag both mean the name token is not used.
                boolean useNameToken = b != null && b.getBoolean("useNameToken", false);
                core.pointsManager.changeUsername(newName, useNameToken, new BaseActivity.ProgressCallback<String>(getString(R.string.store_changing_username)) {
                    @Override
                    public void onResult(String result) throws RemoteClient.FriendlyException {
                        finish();
                    }
                });
                // The result is set as soon as the request is sent; finish runs only from the
                // success callback.
                setResult(RESULT_OK, result);
            }
        });
    }

}

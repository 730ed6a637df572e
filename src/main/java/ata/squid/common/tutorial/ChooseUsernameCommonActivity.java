/*
 * Runs the tutorial step where a new player picks a username. onLogin builds the layout and wires
 * the listeners. As the text changes, the watcher first checks two in-memory records: names the
 * server rejected, cached with their suggestions, and names it accepted. Only if neither holds the
 * name does it ask the registration manager for a recommendation. The setup helpers then set the
 * border colour, the availability message, the suggestion hint and the dropdown adapter.
 * acceptUsername sends the name to createGameUser, and gotoNextScreen carries the incoming extras
 * on to getNextActivity. The fields carry state between these callbacks, and onLogin resets it.
 */
package ata.squid.common.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.CustomAutoCompleteTextView;
import ata.core.clients.RemoteClient;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.UserNameSuggestionResult;
import ata.squid.util.UsernameInputFilter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseUsernameCommonActivity extends TutorialActivity {

    public boolean notValidatedOnce = true;
    public CustomAutoCompleteTextView usernameView;
    public View chooseUsernameButton;
    public TextView userNameAvailabilityText;
    public ProgressBar userNameSuggestProgress;
    /**
     * Maps a name the server rejected to the suggestions it returned. A hit lets the watcher show
     * the rejected state and the suggestion list without another request. Entries are added only
     * when the suggestion list is non-null.
     */
    public Map<String, ImmutableList<String>> userNameSuggestionCache;
    /**
     * Collects every suggestion received, repeats included. acceptUsername only checks whether the
     * submitted name is one of them, to send a metrics ping.
     */
    public List<String> suggestedUserNameList;
    /**
     * Names the server reported as valid. setupForValidUserName adds each name once, so typing an
     * accepted name again skips the server.
     */
    public List<String> availableUserNameList;
    public TextView nameValidSuggest;
    /**
     * Right padding taken from the layout before onLogin sets it to zero.
     * setupUserNameInvalidAction puts it back when suggestions are available.
     */
    public int userNamePaddingRight;
    /**
     * Counts showSuggestion taps. Odd counts open the dropdown and even counts close it. onLogin
     * does not reset it.
     */
    public int clickCounter = 0 ;

    /**
     * Gets the next activity to navigate to. May be overriden in subclasses.
     */
    public Class<? extends Activity> getNextActivity() {
        return ChooseBannerCommonActivity.class;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Must run first: the base onLogin assigns metricsManager, which the ping just below uses.
        super.onLogin();

        notValidatedOnce = true;
        metricsManager.pingTutorial(getResources().
                getString(R.string.tutorial_choose_username_screen));
        setContentView(R.layout.tutorial_choose_username);
        final SquidApplication core = (SquidApplication)getApplication();

        final TextView charsLeftView = findViewById(R.id.tutorial_choose_username_characters_left);

        usernameView = (CustomAutoCompleteTextView) findViewById(R.id.tutorial_choose_username_username);
        nameValidSuggest = (TextView)findViewById(R.id.tutorial_choose_username_suggest_text);
        userNameAvailabilityText = (TextView) findViewById(R.id.tutorial_choose_username_availability);
        userNameSuggestProgress = (ProgressBar) findViewById(R.id.tutorial_choose_username_suggestion_progressbar);
        // A fresh cache and fresh lists on each onLogin, so results from an earlier run do not
        // carry over.
        userNameSuggestProgress.setVisibility(View.GONE);
        userNameSuggestionCache = Maps.newHashMap();
        suggestedUserNameList = new ArrayList<>();
        availableUserNameList = new ArrayList<>();

        // Captured before the right padding is set to zero further down, so the original value can
        // be restored later.
        userNamePaddingRight = usernameView.getPaddingRight();

        userNameAvailabilityText.setVisibility(View.INVISIBLE);
        nameValidSuggest.setVisibility(View.GONE);

        chooseUsernameButton = findViewById(R.id.tutorial_choose_username_choose);
        View existingView = (TextView) findViewById(R.id.tutorial_choose_username_existing);

        // A missing or unparsable LINK_INFO extra leaves linkInfo null. The screen then shows the
        // existing-account option instead of the link row.
        JSONObject linkInfo = null;
        String linkInfoStr = getIntent().getStringExtra(LoginCommonActivity.LINK_INFO);
        if (linkInfoStr != null) {
            try {
                linkInfo = new JSONObject(linkInfoStr);
            }
            catch (JSONException e) {}
        }

        View linkView = findViewById(R.id.tutorial_choose_username_link);
        if (linkInfo != null) {

            existingView.setVisibility(View.GONE);

            ImageView linkImage = findViewById(R.id.tutorial_choose_username_link_image);
            TextView linkText = findViewById(R.id.tutorial_choose_username_link_text);

            try {
                // Key "20" is checked before "14", so if both are present the ATA badge and its
                // text win. If neither is present, the row is still shown with the image and text
                // from the layout.
                if (linkInfo.has(String.valueOf(20))) {
                    linkImage.setImageResource(R.drawable.ata_badge);
                    linkText.setText(linkInfo.getString(String.valueOf(20)));
                } else if (linkInfo.has(String.valueOf(14))) {
                    linkImage.setImageResource(R.drawable.facebook_badge);
                    linkText.setText(linkInfo.getString(String.valueOf(14)));
                }
            }
            catch (JSONException e) {}

            linkView.setVisibility(View.VISIBLE);
        }
        else {
            linkView.setVisibility(View.GONE);
            existingView.setVisibility(View.VISIBLE);
        }

        existingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item order is part of the contract: the dialog callback maps position 0 to
                // FB_LOGIN and position 1 to ATA_LOGIN.
                Item[] items = new Item[] {
                        new Item("Login with Facebook", R.drawable.facebook_badge),
                        new Item("Login with ATA", R.drawable.ata_badge) };

                ArrayAdapter<Item> o = new ArrayAdapter<Item>(ChooseUsernameCommonActivity.this,
                        android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View itemView = super.getView(position, convertView, parent);

                        TextView textView = itemView.findViewById(android.R.id.text1);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView.setCompoundDrawablesWithIntrinsicBounds(items[position].resIcon, 0, 0, 0);
                        // Converts 5 dp to whole pixels by rounding. At density 2.0, 5*2+0.5 =
                        // 10.5 gives 10 px. At density 1.5, 7.5+0.5 = 8.0 gives 8 px.
                        textView.setCompoundDrawablePadding((int)(5 * getResources().getDisplayMetrics().density + 0.5f));

                        return itemView;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ChooseUsernameCommonActivity.this);
                builder.setAdapter(o, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // restart core before handing the chosen login type back
                        core.restart();

                        // The result code tells the calling activity which login flow to start.
                        // The screen finishes in either case.
                        switch (which) {
                            case 0: setResult(LoginCommonActivity.FB_LOGIN); break;
                            case 1: setResult(LoginCommonActivity.ATA_LOGIN); break;
                        }
                        finish();
                    }
                });
                builder.create().show();
            }
        });
        
        // Starts with no right padding. It is restored only while suggestions are shown, and set
        // back to zero for names over 25 characters or an empty field.
        usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(),
                0, usernameView.getPaddingBottom());
        usernameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from the resource maximum. For example, a maximum of 20 with 5
                // characters typed shows "15 characters left". A negative count switches the text
                // to the no-characters-remaining colour.
                int charsLeft = getResources().getInteger(R.integer.username_max_length) - s.length() ;
                charsLeftView.setText(charsLeft + " characters left");
                if (charsLeft < 0) {
                    charsLeftView.setTextColor(getResources().
                            getColor(R.color.choose_username_no_characters_remaining));
                } else {
                    charsLeftView.setTextColor(getResources().
                            getColor(R.color.choose_username_characters_remaining));
                }

                // Each edit closes any open suggestion list. It opens again only through
                // showSuggestion.
                usernameView.dismissDropDown();
                // Only names of 1 to 25 characters are checked, and in this order: the
                // rejected-name cache, then the accepted list, then the server. Lengths of 0 or
                // over 25 fall to the else branch.
                if ((s.length() > 0) && (s.length() <= 25) ) {
                    notValidatedOnce = false;
                    // On a cache hit, the red state is set first and setupUserNameInvalidAction
                    // then shows the hint whatever the length. The check at the end of this method
                    // still hides the hint below 3 characters.
                    if (userNameSuggestionCache.containsKey(s.toString())) {
                        // here we use the cached item without hitting server.
                        // set border color to red and border to true
                        // Show unavailable message
                        setupForInvalidUserName(s.length(),true,true);
                        // set suggestion
                        setupUserNameInvalidAction(s.toString(),s.toString(),
                                userNameSuggestionCache.get(s.toString()), userNamePaddingRight);

                    } else if (availableUserNameList.contains(s.toString())){

                        // username available
                        setupForValidUserName(s.toString(), true);

                    } else {
                        // here hit server and get validate user and get errors.
                        usernameView.setBorder(true);
                        // Yellow border, hidden messages and a visible spinner mark a request in
                        // flight. Whichever result arrives replaces this state.
                        usernameView.setBorderColor(Color.YELLOW); // set border color to yellow
                        userNameAvailabilityText.setVisibility(View.INVISIBLE); // make availability text hidden
                        nameValidSuggest.setVisibility(View.GONE);
                        userNameSuggestProgress.setVisibility(View.VISIBLE); // make progress bar visible

                        core.registrationManager.getUserNameRecommendation(s.toString(), 2,
                                7, new NameSuggestionResultCallback<UserNameSuggestionResult>() {

                            @Override
                            public void onResult(UserNameSuggestionResult result) {
                                // s is read when the response arrives. If it no longer matches the
                                // name the server checked, the result only fills the caches and
                                // leaves the UI for the newer request.
                                if (s.toString().equals(result.userNameGiven)) { // no change in name
                                    if (!result.userNameValid) {  // server verify false
                                        ImmutableList<String> nameList = result.userNameSuggestions;
                                        if (nameList != null) { // if suggestion list is not empty.
                                            suggestedUserNameList.addAll(result.userNameSuggestions.asList());
                                            userNameSuggestionCache.put(result.userNameGiven, result.userNameSuggestions);
                                            // The invalid-state call comes after the adapter
                                            // setup, so its rule decides whether the hint stays
                                            // visible: only for more than 3 characters. For
                                            // example, 4 characters keep it and 3 hide it.
                                            setupUserNameInvalidAction(s.toString(),result.userNameGiven, 
                                                    result.userNameSuggestions,
                                                    userNamePaddingRight);

                                            // set invalid username error state
                                            setupForInvalidUserName(s.length(), true ,true);
                                        } else { // empty suggestion
                                            // A rejection with null suggestions shows the red
                                            // state without the suggestion hint. Nothing is
                                            // cached, so retyping this name asks the server again.
                                            setupForInvalidUserName(s.length(), false ,true);
                                        }
                                    } else {  // server verify true - username available
                                        setupForValidUserName(s.toString(), true);
                                    }
                                } else {

                                    if (!result.userNameValid) {
                                        ImmutableList<String> userNameRecommendations = result.userNameSuggestions;
                                        if (userNameRecommendations != null) {
                                            suggestedUserNameList.addAll(userNameRecommendations.asList());
                                            userNameSuggestionCache.put(result.userNameGiven, result.userNameSuggestions);
                                        }

                                    }
                                }

                            }

                            @Override
                            public void onComplete() {

                            }

                        });

                    }

                } else {
                    // Handles empty text and names over 25 characters. For example, 28 characters
                    // give a yellow border with the padding zeroed, 31 give a red border, and 0
                    // clears the border, the messages and the hint. Each case hides the spinner,
                    // but a pending request can still update the UI if its name still matches.
                    userNameSuggestProgress.setVisibility(View.GONE);
                    if (s.length() > 30) {
                        // set red boarder
                        usernameView.setBorderColor(Color.RED);
                        usernameView.setBorder(true);
                        userNameAvailabilityText.setVisibility(View.INVISIBLE);
                    } else if (s.length() > 25) {
                        // set yellow border
                        usernameView.setBorderColor(Color.YELLOW);
                        usernameView.setBorder(true);
                        // make availabilty hidden
                        userNameAvailabilityText.setVisibility(View.INVISIBLE);
                        usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(),
                                0, usernameView.getPaddingBottom());

                    } else if (s.length() == 0) {
                        usernameView.setBorder(false);
                        userNameAvailabilityText.setVisibility(View.INVISIBLE);
                        nameValidSuggest.setVisibility(View.GONE);
                        userNameSuggestProgress.setVisibility(View.GONE);
                        usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(),
                                0, usernameView.getPaddingBottom());
                    }
                } 

                // Runs after every branch, so the suggestion hint never stays visible under 3
                // characters.
                if (s.length() < 3) {
                    nameValidSuggest.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The length filter caps input at the same resource maximum that the counter uses.
        usernameView.setFilters(new InputFilter[] { 
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.username_max_length)) , new UsernameInputFilter() });

        // Pressing Done on the keyboard submits just like the choose button.
        usernameView.setOnEditorActionListener(new DoneOnEditorActionListener());


        chooseUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptUsername();
            }
        });
    }

    /**
     * Builds a new adapter from the given suggestions each time. This replaces the list the
     * autocomplete field filters and shows.
     */
    private void setUserNameRecommendationAdapter(CustomAutoCompleteTextView autoCompleteTextView, ImmutableList<String> nameList) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
        (this, R.layout.tutorial_choose_username_item,nameList);


        autoCompleteTextView.setAdapter(adapter);
    }

    /**
     * Installs the suggestions as the dropdown source, restores the right padding and shows the
     * hint. Callers that run setupForInvalidUserName afterwards can hide the hint again.
     */
    private void setupUserNameInvalidAction(String origSugg, String newSugg, ImmutableList<String> nameList,
            int newPadding){

        setUserNameRecommendationAdapter(usernameView, nameList);
        usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(),
                newPadding, usernameView.getPaddingBottom());
        nameValidSuggest.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the green border and the available message colour. It also records the name so later
     * edits back to it skip the server. The message and border become visible only when showText
     * is true.
     */
    private void setupForValidUserName(String userName,boolean showText) {
        userNameSuggestProgress.setVisibility(View.GONE);  // hide spinner
        userNameAvailabilityText.setText(ActivityUtils.tr(R.string.tutorial_choose_username_available)); // message
        userNameAvailabilityText.setTextColor(getResources().getColor(R.color.green)); // set color green
        nameValidSuggest.setVisibility(View.GONE); // hide suggestion view

        usernameView.setBorderColor(Color.GREEN); // border color to green
        userNameSuggestProgress.setVisibility(View.GONE); //make spinner gone

        if (!availableUserNameList.contains(userName)) {
            availableUserNameList.add(userName); // add to available list if not there.
        }
        if (showText) {
            userNameAvailabilityText.setVisibility(View.VISIBLE); // make availabilty test visible
            usernameView.setBorder(true); // make border visble
        }

    }

    /**
     * Always sets the red colour and the unavailable text. showBorder controls whether the message
     * and border are visible. The hint appears only when showUsrName is true and the name has more
     * than 3 characters.
     */
    private void setupForInvalidUserName(int sLength, boolean showUsrName, boolean showBorder){

        userNameSuggestProgress.setVisibility(View.GONE);  // hide progress bar
        usernameView.setBorderColor(Color.RED);            // set boarder color red
        userNameAvailabilityText.setText(ActivityUtils.tr(R.string.tutorial_choose_username_unavailable)); // set availability message
        userNameAvailabilityText.setTextColor(getResources().getColor(R.color.red)); // set red font

        if (showBorder) {
            userNameAvailabilityText.setVisibility(View.VISIBLE);
            usernameView.setBorder(true);
        }
        if (showUsrName && sLength > 3) {
            nameValidSuggest.setVisibility(View.VISIBLE);
        } else {
            nameValidSuggest.setVisibility(View.GONE);
        }	
    }

    private void acceptUsername() {
        // Blocks further button taps until the failure callback re-enables the button. The Done
        // key path calls acceptUsername without checking this state.
        chooseUsernameButton.setEnabled(false);
        if (suggestedUserNameList.contains(usernameView.getText().toString())) {
            metricsManager.pingTutorial(getResources().getString(R.string.tutorial_suggest_name_click));
        }

        SquidApplication core = (SquidApplication)getApplication();
        final SkinnedProgressDialog progressDialog = ActivityUtils.showProgressDialog(ChooseUsernameCommonActivity.this,"Creating account...");
        // Navigation also runs when this dialog is dismissed. The failure path calls hide() rather
        // than dismiss(), which on a standard Android dialog does not fire this listener, so a
        // failure stays on this screen.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                gotoNextScreen();
            }
        });

        metricsManager.pingTutorial(getResources().
                getString(R.string.tutorial_first_attempt_create));
        // Sends the refresh token and the field's text as it is at submit time. The pending
        // availability check is not waited for.
        core.registrationManager.createGameUser(core.getRefreshToken(), usernameView.getText().toString(),
                new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // The response can arrive after the activity has started finishing. In that case
                // no dialog is shown and the button is not touched.
                if (isFinishing())
                    return;

                progressDialog.hide();
                chooseUsernameButton.setEnabled(true);

                final SkinnedAlertDialog dialog = new SkinnedAlertDialog(ChooseUsernameCommonActivity.this);
                dialog.setMessage(failure.friendlyMessage);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.addButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                metricsManager.pingTutorial(getResources().
                        getString(R.string.tutorial_name_chosen_success));
                // A successful creation moves on directly, without going through the progress
                // dialog's dismiss listener.
                gotoNextScreen();
            }
        });
    }

    private void gotoNextScreen() {
        // Copies all of this screen's extras, such as LINK_INFO, to the next screen. finish then
        // removes this screen from the back stack.
        Intent intent = ActivityUtils.appIntent(getNextActivity());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivityLogged(this,intent);
        finish();
    }

    /**
     * Writes a fixed log line, then starts the activity. A null intent is logged but ignored.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is consumed. Other actions return false, so the default
            // handling still applies.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                acceptUsername();
                return true;
            }

            return false;
        }
    }

    /**
     * Toggles the dropdown by tap parity: the first tap opens it and sends a metrics ping, the
     * second closes it. Closing the list by typing does not change the count, so the next tap
     * after an edit may try to close a list that is already closed.
     */
    public void showSuggestion (View view) {
        clickCounter++;
        if (clickCounter%2 == 1) {
            metricsManager.pingTutorial(getResources().getString(R.string.tutorial_suggest_name_click));
            usernameView.showDropDown();
        } else {
            usernameView.dismissDropDown();
        }
    }
}

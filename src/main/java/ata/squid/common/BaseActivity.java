/*
 * Base class for the app's screens that ties each activity's lifecycle to the shared application's
 * login state. On every resume, onResume picks one of four paths: resume a lost session behind a
 * reconnect dialog, run the login hooks on a page used without an account, enter the logged-in
 * state, or launch the login screen. enterLoggedInState binds the polling service and calls
 * onLoginActivity, which calls the subclass's onLogin and then each registered LifecycleFragment.
 * The setContentViewWith*Shell methods inflate a shell, the drawer and the content, inject their
 * views, and then wire up the action bar actions, player stats, mini chat, and the achievement and
 * quest observers; onPause tears these down again. Nested callback classes turn server results
 * into dialogs and send an expired session back to login.
 */
package ata.squid.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.chat.PublicChatChannelCommonActivity;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.common.notice.SwipeClosePopupFragment;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.quest.QuestCompleteFragment;
import ata.squid.common.quest.QuestProgressFragment;
import ata.squid.common.social.ForumUtils;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.CommonPlayerStatsMiniView;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.MiniChatView;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.PollingService;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuestTask;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.core.stores.SocialStore;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.facebook.CallbackManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;

public abstract class BaseActivity extends ObserverActivity {
    /**
     * Static counter shared by every instance and never reset here. onCreate reports its value to
     * Crashlytics before incrementing it, so the first activity created reports 0, the second 1,
     * and so on.
     */
    static int activitiesCreated = 0;
    /**
     * Holds the most recent achievement toast built by userAchievementsChanged. onStop cancels it
     * so the toast does not stay on screen after the activity stops.
     */
    protected Toast baseActivityToast;

    /**
     * The application object, cast in onCreate; it is null before onCreate runs. Almost every
     * method below reads stores and flags from it, so none of them may be called earlier.
     */
    public SquidApplication core;

    /**
     * myUsername and myAvatar are filled in onLoginActivity only when accountStore has a player;
     * ownUserId is set in enterLoggedInState. setupActionBarMenu reads the first two, so before
     * login they show as null.
     */
    protected String myUsername;
    protected int ownUserId;
    protected PlayerAvatar myAvatar;
    /**
     * Set by setupAfterSetupContentView and cleared both at the start of onResume and after
     * onResumeFragments runs the quest check, so the check runs at most once for each shell setup.
     */
    private boolean needToCheckAndShowQuestProgress;


    /**
     * Each use of these injected views in this class checks for null first, because a layout need
     * not contain a view with these ids.
     */
    @Injector.InjectView(R.id.player_stats)
    protected AbstractPlayerStats playerStats;
    @Injector.InjectView(R.id.actionbar)
    public ActionBar actionBar;
    @Injector.InjectView(R.id.mini_chat)
    private MiniChatView miniChat;
    /**
     * Assigned only in setupActionBarMenu. showActionBarMenu dereferences it, which works because
     * setupActionBarActions calls setupActionBarMenu before it adds the menu action that leads
     * there.
     */
    private DrawerLayout drawerLayout;

    /**
     * isLoggedIn becomes true in onLoginActivity and false in onPause. resumed follows onResume
     * and onPause. isViewSetup stops onLoginActivity from calling setupView more than once per
     * resume, and onPause resets it.
     */
    public boolean isLoggedIn;
    private boolean resumed;
    private boolean isViewSetup;

    /**
     * Fragments registered through addFragment; each one receives onLogin right after the
     * activity's own onLogin. Being a HashSet, a fragment added twice is stored once, and the
     * order of the calls is not fixed.
     */
    protected HashSet<LifecycleFragment> fragments = new HashSet<LifecycleFragment>();


    /**
     * The notices and social actions created by setupActionBarActions. onPause removes them from
     * the action bar and from every observable they joined, disposes them and sets them back to
     * null; null means nothing is registered.
     */
    private NoticesCommonActivity.NoticesAction viewNoticesAction = null;
    private SocialCommonActivity.SocialAction viewSocialAction = null;
    /**
     * Non-null exactly while this activity holds a binding to PollingService. Every unbind in this
     * class sets it back to null, so no path unbinds twice and enterLoggedInState binds again on
     * the next login.
     */
    protected ServiceConnection pollingServiceConnection = null;

    private boolean keepLoginAlive = false;

    /**
     * Set false in onResume and true in onDestroy. The back callback in onCreate calls the
     * framework's isDestroyed() method, not this field.
     */
    protected boolean isDestroyed = false;

    /**
     * Milliseconds compared against the difference between two currentDuration values of the same
     * quest popup. For example, a recorded 5000 and a new 5150 differ by 150, which is below 200,
     * so checkAndShowQuestProgressOrCompletion drops the new popup.
     */
    public static final int POPUP_CANCEL_TIME_THRESHOLD = 200;

    /**
     * Captured once in onCreate; onResume on some Samsung devices restores these values into the
     * resources.
     */
    protected DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Calling this causes the polling service to stay alive across activity
     * switches. There are cases in which we need to modally "switch" to a new
     * activity without actually leaving the current one (e.g. login). In that
     * case, this method can be called on the resuming activity to prevent the
     * service connection from being cancelled.
     *
     * The flag is cleared again in onStop.
     */
    public void keepLoginOnNextActivitySwitch() {
        keepLoginAlive = true;
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the Crashlytics calls throw IllegalStateException, the exception is ignored so that
        // creating the activity goes on without the crash keys.
        try {
            DebugLog.d(getClass().getName(), "onCreate");
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.setCustomKey("LastActivityCreated", getClass().getName());
            instance.setCustomKey("activitiesCreated", activitiesCreated);
        } catch (IllegalStateException ignored) {
        }
        activitiesCreated++;
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before any content view is set, which is why it
        // comes before all setContentView calls in the subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On Oreo the orientation is only locked for themes that are neither translucent nor floating
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O
                || !(findBoolAttributeInTheme(android.R.attr.windowIsTranslucent, false) || findBoolAttributeInTheme(android.R.attr.windowIsFloating, false))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Assigned after super.onCreate; code that needs core must not run before this point.
        core = (SquidApplication) getApplication();

        // The callback is tied to this activity's lifecycle. If the activity is still alive and
        // handleBackPress returns false, the callback disables itself, dispatches the back press
        // again so the default handling (usually finishing) runs, and then re-enables itself.
        // Without disabling it first, the dispatcher would call this same callback again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!isFinishing() && !isDestroyed() && !handleBackPress()) {
                    // Let the default back handling run
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onResume() {
        isDestroyed = false;
        DebugLog.d(getClass().getName(), "onResume");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityResumed", getClass().getName());
        super.onResume();
        // On Samsung devices the display metrics can differ from the ones captured in onCreate;
        // restore the captured ones when they changed.
        if(Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            DisplayMetrics curDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(curDisplayMetrics);

            boolean widthChanged = curDisplayMetrics.widthPixels != displayMetrics.widthPixels;
            boolean heightChanged = curDisplayMetrics.heightPixels != displayMetrics.heightPixels;

            if (widthChanged || heightChanged) {
                getResources().getDisplayMetrics().setTo(displayMetrics);
            }
        }
        // Both flags are reset before the login branches run, so only a shell setup made during
        // this resume arms the quest check again.
        resumed = true;
        needToCheckAndShowQuestProgress = false;

        // Only the final not-logged-in branch clears this flag, so it stays set until the login
        // screen has been launched once.
        boolean forceFullLogin = core.isForceFullLoginOnNextResumeConnection();

        DebugLog.i("Verifying login, isLoggedIn = " + isLoggedIn + ", wasLoggedIn = " + core.wasLoggedIn()
                + ", requiresLogin = " + requiresLogin() + ", forceFullLogin = " + forceFullLogin
                + ", hasNoAccount = " + core.hasNoAccount() + ", requiresNoAccount = " + requiresNoAccount());

        // A session was lost: the application had been logged in but no longer is, this page needs
        // login, and no full login is forced. The resume_connection layout sits behind a reconnect
        // dialog, and cancelling that dialog finishes the activity. If core.onRestart succeeds,
        // the activity enters the logged-in state and ticks both counters; if it fails, the login
        // screen opens.
        if (!core.isLoggedIn() && core.wasLoggedIn() && requiresLogin() && !forceFullLogin) {
            // just lost connection to session
            setContentView(R.layout.resume_connection);
            final ResumeConnectionDialog dialog = new ResumeConnectionDialog(this);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            ActivityUtils.showDialog(BaseActivity.this, dialog);

            // We lost the connection, but our authentication information
            // hasn't been updated to reflect that yet. So, retry logging in.
            core.onRestart(new RemoteClient.Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    ActivityUtils.dismissDialog(dialog);
                    enterLoggedInState();
                    core.shortcutCounter.tick(BaseActivity.this);
                    core.inviteFriendsCounter.tick(BaseActivity.this);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    ActivityUtils.dismissDialog(dialog);
                    startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
                }
            });

        } else if (!requiresLogin() && core.hasNoAccount()) {
            try {
                onLoginActivity();
            } catch (RemoteClient.FriendlyException e) {
                ActivityUtils.showAlertDialog(this, e.getMessage(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                System.gc();
                            }
                        }
                );
            }
        } else if (core.isLoggedIn() && (!requiresNoAccount() || core.hasNoAccount())) {
            enterLoggedInState();

        } else {
            // not logged in
            core.setForceFullLoginOnNextResumeConnection(false);
            startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
        }
    }

    /**
     * This allows derived classes to consider if the activity needs to be logged in,
     * or if the activity can be accessed without being logged in.
     */
    public boolean requiresLogin() {
        return true;
    }

    /**
     * This allows derived classes to consider if the activity needs to have no account,
     * which essentially indicates a "new" or "not logged in yet" page.
     */
    public boolean requiresNoAccount() {
        return false;
    }

    /**
     * Persists and recovers text field state through the activity's intent extras.
     */
    public void saveEditTextState(EditText theEditText, String saveKey) {
        // Values go into this activity's own Intent under saveKey followed by "Text",
        // "SelectionStart" and "SelectionEnd", so they last only as long as that Intent object.
        // Passing a null EditText does nothing; loadEditTextState reads the same keys.
        Intent myIntent = getIntent();
        if (theEditText != null) {
            myIntent.putExtra(saveKey + "Text", theEditText.getText().toString());
            myIntent.putExtra(saveKey + "SelectionStart", theEditText.getSelectionStart());
            myIntent.putExtra(saveKey + "SelectionEnd", theEditText.getSelectionEnd());
        }
    }

    /**
     * Marks the view as built so onLoginActivity does not call setupView again until onPause
     * resets the flag. A subclass override that never calls super keeps the flag false, and its
     * setupView then runs on every onLoginActivity call.
     */
    public void setupView() {
        isViewSetup = true;
    }

    /**
     * Returns false and leaves the field untouched when no text was saved under saveKey. Otherwise
     * it restores the text, and it restores the selection only when start and end differ. For
     * example, 3 and 7 select characters 3 to 7, while 5 and 5 differ by 0 and are skipped. The
     * EditText must be non-null whenever the extra exists.
     */
    public boolean loadEditTextState(EditText theEditText, String saveKey) {
        Intent myIntent = getIntent();
        if (myIntent.hasExtra(saveKey + "Text")) {
            Bundle bundle = myIntent.getExtras();
            theEditText.setText(bundle.getString(saveKey + "Text"));

            int selectionStart = bundle.getInt(saveKey + "SelectionStart");
            int selectionEnd = bundle.getInt(saveKey + "SelectionEnd");
            if (selectionEnd - selectionStart != 0) {
                theEditText.setSelection(selectionStart, selectionEnd);
            }

            return true;
        } else {
            return false;
        }
    }

    // Runs the login hooks of the activity and its fragments, then sets up the view.
    public void onLoginActivity() throws RemoteClient.FriendlyException {
        DebugLog.i("BaseActivity.onLoginActivity");
        // Set before onLogin runs so that subclass and fragment hooks already see the logged-in
        // flag.
        isLoggedIn = true;

        if (core.accountStore.getPlayer() != null) {
            myUsername = core.accountStore.getPlayer().username;
            myAvatar = core.accountStore.getPlayer().getPlayerAvatar();
        }

        DebugLog.d(getClass().getName(), "onLogin");
        // If onLogin throws FriendlyException, the fragments' hooks, setupView and the insets are
        // all skipped, and the exception goes to the caller, either onResume or
        // enterLoggedInState, which shows its message.
        onLogin();
        for (LifecycleFragment fragment : fragments) {
            fragment.onLogin();
        }

        if(!isViewSetup) setupView();

        // mContentView is cleared in onStop. When it is null the insets cannot be applied, so an
        // error with a stack trace is logged instead of throwing.
        if(mContentView != null)
            ActivityUtils.setupTopAndBottomInsets(mContentView, getWindow());
        else {
            String message = "Trying to set insets before content view is set";
            DebugLog.e(message, new Exception(message));
        }
    }

    /**
     * Derived classes should implement this method rather than the SquidApplication
     * accessor. It is called once the activity is in a logged in state.
     *
     * @throws RemoteClient.FriendlyException When something seriously goes wrong and the user
     *                                        cannot use the client; its message is shown to the user.
     */
    protected abstract void onLogin() throws RemoteClient.FriendlyException;

    /**
     * Only fragments in the set at the moment onLoginActivity runs get onLogin; a fragment added
     * later misses that login until the next resume.
     */
    public void addFragment(LifecycleFragment fragment) {
        fragments.add(fragment);
    }

    public void removeFragment(LifecycleFragment fragment) {
        fragments.remove(fragment);
    }

    /*
     * Binds the polling service and runs the login hooks unless the activity is paused.
     */
    public void enterLoggedInState() {
        DebugLog.i("BaseActivity.enterLoggedInState");
        // Reads the player without a null check, so it requires accountStore to hold a player when
        // it is called.
        ownUserId = core.accountStore.getPlayer().userId;

        // Binds only when no binding exists yet. BIND_AUTO_CREATE creates the service if needed
        // and keeps it alive while bound. The connection callbacks are empty, so the binding
        // matters only for the service's lifetime.
        if (pollingServiceConnection == null) {
            Intent bindIntent = new Intent(this, PollingService.class);
            bindService(bindIntent, pollingServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ;
                }

            }, Context.BIND_AUTO_CREATE);
        }

        String error = null;

        try {
            // While isPaused() reports true, for example when the reconnect callback arrives after
            // onPause, the login hooks are skipped; the next onResume goes through the branches
            // again.
            if (!isPaused()) {
                onLoginActivity();
            }
        } catch (RemoteClient.FriendlyException e) {
            error = e.getMessage();
        }

        // Regular "friendly" errors
        if (error != null) {
            ActivityUtils.showAlertDialog(BaseActivity.this, error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    System.gc();
                }
            });
        }
    }

    /**
     * The menu key is consumed while not logged in.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While not logged in, the menu key is reported as handled and never reaches super; once
        // logged in, it goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return !core.isLoggedIn() || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        DebugLog.d(getClass().getName(), "onStop");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityStopped", getClass().getName());
        // Cancels the achievement toast so it does not linger over the next screen.
        if(baseActivityToast != null) {
            baseActivityToast.cancel();
        }

        super.onStop();
        // Unbinds unless keepLoginOnNextActivitySwitch was called. The flag is then cleared so it
        // covers only this one stop.
        if (pollingServiceConnection != null && !keepLoginAlive) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
        keepLoginAlive = false;
        // Releases the drawables of the whole view tree and drops the content view;
        // onLoginActivity skips the insets until a new content view is set.
        ActivityUtils.nullViewDrawablesRecursive(this, mContentView);
        mContentView = null;
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the flag is already true during the rest of the teardown.
        isDestroyed = true;
        DebugLog.d(getClass().getName(), "onDestroy");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityDestroyed", getClass().getName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.d(getClass().getName(), "onPause");
        FirebaseCrashlytics.getInstance().setCustomKey("LastActivityPaused", getClass().getName());
        super.onPause();

        // Resetting isViewSetup means the next onResume's onLoginActivity calls setupView again.
        isLoggedIn = false;
        resumed = false;
        isViewSetup = false;
        // Pairs with startObservation in setupAfterSetupContentView.
        if (playerStats != null) {
            playerStats.stopObservation();
        }

        // Undoes exactly what setupActionBarActions registered for the notices action: the action
        // bar entry and the observers on newsStore and videoRewardData. The action is then
        // disposed and the field set to null.
        if (viewNoticesAction != null) {
            if (actionBar != null)
                actionBar.removeAction(viewNoticesAction);

            final NewsStore newsStore = core.newsStore;
            if (newsStore != null)
                newsStore.deleteObserver(viewNoticesAction);
            final Observable videoRewardData = core.videoRewardData;
            if (videoRewardData != null)
                videoRewardData.deleteObserver(viewNoticesAction);

            viewNoticesAction.dispose();
            viewNoticesAction = null;
        }

        // The same teardown for the social action, which observes socialStore and newsStore.
        if (viewSocialAction != null) {
            if (actionBar != null)
                actionBar.removeAction(viewSocialAction);

            final SocialStore socialStore = core.socialStore;
            if (socialStore != null)
                socialStore.deleteObserver(viewSocialAction);

            final NewsStore newsStore = core.newsStore;
            if (newsStore != null)
                newsStore.deleteObserver(viewSocialAction);

            viewSocialAction.dispose();
            viewSocialAction = null;
        }
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        // If the screen is off, kill the connection.
        if (!powerManager.isScreenOn() && pollingServiceConnection != null) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
        // Quest popups the user has not closed yet are put back into questData's queues so a later
        // check shows them again. Both lists are then cleared, since these fragments belong to
        // this pause.
        for(QuestCompleteFragment fragment : swipeClosePopupCompleteFragments) {
            if (!fragment.isClosed()) {
                core.questData.completedUserQuestIds.add(fragment.getUserQuestId());
            }
        }
        swipeClosePopupCompleteFragments.clear();
        for(QuestProgressFragment fragment : swipeClosePopupProgressFragments) {
            if (!fragment.isClosed()) {
                core.questData.inProgressNotificationUserQuestTasks.add(fragment.getUserQuestTask());
            }
        }
        swipeClosePopupProgressFragments.clear();
    }

    /**
     * Does nothing until a shell layout has provided the action bar.
     */
    public void setTitleStatus(CharSequence status) {
        if (actionBar != null) {
            actionBar.setTitleStatus(status);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title is always set. The action bar, however, gets the title only if one
        // exists, so a title set before the shell is inflated does not reach the action bar later.
        super.setTitle(title);
        //make sure the action bar is actually initialized before setting the title
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        //make sure the action bar is actually initialized before setting the title
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Runs at the end of every shell setup, after all views are injected. It installs the home
     * action, starts player stats observation, hooks up the mini chat, registers the achievement
     * and quest observers, and arms the deferred quest check.
     */
    private void setupAfterSetupContentView() {
        if (actionBar != null) {
            ActionBar.Action homeAction = makeActionBarHomeAction();
            // A subclass that returns null from makeActionBarHomeAction leaves the action bar
            // without a home action.
            if (homeAction != null) {
                actionBar.setHomeAction(homeAction);
            }
        }

        if (playerStats != null) {
            playerStats.startObservation();
        }

        if (miniChat != null) {
            // These fragments need to have listeners injected and also hooked into
            // the activity lifecycle so we hook it up here.
            injectSubview(miniChat);
            // Right after registering the listener, it is called once with the current preview
            // observer and a null argument, so the mini chat shows the present state without
            // waiting for the next change.
            Observes<PublicChatStore.PublicChatPreview> miniChatListener = miniChat.getListener(this);
            observe(core.publicChatStore.getPreviewObserver(), miniChatListener);
            miniChatListener.onUpdate(core.publicChatStore.getPreviewObserver(), null);

            // The flag comes from a string resource; Boolean.parseBoolean yields true only for
            // "true" in any letter case, and any other value leaves guild badges off.
            if (Boolean.parseBoolean(getString(R.string.enable_guild_chat_badges))) {
                PublicChatStore.UnreadGuildMessages unreadGuildObserver = core.publicChatStore.getGuildUnreadObserver();
                Observes<PublicChatStore.UnreadGuildMessages> unreadChatListener = miniChat.getUnreadListener(this);
                observe(unreadGuildObserver, unreadChatListener);
                // Primed the same way as the preview listener so unread counts show at once.
                unreadChatListener.onUpdate(unreadGuildObserver, null);
            }
        }

        observe(core.accountStore.getAccolades(), userAchievementsChanged);
        observe(core.questData, questCompleteObserver);

        // The check waits for onResumeFragments, where the popup fragments can be committed.
        setNeedToCheckAndShowQuestProgress();
    }

    /**
     * Subclasses may override this to change the home action or return null for none.
     */
    protected ActionBar.Action makeActionBarHomeAction() {
        return new ActionBar.HomeAction(this, ActivityUtils.appIntent(HomeCommonActivity.class), (R.drawable.actionbar_home));
    }

    /**
     * Puts the content inside the actionbar shell and sets up the action bar actions.
     *
     * @param content the contentId of the activity
     */
    public void setContentViewWithActionBarShell(int content) {
        // Fills the actions only when the shell contains an action bar.
        setContentViewWithShell(content, R.layout.actionbar_shell);
        if (actionBar != null)
            setupActionBarActions(actionBar);
    }

    protected void setupActionBarActions(ActionBar theActionBar) {
        // Same as the two-argument form with the notices action included.
        this.setupActionBarActions(theActionBar, true);
    }

    public void setupActionBarActions(ActionBar theActionBar, boolean showNotice) {
        // setupActionBarMenu runs first; it dereferences drawer_layout, so any shell passed
        // through here must contain that drawer.
        setupActionBarMenu();
        // Unless social features are disabled, the social action is updated once from each store
        // that exists and then observes it, so its badge starts out current.
        if(!ContentSettingsUtil.getSocialFeaturesDisabled()) {
            viewSocialAction = new SocialCommonActivity.SocialAction(this);
            theActionBar.addAction(viewSocialAction);
            final SocialStore socialStore = core.socialStore;
            if (socialStore != null) {
                viewSocialAction.update(socialStore, null);
                core.socialStore.addObserver(viewSocialAction);
            }

            final NewsStore newsStore = core.newsStore;
            if (newsStore != null) {
                viewSocialAction.update(newsStore, null);
                core.newsStore.addObserver(viewSocialAction);
            }
        }

        // The notices action observes videoRewardData without an initial update, but is seeded
        // from newsStore with the current unread count before observing it.
        if(showNotice) {
            viewNoticesAction = new NoticesCommonActivity.NoticesAction(this);
            theActionBar.addAction(viewNoticesAction);
            final Observable videoRewardData = core.videoRewardData;
            if (videoRewardData != null)
                videoRewardData.addObserver(viewNoticesAction);
            final NewsStore newsStore = core.newsStore;
            if (newsStore != null) {
                viewNoticesAction.update(newsStore, newsStore.getUnreadCount());
                core.newsStore.addObserver(viewNoticesAction);
            }
        }
        ActionBar.RunnableAction menuAction = new ActionBar.RunnableAction(R.drawable.actionbar_more, new ActionBar.ViewRunnable() {
            @Override
            public void run(View view) {
                showActionBarMenu(view);
            }
        });
        // The overflow menu action is added only on screens wider than 340 dp; a 320 dp screen
        // gets no menu button in the action bar.
        if (getResources().getConfiguration().screenWidthDp > 340) {
            theActionBar.addAction(menuAction);
        }
    }

    /**
     * Locks the drawers closed and fills in the menu's avatar and username.
     */
    public void setupActionBarMenu() {
        // Both drawers are locked closed so they do not open by swipe; showActionBarMenu opens the
        // right one in code.
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.LEFT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);

        // The avatar and username come from onLoginActivity, so they are null if this runs before
        // login.
        core.mediaStore.fetchAvatarImage(myAvatar, true,
                findImageViewById(R.id.menu_avatar));

        final TextView usernameText = findTextViewById(R.id.menu_profile_text);
        usernameText.setText(myUsername);
    }


    /**
     * Puts the content inside the actionbar shell without setting up any of the
     * actions (e.g. notices); the caller does that on its own.
     *
     * @param content the contentId of the bare activity
     */
    public void setContentViewWithBareActionBarShell(int content) {
        // setupActionBarActions is not called, so drawerLayout stays unset and showActionBarMenu
        // cannot be used until the caller sets up the actions itself.
        setContentViewWithShell(content, R.layout.actionbar_shell);
    }

    /**
     * Puts the content inside the full shell and sets the header background.
     *
     * @param content          the contentId of the activity
     * @param backgroundResId the resId of the header background
     */
    public void setContentViewWithFullShell(int content, int backgroundResId) {
        setContentViewWithShell(content, R.layout.full_shell);
        if (actionBar != null)
            setupActionBarActions(actionBar);
        // The full shell must contain a view with the header id, since its background is set
        // without a null check.
        findViewById(R.id.header).setBackgroundResource(backgroundResId);
    }

    /**
     * Puts the content inside the chat shell with the PlayerStatsMiniBar above it.
     *
     * @param content          the contentId of the activity
     * @param backgroundResId the resId of the mini bar background, or 0 for none
     */
    public void setContentViewWithMiniShell(int content, int backgroundResId) {
        // The mini stats bar is added to the content frame before the content, so it sits above
        // it. The bar carries the player_stats id and is cast to CommonPlayerStatsMiniView; a
        // background id of 0 keeps its default look.
        setContentViewWithShell(content, R.layout.chat_shell, R.layout.player_stats_mini_bar);
        if (actionBar != null)
            setupActionBarActions(actionBar);
        if (backgroundResId != 0) {
            ((CommonPlayerStatsMiniView) findViewById(R.id.player_stats)).setBackgroundResource(backgroundResId);
        }
    }

    /**
     * Puts the content inside the chat shell.
     *
     * @param content    the contentId of the activity
     * @param showNotice whether the notices action is added to the action bar
     */
    public void setContentViewWithChatShell(int content, boolean showNotice) {
        setContentViewWithShell(content, R.layout.chat_shell );
        if (actionBar != null) {
            setupActionBarActions(actionBar, showNotice);
        }
    }

    public void setContentViewWithChatShell(int content) {
        // Shorthand that keeps the notices action.
        setContentViewWithChatShell(content, true);
    }

    /**
     * Puts the content inside the enchantment shell.
     *
     * @param content          the contentId of the activity
     * @param headerResId the resId of the header background, or 0 for none
     */
    public void setContentViewWithEnchantmentShell(int content, int headerResId) {
        // Same pattern as the marketplace and store shells: set up the actions, then apply the
        // header background only when its id is non-zero.
        setContentViewWithShell(content, R.layout.enchantment_shell);
        if (actionBar != null)
            setupActionBarActions(actionBar);
        if (headerResId != 0) {
            findViewById(R.id.header).setBackgroundResource(headerResId);
        }
    }

    /**
     * Puts the content inside the marketplace shell.
     *
     * @param content          the contentId of the activity
     * @param headerResId the resId of the header background, or 0 for none
     */
    public void setContentViewWithMarketplaceShell(int content, int headerResId) {
        setContentViewWithShell(content, R.layout.marketplace_shell);
        if (actionBar != null)
            setupActionBarActions(actionBar);
        if (headerResId != 0) {
            findViewById(R.id.header).setBackgroundResource(headerResId);
        }
    }

    /**
     * Puts the content inside the store shell.
     *
     * @param content          the contentId of the activity
     * @param headerResId the resId of the header background, or 0 for none
     */
    public void setContentViewWithStoreShell(int content, int headerResId) {
        setContentViewWithShell(content, R.layout.store_shell);
        if (actionBar != null)
            setupActionBarActions(actionBar);
        if (headerResId != 0) {
            findViewById(R.id.header).setBackgroundResource(headerResId);
        }
    }

    private void setContentViewWithShell(int content, int shell, int mini) {
        // The shell becomes the window content first. drawer_layout is inflated into shell_content
        // with attachToRoot true, so inflate returns shell_content itself, and that whole subtree
        // is injected.
        setContentView(shell);
        LinearLayout myShell = findViewById(R.id.shell_content);
        injectSubview(getLayoutInflater().inflate(R.layout.drawer_layout, myShell, true));

        // content_frame has to be a LinearLayout, and it has to exist once drawer_layout is
        // inflated.
        ViewGroup contentFrame = (LinearLayout)findViewById(R.id.content_frame);
        if (mini != 0) {
            // A mini layout id of 0 means no extra bar. Otherwise the bar is inflated with the
            // frame as parent so it gets proper layout params, then added and injected.
            View miniView = getLayoutInflater().inflate(mini, contentFrame, false);
            contentFrame.addView(miniView);
            injectSubview(miniView);
        }

        // The content is added after the optional bar and injected before
        // setupAfterSetupContentView runs, so the injected fields it uses are already filled.
        View contentView = getLayoutInflater().inflate(content, contentFrame, false);
        contentFrame.addView(contentView);
        injectSubview(contentView);
        setupAfterSetupContentView();
    }

    /**
     * The simplest shell
     *
     * @param content the contentId of the activity
     * @param shell the supplied shell to be loaded and include the content
     */
    private void setContentViewWithShell(int content, int shell) {
        // Passes 0 so no mini bar is inserted.
        setContentViewWithShell(content, shell, 0);
    }

    /**
     * These helpers return null when no view has the id and throw ClassCastException when the view
     * has a different type.
     */
    public TextView findTextViewById(int id) {
        return (TextView)findViewById(id);
    }

    public ImageView findImageViewById(int id) {
        return (ImageView)findViewById(id);
    }

    public ListView findListViewById(int id) {
        return (ListView)findViewById(id);
    }

    public boolean findBoolAttributeInTheme(int id, boolean def) {
        // resolveAttribute follows references because of the true argument. Only a result of
        // boolean type is read, where any non-zero data means true. For example, a theme with
        // windowIsTranslucent set to true yields true, while a missing attribute or a non-boolean
        // one yields def.
        TypedValue result = new TypedValue();
        Resources.Theme theme = getTheme();
        if (theme.resolveAttribute(id, result, true)) {
            if (result.type == TypedValue.TYPE_INT_BOOLEAN) {
                return result.data != 0;
            }
        }
        return def;
    }

    /**
     * Toggles the action bar menu drawer.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showActionBarMenu(View view) {
        // Toggles the right drawer depending on whether drawer_menu is open. It needs
        // drawerLayout, which only setupActionBarMenu assigns.
        View rightDrawer = findViewById(R.id.drawer_menu);

        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    public void hamburgerMenuButtonClickEffect(View view) {
        // Paints the pressed drawer button with the active colour before the handler navigates
        // away.
        view.setBackgroundColor(getResources().getColor(R.color.hamburger_menu_button_active));
    }

    /**
     * This is a hook to subvert back logic in activities that are not lazy about
     * preserving state.
     *
     * @return true to handle the back button yourself
     */
    public boolean handleBackPress() {
        // Activities opened from the action bar with the "launched_by_actionbar" extra get the
        // slide transition applied to the close that follows. Returning false lets the back
        // callback in onCreate run the default handling; a subclass returns true to take over the
        // back press.
        if (getIntent().getBooleanExtra("launched_by_actionbar", false)) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
        return false;
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onDialogDismiss() {}

    /**
     * Shows the string returned by the server as a plain alert.
     */
    public class AlertCallback extends UICallback<String> {
        @Override
        public void onResult(String data) throws ModelException {
            ActivityUtils.showAlertDialog(BaseActivity.this, data);
        }
    }

    /**
     * Utility class that wraps a class for handling the outcome of a server request.
     */
    public abstract class UICallback<E> implements RemoteClient.Callback<E> {

        /**
         * This method handles success outcomes for the UICallback. Classes
         * which subclass UICallback should implement if they would like to receive a
         * success notification from a server request.
         *
         * @param data the data retrieved from the server
         * @throws RemoteClient.FriendlyException if the data cannot be used; it is reported as a failure
         */
        protected abstract void onResult(E data) throws RemoteClient.FriendlyException;

        /**
         * This method is an overrideable method which derived classes may implement if they
         * would like to receive a notification when this UICallback object has completed
         * its handling of the data returned by the server.
         */
        protected void onComplete() {

        }

        /**
         * Handles a failed request. An expired session shuts down the polling
         * connection and sends the user back to login; any other failure shows the
         * dialog built by createFailureDialog, if there is one.
         *
         * @param failure the Failure object returned by the server
         */
        public void onFailure(RemoteClient.Failure failure) {
            // The session counts as expired only when the server response has an "expired" entry
            // that is not JSON null and reads as true through optBoolean. In that case no failure
            // dialog is shown: the polling binding is dropped, the application is marked logged
            // out, the login screen is opened, and onComplete runs.
            if (failure instanceof RemoteClient.ServerFailure) {
                RemoteClient.ServerFailure sf = (RemoteClient.ServerFailure)failure;
                if (!sf.response.isNull("expired") && sf.response.optBoolean("expired")) {
                    // We've logged out from the server, so our first step is to ensure
                    // the polling connection is properly shut down.
                    if (pollingServiceConnection != null) {
                        unbindService(pollingServiceConnection);
                        pollingServiceConnection = null;
                    }

                    core.setLoggedIn(false);
                    startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
                    this.onComplete();
                    return;
                }
            }
            // A null dialog, as returned by ProgressCallbackPointsStoreFailure, means nothing is
            // shown, but onComplete still runs.
            AlertDialog failureDialog = createFailureDialog(failure);
            if (failureDialog != null) {
                ActivityUtils.showDialog(BaseActivity.this, failureDialog);
            }
            this.onComplete();
        }

        public AlertDialog createFailureDialog(RemoteClient.Failure failure) {
            CharSequence message = getFailureMessage(failure);

            // The dialog cannot be cancelled, so only its OK button closes it.
            InfoAlertDialog myDialog = new InfoAlertDialog(BaseActivity.this);
            myDialog.setMessage(message);
            myDialog.setIcon(android.R.drawable.ic_dialog_alert);
            myDialog.setCancel(false);
            myDialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));

            myDialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });

            return myDialog;
        }

        public CharSequence getFailureMessage(RemoteClient.Failure failure) {
            // Falls back to the localized unknown-error text when the failure has no friendly
            // message.
            CharSequence message = failure.friendlyMessage;
            if (message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return message;
        }

        @Override
        public void onSuccess(E data) {
            try {
                onResult(data);
                onComplete();

            } catch (RemoteClient.FriendlyException e) {
                onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
            }
        }
    }

    /**
     * The constructors show a progress dialog. The implicit super() is ProgressCallback's
     * no-argument constructor, which shows nothing. nullCancelListener is inherited and already
     * initialized by then, so the two-argument form makes cancelling only dismiss the dialog,
     * whereas ProgressCallback's two-argument form finishes the activity.
     */
    public abstract class ProgressCallbackPointsStoreFailure<E> extends ProgressCallback<E> {
        public static final String UPSELL_DISABLE = "upsell_prompt_disable";
        public ProgressCallbackPointsStoreFailure(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }
        public ProgressCallbackPointsStoreFailure(CharSequence message, boolean cancellable) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancellable,
                    nullCancelListener);
        }

        public ProgressCallbackPointsStoreFailure(CharSequence message, boolean cancellable,
                                                  DialogInterface.OnCancelListener canceler) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancellable,
                    canceler);
        }

        @Override
        @Nullable
        public AlertDialog createFailureDialog(RemoteClient.Failure failure) {
            // Shows the points store failure instead of returning a dialog
            CharSequence message = getFailureMessage(failure);
            ActivityUtils.showPointsStoreFailure(BaseActivity.this, message.toString());
            return null;
        }
    }

    /**
     * dlg stays null with the no-argument constructor, meaning no progress dialog. onComplete
     * hides dlg once the result or failure has been handled.
     */
    public abstract class ProgressCallback<E> extends UICallback<E> {
        protected SkinnedProgressDialog dlg = null;

        public ProgressCallback() {
            // No progress dialog is shown.
        }

        public ProgressCallback(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }

        /**
         * With this form, cancelling the progress dialog finishes the whole activity.
         */
        public ProgressCallback(CharSequence message, boolean cancellable) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancellable, finishCancelListener);
        }

        public ProgressCallback(CharSequence message, boolean cancellable,
                                DialogInterface.OnCancelListener canceler) {
            dlg = ActivityUtils.showProgressDialog(BaseActivity.this, message, cancellable,
            canceler);
        }

        /**
         * Field initializers run before the constructor bodies, so both listeners exist when the
         * constructors pass them to showProgressDialog.
         */
        DialogInterface.OnCancelListener nullCancelListener = new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface dialog){}};
        DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface dialog){finish();}};

        @Override
        protected void onComplete() {
            ActivityUtils.hideProgressDialog(dlg);
        }
    }

    /**
     * Shows a progress dialog, ignores the result, and hides the dialog on completion; failures
     * still go through the standard dialog handling.
     */
    public final class NoOpProgressCallback<E> extends ProgressCallback<E> {

        public NoOpProgressCallback(CharSequence message) {
            super(message);
        }

        @Override
        public final void onResult(E dummy) {}
    }

    /**
     * On success, onResult shows the returned string as an alert first, and onComplete then hides
     * the progress dialog.
     */
    public class AlertProgressCallback extends AlertCallback {
        SkinnedProgressDialog dialog;
        public AlertProgressCallback(CharSequence message) {
            dialog = ActivityUtils.showProgressDialog(BaseActivity.this, message);
        }

        @Override
        public void onComplete() {
            ActivityUtils.hideProgressDialog(dialog);
        }
    }

    public void showPublicChatScreen(View view) {
        //World chat
        if(SquidApplication.sharedApplication.chatChannelsEnabled)
            startActivity(ActivityUtils.appIntent(
                    PublicChatChannelCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        else
            startActivity(ActivityUtils.appIntent(
                    PublicChatCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    public void onClanButtonClicked(View view) {
        // Each drawer handler follows the same order: paint the pressed button, reset the
        // application's activity count through startActivityCommon, and start the target screen.
        // Only the clan screen uses REORDER_TO_FRONT.
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(GuildProfileCommonActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void onMarketplaceButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
    }

    public void onKingdomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(KingdomCommonActivity.class));
    }

    public void onAlliesButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(MyAlliesCommonActivity.class));
    }

    public void onBattleListButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(BattleListCommonActivity.class));
    }

    public void onHomeButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startHomeActivity();
    }

    public void onProfileButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();

        startActivity(ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
    }

    public void onSearchButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        startActivity(ActivityUtils.appIntent(SearchCommonActivity.class));
    }

    @Override
    public boolean onSearchRequested() {
        // The home screen is requested before search, and false is returned to the system.
        startHomeActivity();
        startActivity(ActivityUtils.appIntent(SearchCommonActivity.class));
        return false;
    }

    public void onForumButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        startActivityCommon();
        // Opens the forum URI in whatever app handles ACTION_VIEW for it, outside this
        // application.
        Intent intent = new Intent(Intent.ACTION_VIEW, ForumUtils.getForumUri());
        startActivity(intent);
    }

    public void startHomeActivity() {
        startActivityCommon();
        // Nothing is started when this class's direct superclass is HomeCommonActivity. Otherwise
        // home starts with NEW_TASK and CLEAR_TOP, which removes the activities above an existing
        // home instance. For example, a subclass of BaseActivity launches home, while a subclass
        // of HomeCommonActivity stays put.
        String classReference = getClass().getSuperclass().getName();
        // Check if activity is child of home activity
        if (!classReference.equals(HomeCommonActivity.class.getName())) {
            Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void startActivityCommon() {
        ((SquidApplication)getApplication()).resetActivityCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is passed to a Facebook CallbackManager before this class's own check.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // When the login screen reports BACK_PRESSED, the activity that required login finishes as
        // well.
        if(resultCode == LoginCommonActivity.BACK_PRESSED) {
            this.finish();
        }
    }

    Observes<Accolades> userAchievementsChanged = new BaseObserves<Accolades>() {
        @Override
        public void onUpdate(Accolades accolades, Object arg) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.view_achievement_toast,
                    (ViewGroup) findViewById(R.id.view_achievement_toast_root));
            ImageView imageView = layout.findViewById(R.id.view_achievement_toast_avater);

            // Only achievements whose type is in this fixed list and that are active produce a
            // toast and a Google Play unlock.
            ImmutableList<Integer> validTypes = ImmutableList.of(1, 2, 3, 4);

            PlayerAchievement next = accolades.getLatestUserAchievement();
            // The loop stops only when getLatestUserAchievement returns null, so each call must
            // hand out the next entry or null. Every qualifying entry builds a new Toast on the
            // same inflated layout, and the field keeps only the last one.
            while (next != null) {

                // The tech tree must know every achievement id that accolades reports, since type
                // and active are read without a null check.
                Achievement achievement = core.techTree.getAchievement(next.id);
                if (validTypes.contains(achievement.type) && achievement.active) {
                    ImmutableMap<Integer, Achievement.LevelClientData> clientDataMap = achievement.levelClientData;
                    // The Google Play unlock is attempted only when level data exists for this
                    // level and carries an id; the toast is shown either way.
                    if (clientDataMap != null) {
                        Achievement.LevelClientData levelClientData = clientDataMap.get(next.level);
                        if (levelClientData != null) {
                            String googlePlayId = levelClientData.googleAchievementId;
                            if (googlePlayId != null) {
                                core.googlePlayGamesStore.unlockAchievement(googlePlayId, BaseActivity.this);
                            }
                        }
                    }
                    core.mediaStore.fetchAchievementImage(achievement, next.level, false, imageView);
                    TextView text = layout.findViewById(R.id.view_achievement_toast_text);
                    text.setText(ActivityUtils.tr(R.string.achievement_toast_text, achievement.name, next.level));
                    baseActivityToast = new Toast(BaseActivity.this);
                    baseActivityToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    baseActivityToast.setDuration(Toast.LENGTH_SHORT);
                    baseActivityToast.setView(layout);
                    baseActivityToast.show();
                }

                next = accolades.getLatestUserAchievement();
            }
        }
    };

    protected Observes<QuestData> questCompleteObserver = new BaseObserves<QuestData>() {
        @Override
        public void onUpdate(QuestData data, Object arg) {
            // Every change to questData runs the check, which returns early while paused.
            checkAndShowQuestProgressOrCompletion();
        }
    };

    /**
     * Static maps shared by every activity for the life of the process. They map a quest id or a
     * task id to the currentDuration of the last popup shown for it.
     */
    public static Map<Integer, Long> questCompletePopupDurations = new HashMap<>();
    public static Map<Integer, Long> questProgressPopupDurations = new HashMap<>();

    private synchronized void checkAndShowQuestProgressOrCompletion() {
        // Nothing happens while popups are turned off or the activity is paused. Completed quests
        // come first, and only one popup is shown per call.
        if (core.showQuestCompletedPopUp() && !isPaused()) {
            SwipeClosePopupFragment questFragment = null;
            if (core.questData.completedUserQuestIds.size() > 0) {
                // Only the first queued id gets a popup; the rest of the queue is cleared
                // afterwards.
                Integer id = core.questData.completedUserQuestIds.remove(0);
                questFragment = QuestCompleteFragment.popup(this, id);
                if (questFragment != null) {
                    // The same popup came up again within the threshold, so drop it
                    if (questCompletePopupDurations.containsKey(id)
                            && Math.abs(questCompletePopupDurations.get(id) - questFragment.currentDuration) < POPUP_CANCEL_TIME_THRESHOLD) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(questFragment);
                        ft.commitAllowingStateLoss();
                        questFragment = null;
                        questCompletePopupDurations.remove(id);
                    } else {
                        questCompletePopupDurations.put(id, questFragment.currentDuration);
                    }
                }
                if (questFragment != null) {
                    // The popup is tracked so that onPause can re-queue it if it is still open.
                    swipeClosePopupCompleteFragments.add((QuestCompleteFragment) questFragment);
                }
                core.questData.completedUserQuestIds.clear();
            } else if (core.questData.inProgressNotificationUserQuestTasks.size() > 0) {
                // The same handling for progress notifications, keyed by the task id instead of
                // the quest id; the rest of the queue is dropped in the same way.
                UserQuestTask userQuestTask = core.questData.inProgressNotificationUserQuestTasks.remove(0);
                int key = userQuestTask.id;
                questFragment = QuestProgressFragment.popup(this, userQuestTask);
                if (questFragment != null) {
                    // The same popup came up again within the threshold, so drop it
                    if (questProgressPopupDurations.containsKey(key)
                            && Math.abs(questProgressPopupDurations.get(key) - questFragment.currentDuration) < POPUP_CANCEL_TIME_THRESHOLD) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(questFragment);
                        ft.commitAllowingStateLoss();
                        questFragment = null;
                        questProgressPopupDurations.remove(key);
                    } else {
                        questProgressPopupDurations.put(key, questFragment.currentDuration);
                    }
                }
                if (questFragment != null) {
                    swipeClosePopupProgressFragments.add((QuestProgressFragment) questFragment);
                }
                core.questData.inProgressNotificationUserQuestTasks.clear();
            }
        }
    }

    /**
     * Synchronized on the activity, like the check it arms.
     */
    private synchronized void setNeedToCheckAndShowQuestProgress() {
        needToCheckAndShowQuestProgress = true;
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Runs the deferred check at most once, once fragments have resumed, and then clears the
        // flag.
        if (needToCheckAndShowQuestProgress) {
            checkAndShowQuestProgressOrCompletion();
            needToCheckAndShowQuestProgress = false;
        }
    }

    /**
     * Observer failures always show a dialog. Unlike UICallback, there is no expired-session path,
     * and createFailureDialog never returns null.
     */
    public abstract class BaseObserves<T extends Observable> extends Observes<T> {
        @Override
        public void onFailure(RemoteClient.Failure failure) {
            AlertDialog failureDialog = createFailureDialog(failure);
            ActivityUtils.showDialog(BaseActivity.this, failureDialog);
        }

        @NonNull
        public AlertDialog createFailureDialog(RemoteClient.Failure failure) {
            CharSequence message = getFailureMessage(failure);

            final InfoAlertDialog myDialog = new InfoAlertDialog(BaseActivity.this);
            myDialog.setMessage(message);
            myDialog.setIcon(android.R.drawable.ic_dialog_alert);

            myDialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            myDialog.setCancel(false);

            return myDialog;
        }

        public CharSequence getFailureMessage(RemoteClient.Failure failure) {
            CharSequence message = failure.friendlyMessage;
            if (message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return message;
        }

    }

    /**
     * Popups shown by this activity; onPause re-queues the ones still open and then empties both
     * lists.
     */
    private ArrayList<QuestCompleteFragment> swipeClosePopupCompleteFragments = new ArrayList<>();
    private ArrayList<QuestProgressFragment> swipeClosePopupProgressFragments = new ArrayList<>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fixed string entry is written before super runs, so the saved bundle always holds at
        // least that entry along with the framework's state.
        outState.putString("Workaround for Android OS bug", "See http://code.google.com/p/android/issues/detail?id=19917");
        super.onSaveInstanceState(outState);
    }

}

/*
 * Base class for the tutorial screens. These screens run without an account or login. onLogin
 * fetches the application's shared metrics manager, so subclasses call super.onLogin before
 * sending pings. Two click handlers apply the menu button effect, then open the room or the
 * player's own pets. NameSuggestionResultCallback adapts RemoteClient.Callback so subclasses only
 * implement onResult.
 */
package ata.squid.common.tutorial;

import android.view.View;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MetricsManager;
import ata.squid.pimd.common.ActivityNavigator;

public abstract class TutorialActivity extends BaseActivity implements ActivityNavigator {

    public static String NEW_TUTORIAL_PREFS = "new_tutorial_prefs";
    protected MetricsManager metricsManager;
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        metricsManager = SquidApplication.sharedApplication.metricsManager;
    }

    @Override
    public boolean requiresNoAccount() { return true; }

    @Override
    public boolean requiresLogin() { return false; }

    public void onRoomButtonClicked(View button) {
    	hamburgerMenuButtonClickEffect(button);
        showRoom(this);
    }

    public void onPetsButtonClicked(View button) {
    	hamburgerMenuButtonClickEffect(button);
        showOwnPets(this);
    }

    public abstract class NameSuggestionResultCallback<E> implements RemoteClient.Callback<E> {

        public abstract void onResult(E response) throws RemoteClient.FriendlyException;

        public void onComplete() {

        }

        /**
         * Runs onResult, then onComplete. If onResult throws a FriendlyException, onComplete is
         * skipped and onFailure receives a Failure with a fixed message. By default onFailure does
         * nothing.
         */
        @Override
        public void onSuccess(E response) {

            try {
                onResult(response);
                onComplete();
            } catch (RemoteClient.FriendlyException e) {
                onFailure(new RemoteClient.Failure("Invalid response from server.", e));
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

        }
    }
}

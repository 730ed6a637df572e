/*
 * Obtains a reCAPTCHA tasks client at construction. Once a logged-in client is supplied, it
 * produces tokens for named actions and can send each token to the game server for assessment. The
 * tasks client arrives asynchronously through a success listener and login state arrives through
 * onLogin, so execution works only after both. Until then, execute yields a completed task holding
 * null and executeAndAssess does nothing.
 */
package ata.squid.core.managers;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

public class RecaptchaManager extends BaseRemoteManager {

    @Nullable
    private RecaptchaTasksClient tasksClient = null;
    // If we aren't logged in, we should not try to assess the token.
    private boolean enabled = false;

    public RecaptchaManager(Application app, String recaptchaSiteKey) {
        // No client exists yet; onLogin supplies it later.
        super(null);

        // A site key equal to the text null, in any letter case, skips creating the tasks client,
        // so canExecute stays false.
        if(!"null".equalsIgnoreCase(recaptchaSiteKey)) {
            Recaptcha.getTasksClient(app, recaptchaSiteKey)
                    .addOnSuccessListener(tasksClient -> sOnTasksClientReady(RecaptchaManager.this, tasksClient));
        }
    }

    public void onLogin(Client client, boolean loginSuccessful) {
        this.client = client;
        // A failed login still stores the client but leaves execution disabled.
        this.enabled = loginSuccessful;
    }

    public Task<String> execute(String action) {
        return execute(RecaptchaAction.custom(action));
    }

    public Task<String> execute(RecaptchaAction action) {
        if(canExecute()) {
            return tasksClient.executeTask(action, 2131427361L);
        }
        // An already-completed task holding null, so callers can attach listeners either way.
        return Tasks.forResult((String)null);
    }

    public void executeAndAssess(String action) {
        executeAndAssess(RecaptchaAction.custom(action));
    }

    public void executeAndAssess(RecaptchaAction action) {
        if(canExecute()) {
            // Assessment is sent once the token task completes, whether it succeeded or failed.
            execute(action).addOnCompleteListener(task -> sOnExecuteComplete(RecaptchaManager.this, action, task));
        }
    }

    private boolean canExecute() {
        return enabled && client != null && tasksClient != null;
    }

    private void onTasksClientReady(RecaptchaTasksClient tasksClient) {
        this.tasksClient = tasksClient;
    }

    private void onExecuteComplete(RecaptchaAction action, Task<String> task) {
        String token = null;
        // A failed token task still triggers assessment, with a null token.
        if(task.isSuccessful()) {
            token = task.getResult();
        }
        assess(action.getAction(), token);
    }

    private void assess(String action, String token) {
        Bundle b = new Bundle();
        b.putString("recaptcha_action", action);
        b.putString("recaptcha_token", token);
        // No callback is passed, so the assessment reply is ignored.
        client.performRemoteCall("game/recaptcha/assess/", b, null);
    }

    private static void sOnTasksClientReady(RecaptchaManager manager, RecaptchaTasksClient tasksClient) {
        manager.onTasksClientReady(tasksClient);
    }

    private static void sOnExecuteComplete(RecaptchaManager manager, RecaptchaAction action, Task<String> task) {
        manager.onExecuteComplete(action, task);
    }

}

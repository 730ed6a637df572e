// Stand-in for com.google.android.recaptcha.Recaptcha (reCAPTCHA Enterprise, not served): no tasks
// client can be made, so the task fails and RecaptchaManager never executes or assesses anything.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Recaptcha {
    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        return Tasks.forException(new Exception("reCAPTCHA is not available"));
    }
}

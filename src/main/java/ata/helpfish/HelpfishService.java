/*
 * Carries out help-desk requests (creating a ticket, sending or deleting a message, syncing,
 * updating a last-read time) inside a started Android service. Static helpers pack the arguments
 * into an Intent, and onStartCommand dispatches on the Intent's action to a private method that
 * builds an RxJava chain. Each chain runs local database work on one HandlerThread, network calls
 * on another, and callbacks on the main thread. A shared counter of in-flight requests goes up for
 * each dispatched command and down in onDone when a chain terminates, and the service stops itself
 * at zero. Chains that call the API first send the device details, tracked by a static flag.
 */
package ata.helpfish;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import ata.helpfish.data.HelpfishData;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.UserDetails;

import com.annimon.stream.Stream;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.internal.operators.OperatorIgnoreElements;

public class HelpfishService extends Service {
    /**
     * Carries a single Parcelable result or an error message from the service back to the caller;
     * being Parcelable itself, it travels inside the Intent extras, and onResult or onFailed run
     * on the Handler given to the constructor.
     */
    public abstract static class Receiver<T extends Parcelable> extends ResultReceiver {
        private static String EXTRA_RESULT = "ata.helpfish.EXTRA_RESULT";
        private static String EXTRA_ERROR_MESSAGE = "ata.helpfish.EXTRA_ERROR_MESSAGE";

        /**
         * onReceiveResult branches on these two codes, so a bundle sent under any other code is
         * dropped without a callback.
         */
        private static int RESULT_OK = 0;
        private static int RESULT_FAILED = 1;

        private static <T extends Parcelable> void sendResult(ResultReceiver receiver, T result) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_RESULT, result);
            receiver.send(RESULT_OK, bundle);
        }

        private static void sendFailed(ResultReceiver receiver, String errorMessage) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ERROR_MESSAGE, errorMessage);
            receiver.send(RESULT_FAILED, bundle);
        }

        public Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            // The unchecked cast holds only if the sender stored a T under EXTRA_RESULT;
            // createTicket sends a Ticket, matching Receiver<Ticket>.
            if (resultCode == RESULT_OK) {
                //noinspection unchecked
                onResult((T) resultData.getParcelable(EXTRA_RESULT));
            }
            else if (resultCode == RESULT_FAILED) {
                // The message can be null, because extractErrorMessage returns null whenever it
                // cannot read a "detail" field.
                onFailed(resultData.getString(EXTRA_ERROR_MESSAGE));
            }
        }

        protected abstract void onResult(T result);

        protected abstract void onFailed(String errorMessage);
    }

    private static final String TAG = HelpfishService.class.getSimpleName();

    private static final String ACTION_CREATE_TICKET = "ata.helpfish.ACTION_CREATE_TICKET";
    private static final String ACTION_SEND_MESSAGE = "ata.helpfish.ACTION_SEND_MESSAGE";
    private static final String ACTION_DELETE_MESSAGE = "ata.helpfish.ACTION_DELETE_MESSAGE";
    private static final String ACTION_SYNC = "ata.helpfish.ACTION_SYNC";
    private static final String ACTION_UPDATE_LAST_READ_TIMESTAMP = "ata.helpfish.ACTION_UPDATE_LAST_READ_TIMESTAMP";

    private static final String EXTRA_IS_FULL = "ata.helpfish.EXTRA_IS_FULL";
    private static final String EXTRA_MESSAGE = "ata.helpfish.EXTRA_MESSAGE";
    private static final String EXTRA_MESSAGE_ID = "ata.helpfish.EXTRA_MESSAGE_ID";
    private static final String EXTRA_RECEIVER = "ata.helpfish.EXTRA_RECEIVER";
    private static final String EXTRA_TICKET_ID = "ata.helpfish.EXTRA_TICKET_ID";
    private static final String EXTRA_TIMESTAMP = "ata.helpfish.EXTRA_TIMESTAMP";

    /**
     * Only ticket creation reports back through a receiver; the other helpers give the caller no
     * result.
     */
    public static void createTicket(Context context, String message,
            Receiver<Ticket> callback) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_MESSAGE, message);
        extras.putParcelable(EXTRA_RECEIVER, callback);
        startService(context, ACTION_CREATE_TICKET, extras);
    }

    public static void sendMessage(Context context, long ticketId, String message) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putString(EXTRA_MESSAGE, message);
        startService(context, ACTION_SEND_MESSAGE, extras);
    }

    public static void deleteMessage(Context context, long ticketId, long localMessageId) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putLong(EXTRA_MESSAGE_ID, localMessageId);
        startService(context, ACTION_DELETE_MESSAGE, extras);
    }

    public static void sync(Context context, boolean fullSync) {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_IS_FULL, fullSync);
        startService(context, ACTION_SYNC, extras);
    }

    public static void updateLastReadTimestamp(Context context, long ticketId, long timestamp) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putLong(EXTRA_TIMESTAMP, timestamp);
        startService(context, ACTION_UPDATE_LAST_READ_TIMESTAMP, extras);
    }

    private static void startService(Context context, String action) {
        startService(context, action, null);
    }

    /**
     * If Helpfish is not initialized, the request is dropped with a warning and any receiver in
     * the extras is never called. The action string becomes the Intent's action, which is what
     * onStartCommand switches on.
     */
    private static void startService(Context context, String action, Bundle extras) {
        if (!Helpfish.isInitialized()) {
            Log.w(TAG, "Won't start the service, is not initialized yet");
            return;
        }

        Intent intent = new Intent(action, null, context, HelpfishService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    private HelpfishApi mApi;
    private HandlerThread mLocalDbThread;
    private Scheduler mLocalDbScheduler; // This scheduler will be used for local database
    private HandlerThread mRemoteApiThread;
    private Scheduler mRemoteApiScheduler; // This scheduler will be used for remote API
    /**
     * Number of dispatched commands whose chains have not yet terminated; it is changed only
     * inside the synchronized block in onStartCommand and in the synchronized onDone.
     */
    private int mRequestsProcessing = 0;
    /**
     * Static, so it outlives a stopped service instance within the same process; volatile, because
     * it is read on the remote-API thread and written when sendDetails completes.
     */
    private static volatile boolean sUserInfoSent = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Two separate loopers keep database work serialized on one thread and network calls on
        // another; both threads are quit in onDestroy.
        mLocalDbThread = new HandlerThread("helpfish-local-db");
        mLocalDbThread.start();
        mLocalDbScheduler = AndroidSchedulers.from(mLocalDbThread.getLooper());

        mRemoteApiThread = new HandlerThread("helpfish-remote-api");
        mRemoteApiThread.start();
        mRemoteApiScheduler = AndroidSchedulers.from(mRemoteApiThread.getLooper());

        mApi = Helpfish.getApi();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // A null Intent or one without an action returns before the counter is raised, so no
        // onDone is owed for it.
        if (action == null) {
            return START_NOT_STICKY;
        }

        Log.d(TAG, "onStartCommand, action=" + action);

        // Raised before dispatch, so a chain that terminates on another thread cannot drive the
        // count to zero and stop the service while this command is still counted.
        synchronized (this) {
            mRequestsProcessing++;
        }

        switch (action) {
        case ACTION_CREATE_TICKET:
            createTicket(intent.getStringExtra(EXTRA_MESSAGE),
                    (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER));
            break;

        case ACTION_SEND_MESSAGE:
            // Missing extras fall back to 0 for ids and timestamps and to false for the sync flag.
            sendMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0), intent.getStringExtra(EXTRA_MESSAGE));
            break;

        case ACTION_DELETE_MESSAGE:
            deleteMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0),
                    intent.getLongExtra(EXTRA_MESSAGE_ID, 0));
            break;

        case ACTION_SYNC:
            sync(intent.getBooleanExtra(EXTRA_IS_FULL, false));
            break;

        case ACTION_UPDATE_LAST_READ_TIMESTAMP:
            updateLastReadTimestamp(intent.getLongExtra(EXTRA_TICKET_ID, 0),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            break;

        // No chain was started, so onDone is called here to balance the increment above.
        default:
            Log.w(TAG, "Unknown action: " + action);
            onDone();
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it, and
        // chains still running at that point are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mLocalDbThread.quit();
        mRemoteApiThread.quit();
    }

    private void createTicket(String message, ResultReceiver receiver) {
        Log.d(TAG, "createTicket");

        // Sends the user details if needed, then creates the ticket on the remote-API thread,
        // stores the returned ticket on the database thread with a plain insert, and hands it to
        // the receiver on the main thread. On error the receiver gets the parsed detail instead,
        // and onDone runs in both cases; the subscribe error handler only logs, so the error does
        // not escape.
        sendUserInfoIfNeeded()
                .flatMap(ignored -> mApi.createTicket(message))

                .subscribeOn(mRemoteApiScheduler)

                .observeOn(mLocalDbScheduler)

                .map(remote -> store(remote, false))

                .observeOn(AndroidSchedulers.mainThread())

                .doOnNext(ticket -> Receiver.sendResult(receiver, ticket))

                .doOnError(error -> {
                    String errorMessage = extractErrorMessage(error);
                    Receiver.sendFailed(receiver, errorMessage);
                })

                .doOnTerminate(this::onDone)

                .subscribe(Actions.empty(),
                        error -> Log.d(TAG, "Creating ticket error", error));
    }

    private void sendMessage(long ticketId, String content) {
        Log.d(TAG, "sendMessage");

        // The local copy starts with 0 in its fifth field; the chain below rewrites that field to
        // 2 if the send fails, or replaces the row with the remote copy, which castToMessage gives
        // a 1.
        Message message = new Message(0, 0, ticketId, System.currentTimeMillis(),
                0, 1, content);

        // HelpfishData.insert runs right here on the calling thread, because just() receives an
        // already computed value; subscribeOn moves only the emission. The flatMap result selector
        // pairs the local id with the remote reply, and onErrorReturn turns a network failure into
        // a null reply, so a failed send arrives as a normal item rather than an error.
        Observable<Pair<Long, RemoteMessage>> answer = Observable.just(HelpfishData.insert(this, message))

                .subscribeOn(mLocalDbScheduler)

                .observeOn(mRemoteApiScheduler)

                .map(m -> m.id)

                .flatMap(id -> sendUserInfoIfNeeded()
                        .flatMap(ignored -> mApi.sendMessage(ticketId, content))
                        .onErrorReturn(error -> null),
                        Pair::new)

                // On a background thread, update status in the DB
                .observeOn(mLocalDbScheduler)
                .doOnNext(pair -> {
                    // A null reply marks a failed send: the row is rewritten under the same local
                    // id with 2 in the field that started at 0.
                    if (pair.second == null) {
                        long localId = pair.first;
                        HelpfishData.update(this, new Message(localId, 0, message.ticketId,
                                message.timestamp, 2, 1,
                                message.content));
                    }
                });

        // Only successful sends continue, and the remote message replaces the local row under the
        // same local id. Because network failures were already turned into items, doOnError here
        // sees only other errors, such as database failures.
        answer.filter(pair -> pair.second != null)

                .map(pair -> castToMessage(pair.first, pair.second))

                .doOnNext(m -> HelpfishData.update(this, m))

                .observeOn(AndroidSchedulers.mainThread())

                // On main thread
                .doOnError(error -> showDebugToast("Sending message failed"))

                .doOnTerminate(this::onDone)

                .subscribe(Actions.empty(),
                        error -> Log.d(TAG, "Sending message error", error));
    }

    private void deleteMessage(long ticketId, long localMessageId) {
        // empty() completes at once, so doOnCompleted performs the delete on the database thread;
        // no API call is made.
        Observable.empty()

                .doOnCompleted(() -> HelpfishData.delete(this, ticketId, localMessageId))

                .subscribeOn(mLocalDbScheduler)

                .observeOn(AndroidSchedulers.mainThread())

                // On main thread
                .doOnError(error -> showDebugToast("Deleting message failed"))

                .doOnTerminate(this::onDone)

                .subscribe(Actions.empty(),
                        error -> Log.d(TAG, "Deleting message error", error));
    }

    private void sync(boolean isFull) {
        Log.d(TAG, "sync");

        // A full sync starts from 0; otherwise the stored last-synced time in milliseconds is
        // used, and it is divided by 1000 for the API, so 1500000 ms is sent as 1500 seconds.
        final long since = isFull ? 0 : HelpfishSharedPreferences.getLastSynced(this);

        Observable.just(null)

                .doOnNext(ignored -> {
                    // A full sync erases local data on the database thread before anything is
                    // fetched.
                    if (isFull) {
                        HelpfishData.erase(this);
                    }
                })

                .subscribeOn(mLocalDbScheduler)

                .observeOn(mRemoteApiScheduler)

                .flatMap(ignored -> sendUserInfoIfNeeded())
                .flatMap(ignored -> mApi.getTickets(since / 1000))

                .observeOn(mLocalDbScheduler)

                // Store new lastSynced in preferences
                .doOnNext(result -> HelpfishSharedPreferences.updateLastSynced(this, result.getTimestamp()))

                .flatMap(result -> Observable.from(result.results))

                // Store tickets in the database
                .doOnNext(ticket -> store(ticket, true))

                .lift(OperatorIgnoreElements.instance())

                .switchIfEmpty(Observable.just(null))

                .map(ignored -> HelpfishData.getUnreadMessagesCount(this))

                .observeOn(AndroidSchedulers.mainThread())

                // On main thread
                .doOnNext(Helpfish::notifyUnreadMessagesNumberChanged)

                .doOnNext(unreadMessages -> HelpfishSharedPreferences.updateNumberOfUnreadMessages(this, unreadMessages))

                .doOnTerminate(this::onDone)

                .subscribe(Actions.empty(),
                        error -> Log.d(TAG, "Sync error", error));
    }

    private Observable<Void> sendUserInfoIfNeeded() {
        Log.d(TAG, "sendUserInfoIfNeeded");

        // The flag is set only when sendDetails completes, so after a failed send the details are
        // tried again on the next request.
        if (sUserInfoSent) {
            Log.d(TAG, "   has been sent already");
            return Observable.just(null);
        }

        // Concurrent calls before the first request completes may send the details twice.

        String deviceName = Build.BRAND + " " + Build.MODEL;
        String osVersion = "Android " + Build.VERSION.RELEASE;
        String appVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 12 give "1.2(12)".
            appVersion = String.format("%s(%d)", packageInfo.versionName, packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
            appVersion = "0";
        }

        UserDetails details = new UserDetails(deviceName, osVersion, appVersion);
        Log.d(TAG, "   sending, details=" + details);

        return mApi.sendDetails(Helpfish.getUserId(), details)
                .doOnCompleted(() -> sUserInfoSent = true);
    }

    private void updateLastReadTimestamp(long ticketId, long timestamp) {
        Log.d(TAG, "updateLastReadTimestamp");

        // Writes the last-read time locally and recounts unread messages on the database thread,
        // then notifies listeners on the main thread, then sends the update to the API in seconds.
        // The local update and notification happen whatever the network outcome, and the result
        // selectors carry the (ticketId, timestamp) pair through both flatMaps.
        Observable.just(new Pair<>(ticketId, timestamp))

                .doOnNext(pair -> HelpfishData.updateLastReadTimestamp(this, pair.first, pair.second))
                .map(pair -> new Pair<>(pair, HelpfishData.getUnreadMessagesCount(this)))

                .subscribeOn(mLocalDbScheduler)

                .observeOn(AndroidSchedulers.mainThread())

                // On main thread
                .doOnNext(pair -> Helpfish.notifyUnreadMessagesNumberChanged(pair.second))

                .map(pair -> pair.first)

                .observeOn(mRemoteApiScheduler)

                .flatMap(pair -> sendUserInfoIfNeeded(), (pair, v) -> pair)

                .flatMap((Func1<Pair<Long, Long>, Observable<Void>>) pair ->
                        mApi.updateLastReadTime(pair.first, pair.second / 1000), (pair, v) -> pair)

                .observeOn(AndroidSchedulers.mainThread())

                .doOnTerminate(this::onDone)

                .subscribe(Actions.empty(),
                        error -> Log.d(TAG, "Update last read timestamp error", error));
    }

    /**
     * Synchronized with the increment in onStartCommand; when the last in-flight chain terminates,
     * the service stops itself and onDestroy quits both threads.
     */
    private synchronized void onDone() {
        mRequestsProcessing--;
        Log.d(TAG, "onDone, processing=" + mRequestsProcessing);
        if (mRequestsProcessing == 0) {
            stopSelf();
        }
    }

    /**
     * Messages go through insertOrIgnore, so rows that already exist are not overwritten. The
     * ticket is built with 0 and null for its last two fields. A ticket from sync (remote true)
     * goes through insertOrUpdate, while a newly created one goes through a plain insert, and the
     * method returns whatever HelpfishData returns.
     */
    private Ticket store(RemoteTicket remoteTicket, boolean remote) {
        // Store messages
        Stream.of(remoteTicket.messages)
                .map(this::castToMessage)
                .forEach(remoteMessage -> HelpfishData.insertOrIgnore(this, remoteMessage));

        Ticket ticket = new Ticket(remoteTicket.id, remoteTicket.status,
                remoteTicket.getLastReadTimestamp(), 0, null);
        return remote ? HelpfishData.insertOrUpdate(this, ticket)
                : HelpfishData.insert(this, ticket);
    }

    private Message castToMessage(RemoteMessage remoteMessage) {
        return castToMessage(0, remoteMessage);
    }

    /**
     * The local id is 0 for messages coming from sync and the existing row id when a sent message
     * replaces its local copy; the fifth field is always set to 1.
     */
    private Message castToMessage(long localId, RemoteMessage remoteMessage) {
        return new Message(localId, remoteMessage.id, remoteMessage.ticketId,
                remoteMessage.getTimestamp(), 1, remoteMessage.type,
                remoteMessage.content);
    }

    /**
     * Returns the "detail" string from the JSON error body of an HTTP error, so a body
     * {"detail":"Not found"} gives "Not found". It returns null for any other throwable, a missing
     * response or body, unreadable or non-JSON text, or a missing "detail" key, since getString
     * then throws JSONException.
     */
    private String extractErrorMessage(Throwable t) {
        if (t == null) {
            return null;
        }

        if (t instanceof HttpException) {
            HttpException e = (HttpException) t;
            Response response = e.response();
            if (response != null) {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        JSONObject errorJson = new JSONObject(errorBody.string());
                        return errorJson.getString("detail");
                    }
                    catch (IOException | JSONException ignored) {
                    }
                }
            }
        }

        return null;
    }

    private void showDebugToast(String message) {
    }
}

/*
 * Debug helpers that show an error in an AlertDialog with up to three stack frames and offer to
 * rethrow it. showFailureDialog turns a RemoteClient.Failure into a message and cause for
 * showDebugDialog. When there is no cause, a ContrivedDebugException records where the dialog was
 * requested. Pressing Throw rethrows the chosen throwable through UncheckedThrow, which lets even
 * a checked exception escape the click listener.
 */
package ata.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ata.core.clients.RemoteClient;

public class DebugInstrumentation {

	public static final class UncheckedThrow {
	    @SuppressWarnings("unchecked")
	    private static <T extends Exception> void punchIt(Throwable e) throws T {
	    	throw (T) e;
	    }
	    public static void throwUnchecked(Throwable e) {
	      UncheckedThrow.<RuntimeException>punchIt(e);
	    }
	    private UncheckedThrow() {};
	}
    public static void showFailureDialog(RemoteClient.Failure failure, final Context context) {
        CharSequence message;
        if (failure != null) {
            message = failure.friendlyMessage;
        }
        else {
            message = "Unknown error.";
        }

        showDebugDialog(message, failure != null ? failure.reason : null, context);
    }

    public static void showDebugDialog(CharSequence message, Throwable t, final Context context) {
        StackTraceElement[] stackTrace;

        // message must not be null; converting it to String lets the frames be appended with +=.
        message = message.toString();

        if (t == null) {
            // The trace is captured here, so its first frame is this method; only the displayed
            // copy drops it, e.g. 5 frames become 4.
            t = new ContrivedDebugException();
            stackTrace = t.getStackTrace();
            if (stackTrace.length > 1) {
                // remove call to this method - that is not useful to have in log info
                StackTraceElement[] newTrace = new StackTraceElement[stackTrace.length - 1];
                for (int q = 1; q < stackTrace.length; q++) {
                    newTrace[q - 1] = stackTrace[q];
                }
                stackTrace = newTrace;
            }
        }
        else {
            // Unwraps FriendlyException wrappers down to the first other cause, or stops at the
            // last FriendlyException that has no cause.
            while (t instanceof RemoteClient.FriendlyException) {
                Throwable cause = t.getCause();
                if (cause == null) {
                    break;
                }
                else {
                    t = cause;
                }
            }
            stackTrace = t.getStackTrace();
        }

        // Example: a 10-frame trace adds the class name and frames 0 to 2; an empty trace falls
        // back to the throwable's toString.
        if (stackTrace.length > 0) {
            message += "\n" + t.getClass().getSimpleName() + " at";
            for (int q = 0; q < Math.min(3, stackTrace.length); q++) {
                message += "\n>" + stackTrace[q];
            }
        }
        else {
            message += "\n" + t;
        }

        final Throwable reason = t;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UncheckedThrow.throwUnchecked(reason);
            }
        };

        new AlertDialog.Builder(context).
                setMessage(message).
                setNegativeButton("Ignore", null).
                setPositiveButton("Throw", listener).
                create().
                show();
    }

    public static class ContrivedDebugException extends Exception {
        private static final long serialVersionUID = 1L;
        private ContrivedDebugException() {
            super();
        }
    }
}

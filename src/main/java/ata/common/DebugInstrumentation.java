/*
 * Shows a debug alert for a failure: the message, the exception's simple class name and up to
 * three stack frames. An "Ignore" button dismisses it, and a "Throw" button rethrows the
 * underlying exception, unchecked, from the click handler. showFailureDialog unpacks a
 * RemoteClient.Failure, possibly null, into showDebugDialog. UncheckedThrow supplies the rethrow
 * used here and by Injector.
 */
package ata.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ata.squid.core.clients.RemoteClient;

import javax.annotation.Nullable;

public class DebugInstrumentation {
	public static void showFailureDialog(RemoteClient.Failure f, Context context) {
		// A null failure shows "Unknown error." with no reason, so the dialog builds a contrived
		// exception that carries the caller's stack.
		showDebugDialog(f != null ? f.friendlyMessage : "Unknown error.", f != null ? f.reason : null, context);
	}

	public static void showDebugDialog(CharSequence message, @Nullable Throwable reason, Context context) {
		String debugMsg = message.toString();
		Throwable toThrow = reason;
		StackTraceElement[] stack;

		// toThrow is either the provided reason or a contrived debug exception to capture call site info
		if (toThrow != null) {
			// toss out any wrapper exceptions if present
			for (Throwable wrapper = toThrow; wrapper instanceof RemoteClient.FriendlyException; wrapper = toThrow) {
				// For a chain FriendlyException→FriendlyException→IOException the walk ends on the
				// IOException; a FriendlyException with no cause is kept as it is.
				if ((toThrow = wrapper.getCause()) == null) {
					toThrow = wrapper;
					break;
				}
			}
			stack = toThrow.getStackTrace();
		} else {
			toThrow = new ContrivedDebugException();
			// leave out the first stack frame, which will say we're in this method
			StackTraceElement[] fullStack = toThrow.getStackTrace();
			// With one frame or none there is nothing to drop, so the stack is kept whole.
			if (fullStack.length > 1) {
				stack = new StackTraceElement[fullStack.length - 1];
				for (int i = 1; i < fullStack.length; i++) {
					stack[i - 1] = fullStack[i];
				}
			} else {
				stack = fullStack;
			}
		}

		// A final copy, so the anonymous click listener below can capture it.
		final Throwable reasonToThrow = toThrow;
		// An exception with an empty stack trace is shown through its toString() instead of a
		// frame list.
		if (stack.length > 0) {
			debugMsg += new StringBuilder()
			.append("\n").append(reasonToThrow.getClass().getSimpleName())
			.append(" at").toString();
			// Caps the listing at three frames: a 10-frame trace shows frames 0, 1 and 2 only.
			for (int i = 0; i < Math.min(3, stack.length); i++) {
				debugMsg += new StringBuilder()
				.append("\n>").append(stack[i]).toString();
			}
		} else {
			debugMsg += new StringBuilder().append("\n")
					.append(reasonToThrow).toString();
		}

		DialogInterface.OnClickListener reasonThrower = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				UncheckedThrow.throwUnchecked(reasonToThrow);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(debugMsg)
				.setNegativeButton("Ignore", null)
				.setPositiveButton("Throw", reasonThrower);

		builder.create().show();
	}

	private static class ContrivedDebugException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static final class UncheckedThrow {
		private UncheckedThrow() {
		}

		// rethrows any throwable without the compiler requiring it to be declared
		public static void throwUnchecked(Throwable ex) {
			punchIt(ex);
		}

		@SuppressWarnings("unchecked")
		private static <T extends Exception> void punchIt(Throwable toThrow) throws T {
			throw (T) toThrow;
		}
	}
}

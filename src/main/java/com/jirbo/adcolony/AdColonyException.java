/*
 * Unchecked exception type, plus a helper that tags an exception with the value being processed
 * when it failed. The helper appends that value to the end of the exception's cause chain as an
 * RxJava OnNextValue.
 */
package com.jirbo.adcolony;

import rx.exceptions.Exceptions;
import rx.exceptions.OnErrorThrowable;

public class AdColonyException extends RuntimeException
{
	public AdColonyException (String message) { super(message); }

	public AdColonyException () {}
	public AdColonyException (Throwable throwable) { super (throwable); }

	public static Throwable addValueAsLastCause(Throwable e, Object value)
	{
		// A null input is replaced by a fresh NullPointerException, so the method always returns a
		// non-null exception to tag.
		if (e == null)
			e = new NullPointerException();
		Throwable lastCause = Exceptions.getFinalCause(e);
		// The value is appended only if the chain does not already end in an OnNextValue holding
		// this same object, compared by identity, so repeated calls with one value add it once.
		if(!((lastCause instanceof OnErrorThrowable.OnNextValue)) || ((OnErrorThrowable.OnNextValue)lastCause).getValue() != value)
			Exceptions.addCause(e, new OnErrorThrowable.OnNextValue(value));
		return e;
	}
	public AdColonyException (String message, Throwable throwable) {super(message, throwable); }
}

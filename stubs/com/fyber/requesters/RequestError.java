// Stand-in for com.fyber.requesters.RequestError (Fyber SDK, not served): a type the callback names;
// the stand-in never reports one.
package com.fyber.requesters;

public class RequestError {
}

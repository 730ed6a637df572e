// Stand-in for com.tapjoy.TJActionRequest (Tapjoy SDK, not served): a type the listener signatures name;
// no request is ever made.
package com.tapjoy;

public class TJActionRequest {
}

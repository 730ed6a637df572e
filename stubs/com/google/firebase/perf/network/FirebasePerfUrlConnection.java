// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance,
// not served): measures nothing and hands the connection back unchanged. Callers cast the result
// to the connection type they need.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}

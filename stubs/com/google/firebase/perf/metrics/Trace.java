// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance, not served): starting and
// stopping records and sends nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
    }

    public void stop() {
    }
}

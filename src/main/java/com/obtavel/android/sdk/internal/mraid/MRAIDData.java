/*
 * Process-wide registry that maps an int key, the stored object's identity hash code, back to that
 * object, so the object can travel between components as a plain int, such as an Intent extra.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public class MRAIDData {

    static MRAIDData getInstance() {
        return Singleton.INSTANCE;
    }

    static final class Singleton {
        private static final MRAIDData INSTANCE = new MRAIDData();
    }

    private Map<Integer, Object> map = new HashMap<>();

    private MRAIDData() {
    }

    final Object get(int key) {
        return this.map.get(key);
    }

    final int set(Object object) {
        int key = System.identityHashCode(object);
        this.map.put(key, object);
        return key;
    }

    final void remove(Object object) {
        this.map.remove(System.identityHashCode(object));
    }

}

/*
 * Holds shared static state only: a per-thread slot, a weak-keyed map created with capacity 0, and
 * a lock object; it declares no methods.
 */
package app.resources;

import java.util.WeakHashMap;

public abstract class ThreadLocalCache {
    public static final java.lang.ThreadLocal threadLocal;
    public static final WeakHashMap weakCache;
    public static final Object lock;

    static {
        threadLocal = new java.lang.ThreadLocal();
        weakCache = new WeakHashMap(0);
        lock = new Object();
    }
}

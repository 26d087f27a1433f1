/*
 * SparseArray subclass whose clear, delete, get and put each run inside a block synchronized on
 * the shared lock object. This lets several threads use those four operations without
 * interleaving.
 */
package app.util;

import android.util.SparseArray;

public final class SynchronizedSparseArray<E> extends SparseArray<E> {
    /**
     * A single lock for all four overrides; callers can also synchronize on it to group several
     * calls.
     */
    public final Object lock = new Object();

    public SynchronizedSparseArray() {
        super(5);
    }

    @Override
    public final void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    @Override
    public final void delete(int key) {
        synchronized (lock) {
            super.delete(key);
        }
    }

    @Override
    public final E get(int key) {
        synchronized (lock) {
            return super.get(key);
        }
    }

    @Override
    public final void put(int key, E value) {
        synchronized (lock) {
            super.put(key, value);
        }
    }
}

/*
 * Collection of objects held only weakly, backed by the key set of a WeakHashMap whose values are
 * always Boolean.TRUE. An element disappears once nothing else references it and the garbage
 * collector clears it. For this reason size, isEmpty and iteration can change between calls
 * without any remove. Membership tests use the elements' equals and hashCode, as WeakHashMap does.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class WeakSet<T> implements Collection<T> {
    public final WeakHashMap<T, Boolean> map = new WeakHashMap<>();

    @Override
    public final boolean add(T element) {
        // Checking first keeps an existing entry untouched and lets add report false for a
        // duplicate, as the Collection contract asks.
        if (this.map.containsKey(element)) {
            return false;
        }
        this.map.put(element, Boolean.TRUE);
        return true;
    }

    @Override
    public final Object[] toArray() {
        return this.map.keySet().toArray();
    }

    @Override
    public final <T1> T1[] toArray(T1[] array) {
        return this.map.keySet().toArray(array);
    }

    @Override
    public final boolean addAll(Collection<? extends T> collection) {
        return false;
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object element) {
        return this.map.containsKey(element);
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        return false;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator<T> iterator() {
        // Iterates the live key set, so the elements seen can shrink during iteration as entries
        // are cleared.
        return this.map.keySet().iterator();
    }

    @Override
    public final boolean remove(Object element) {
        // WeakHashMap returns null for an absent key, so a non-null previous value means an
        // element was actually removed.
        return this.map.remove(element) != null;
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        return false;
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        return false;
    }

    @Override
    public final int size() {
        return this.map.size();
    }
}

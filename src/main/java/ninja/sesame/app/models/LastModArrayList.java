/*
 * An ArrayList that records the wall-clock time of its last change, which callers read through
 * getLastModTime to tell whether the list changed since they last looked. Every constructor and
 * each overridden mutator stamps the time. updateLastModTime is public, so code can also stamp it
 * by hand, for example after changing an element in place.
 */
package ninja.sesame.app.models;

import java.util.ArrayList;
import java.util.Collection;

public class LastModArrayList<T> extends ArrayList<T> {
    // -- raw modification time, ms
    protected long lastModTime;

    public LastModArrayList() {
        super();
        updateLastModTime();
    }

    public LastModArrayList(int capacity) {
        super(capacity);
        updateLastModTime();
    }

    public LastModArrayList(Collection<? extends T> collection) {
        super(collection);
        updateLastModTime();
    }

    @Override
    public void add(int location, T object) {
        // The stamp is taken before delegating, so it advances even when the call then throws (for
        // example on an out-of-range index).
        updateLastModTime();
        super.add(location, object);
    }

    @Override
    public boolean add(T object) {
        updateLastModTime();
        return super.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        updateLastModTime();
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        updateLastModTime();
        return super.addAll(location, collection);
    }

    @Override
    public void clear() {
        updateLastModTime();
        super.clear();
    }

    @Override
    public T remove(int location) {
        updateLastModTime();
        return super.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        // Stamps even when the object is absent and the list stays unchanged.
        updateLastModTime();
        return super.remove(object);
    }

    @Override
    protected void removeRange(int start, int end) {
        updateLastModTime();
        super.removeRange(start, end);
    }

    @Override
    public T set(int location, T object) {
        updateLastModTime();
        return super.set(location, object);
    }

    @Override
    public void trimToSize() {
        // Only the capacity shrinks here and the contents stay the same, yet the time is still
        // updated.
        updateLastModTime();
        super.trimToSize();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        updateLastModTime();
        return super.removeAll(collection);
    }

    public void updateLastModTime() {
        lastModTime = System.currentTimeMillis();
    }

    public long getLastModTime() {
        return lastModTime;
    }
}

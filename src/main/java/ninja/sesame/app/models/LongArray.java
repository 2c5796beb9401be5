package ninja.sesame.app.models;

import java.util.Arrays;

/**
 * A resizable, ordered array of primitive longs.
 */
public class LongArray {
    public long[] items;
    public int size;
    public boolean ordered;

    public LongArray() {
        this(true, 16);
    }

    public LongArray(boolean ordered, int capacity) {
        this.ordered = ordered;
        items = new long[capacity];
    }

    public void add(long value) {
        long[] items = this.items;
        if (size == items.length) {
            items = resize(Math.max(8, (int) (size * 1.75f)));
        }
        items[size++] = value;
    }

    protected long[] resize(int newSize) {
        items = Arrays.copyOf(items, newSize);
        return items;
    }
}

package ninja.sesame.app.models;

import java.util.Arrays;

/**
 * A resizable, ordered array of primitive longs.
 */
public class LongArray {
    public long[] items = new long[16];
    public int size;
    public boolean ordered = true;

    public void add(long value) {
        if (size == items.length) {
            items = Arrays.copyOf(items, Math.max(8, (int) (size * 1.75f)));
        }
        items[size++] = value;
    }
}

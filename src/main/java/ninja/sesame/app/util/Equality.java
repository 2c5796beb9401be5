package ninja.sesame.app.util;

/**
 * Null-safe equality helper, like {@code java.util.Objects.equals}.
 */
public final class Equality {
    /**
     * Throws even when called by reflection. The class only holds static helpers.
     */
    private Equality() {
        throw new AssertionError("No java.util.Objects instances for you!");
    }

    /**
     * Returns true if a is equal to b, or both are null.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

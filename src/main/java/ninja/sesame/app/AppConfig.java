package ninja.sesame.app;

public class AppConfig {
    public static String clientTag = "sesame";
    public static String deviceId = null;
    public static String uid = null;
    public static long installTime = -1L;
    public static long usageBaseTime = 0L;

    /**
     * Keys the first-run flow asks the user to type on the lock screen keyboard, in order (lower-case letters only).
     */
    public static class FtuxStrings {
        // finds the accessibility settings link
        public static char[] highlightTarget = { 's', 'a', 'c', 'c' };
        public static char[] highlightAll = { 's', 'a', 'c' };

        // finds the notification access settings link
        public static char[] notifyTarget = { 's', 'n', 'o', 't' };
        public static char[] notifyAll = { 's', 'n', 'o', 't' };
    }
}

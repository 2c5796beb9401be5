/*
 * Static helpers used across the app: reading text from assets and streams, checking package
 * names, formatting times, locations and lists for logs, building a JSON error report, and gzip
 * plus Base64 encoding of strings. The reading and compression methods catch IOException, log it,
 * and return null instead of throwing. gunzipToString decodes its output through readStream, and
 * formatLocation gets its timestamp from formatTime. formatTime reuses one static Date and one
 * SimpleDateFormat, and each call changes that Date. The image getter, readAsset and
 * buildErrorReport all get resources, assets, settings or the package manager from the app-wide
 * context getter.
 */
package ninja.sesame.app.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;

/**
 * Common utilities.
 */
public class AppUtils {
    /**
     * Case-insensitive, so upper-case letters pass. A name needs at least one dot, must start with
     * a letter, and its last segment needs at least two characters because the group must consume
     * one character and the final class must match one more: "com.ab" matches, while "com.a" and
     * "app" do not. Segments after the first may start with a digit.
     */
    private static final Pattern packageNamePattern = Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+[0-9a-z_]$", Pattern.CASE_INSENSITIVE);
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Resolves an img source from Html into a drawable. getIdentifier gets no type or package
     * here, so the source must be a full resource name such as "package:type/name". An unknown
     * name gives id 0, getDrawable then throws, and the catch below returns null.
     */
    public static final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d;

            try {
                Resources res = Sesame.getContext().getResources();
                int id = res.getIdentifier(source, null, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    d = res.getDrawable(id, null);
                else
                    d = res.getDrawable(id);
                // A drawable's bounds start empty, and Html draws it inside those bounds, so
                // without this the image takes no space and is not visible.
                if (d != null)
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            } catch (final Throwable e) {
                DebugLog.logError("ERROR: could not get resource %s: %s", source, e.getLocalizedMessage());
                d = null;
            }

            return d;
        }
    };

    /**
     * Returns the asset's text decoded as UTF-8, or null if the asset cannot be opened or read.
     * The reader is closed in finally whether or not reading fails.
     */
    public static String readAsset(String assetFile) {
        String contents = null;

        BufferedReader reader = null;
        try {
            StringBuilder str = new StringBuilder();
            InputStream input = Sesame.getContext().getAssets().open(assetFile);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

            String line;
            // readLine drops line terminators and nothing is added between lines, so an asset
            // holding "a", a newline and "b" comes back as "ab".
            while ((line = reader.readLine()) != null)
                str.append(line);

            contents = str.toString();
        } catch (final IOException e) {
            DebugLog.logError("ERROR: could not read %s: %s", assetFile, e.getLocalizedMessage());
        } finally {
            // closes the reader quietly
            org.apache.commons.io.IOUtils.closeQuietly(reader);
        }

        return contents;
    }

    public static String stripNonAlphanumeric(final String input) {
        return input.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Unlike readAsset, this keeps line breaks because it copies raw characters in chunks of up to
     * 4096. Closing the reader also closes the stream passed in, so callers get it back closed.
     * Returns null if decoding or reading throws IOException.
     */
    public static String readStream(InputStream input) {
        String text = null;

        char[] readBuffer = new char[4096];
        StringBuilder out = new StringBuilder();
        Reader reader = null;

        try {
            reader = new InputStreamReader(input, "UTF-8");
            int charsRead;
            // read returns -1 at end of stream; only charsRead characters are appended, so a short
            // last chunk does not copy leftover characters from the previous pass.
            while ((charsRead = reader.read(readBuffer, 0, readBuffer.length)) != -1)
                out.append(readBuffer, 0, charsRead);
            text = out.toString();
        } catch (IOException e) {
            DebugLog.logError("ERROR: could not read string from input stream: %s", e.getLocalizedMessage());
        } finally {
            if (reader != null)
                try { reader.close(); } catch (IOException ex) { }
        }

        return text;
    }

    public static boolean isValidPackageName(String s) {
        return packageNamePattern.matcher(s).matches();
    }

    public static String nullToEmpty(CharSequence input) {
        return input == null ? "" : input.toString();
    }

    /**
     * A null or empty list gives "", any other gives Arrays.toString form, e.g. a list of 1 and 2
     * gives "[1, 2]".
     */
    public static String listToString(List list) {
        return list == null || list.isEmpty() ? "" : Arrays.toString(list.toArray(new Object[list.size()]));
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final Date date = new Date();

    /**
     * Formats in the device's default time zone with millisecond precision. The static Date is set
     * to the timestamp on every call and then formatted. Any Throwable yields null rather than an
     * exception.
     */
    public static String formatTime(long timestamp) {
        String formatted = null;

        try {
            date.setTime(timestamp);
            formatted = dateFormat.format(date);
        } catch (Throwable t) {
        }

        return formatted;
    }

    /**
     * Returns "" for null. Numbers use DecimalFormat "#.####", so they round to at most four
     * decimals with trailing zeros dropped: 37.42199 becomes "37.422". That formatter uses the
     * default locale's symbols, while String.format below is fixed to Locale.US.
     */
    public static String formatLocation(Location loc) {
        final String format = "[%s,%s] at %s, acc=%sm, alt=%sm, vel=%sm/s, sat=%d";
        if (loc == null)
            return "";

        DecimalFormat formatter = new DecimalFormat("#.####");

        String sLat = formatter.format(loc.getLatitude());
        String sLon = formatter.format(loc.getLongitude());
        String sTim = formatTime(loc.getTime());
        String sAcc = formatter.format(loc.getAccuracy());
        String sAlt = formatter.format(loc.getAltitude());
        String sVel = formatter.format(loc.getSpeed());
        // The satellite count comes from the location's extras; it is -1 when there are no extras
        // or no "satellites" entry.
        int sat = loc.getExtras() != null ? loc.getExtras().getInt("satellites", -1) : -1;

        return String.format(Locale.US, format, sLat, sLon, sTim, sAcc, sAlt, sVel, sat);
    }

    /**
     * Builds a pretty-printed JSON report. Each field is gathered in its own try block, so one
     * failing lookup leaves only that field as "N/A" and the rest are still filled in. If building
     * the JSON itself throws, the whole result is "N/A". serializeNulls makes a null errorMessage
     * appear as a JSON null instead of dropping the key.
     */
    public static String buildErrorReport(String errorMessage, Throwable t, Object... data) {
        final String notAvailable = "N/A";
        int sesameVersion = 54;
        int sesameBuild = 5324;

        String sTime = notAvailable;
        try {
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            sTime = sdfTime.format(new Date());
        } catch (Throwable ignored) { }

        String sInstall = notAvailable;
        try {
            // Reads this app's own first-install time from the package manager.
            long installTime = Sesame.getContext().getPackageManager().getPackageInfo("ninja.sesame.app", 0).firstInstallTime;
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            sInstall = sdfTime.format(new Date(installTime));
        } catch (Throwable ignored) { }

        int androidAPI = Build.VERSION.SDK_INT;

        String deviceMan = Build.MANUFACTURER;
        String deviceMod = Build.MODEL;

        String deviceId = notAvailable;
        try { deviceId = Settings.Secure.getString(Sesame.getContext().getContentResolver(), "android_id"); } catch (Throwable ignored) { }

        String locale = "N/A";
        try { locale = Sesame.getContext().getResources().getConfiguration().locale.toString(); } catch (Throwable ignored) { }

        String currentThreadName = notAvailable;
        try { currentThreadName = Thread.currentThread().toString(); } catch (Throwable ignored) { }

        String exceptionText = notAvailable;
        // A null t throws here and in the two blocks below, which leaves "N/A" for both messages
        // and an empty stackTrace array.
        try { exceptionText = t.getLocalizedMessage(); } catch (Throwable ignored) { }

        String exceptionCause = notAvailable;
        try { exceptionCause = t.getCause() == null ? "null" : t.getCause().toString(); } catch (Throwable tt) { }

        JsonArray stackTraceLines = new JsonArray();
        try {
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            t.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            // Each printed stack line becomes one array element, and tabs become four spaces so
            // the pretty-printed JSON does not carry escaped tabs.
            String[] lines = stacktrace.split("\n");
            stackTraceLines = new JsonArray();
            for (String line : lines)
                stackTraceLines.add(line.replace("\t", "    "));
        } catch (Throwable ignored) { }

        String report = notAvailable;
        try {
            GsonBuilder gb = new GsonBuilder();
            gb.serializeNulls();
            gb.setPrettyPrinting();
            Gson gson = gb.create();

            JsonObject errBundle = new JsonObject();
            errBundle.addProperty("sesameVersionCode", sesameVersion);
            errBundle.addProperty("sesameBuildNumber", sesameBuild);
            errBundle.addProperty("timestamp", sTime);
            errBundle.addProperty("installTime", sInstall);
            errBundle.addProperty("androidApi", androidAPI);
            errBundle.addProperty("deviceManufacturer", deviceMan);
            errBundle.addProperty("deviceModel", deviceMod);
            errBundle.addProperty("deviceId", deviceId);
            errBundle.addProperty("locale", locale);
            errBundle.addProperty("thread", currentThreadName);
            errBundle.addProperty("errorMessage", errorMessage);
            errBundle.addProperty("exceptionMessage", exceptionText);
            errBundle.addProperty("exceptionCause", exceptionCause);
            errBundle.add("stackTrace", stackTraceLines);

            if (data != null) {
                try {
                    // Extra values get zero-padded keys by position: data_000, data_001 and so on.
                    // Booleans, characters, numbers and strings are stored as JSON values.
                    // Anything else, including null, is serialized by Gson and stored as a string,
                    // so an object shows up as escaped JSON text and a null as "null". A throw
                    // partway through keeps the keys added so far.
                    for (int i = 0; i < data.length; i++) {
                        String key = String.format(Locale.US, "data_%03d", i);
                        Object o = data[i];
                        if (o instanceof Boolean)
                            errBundle.addProperty(key, (Boolean) o);
                        else if (o instanceof Character)
                            errBundle.addProperty(key, (Character) o);
                        else if (o instanceof Number)
                            errBundle.addProperty(key, (Number) o);
                        else if (o instanceof String)
                            errBundle.addProperty(key, (String) o);
                        else
                            errBundle.addProperty(key, gson.toJson(o));
                    }
                } catch (Throwable ignored) { }
            }

            report = gson.toJson(errBundle);
        } catch (Throwable tt) { }

        return report;
    }

    /**
     * Returns null when compression fails. NO_WRAP keeps the Base64 output on a single line with
     * no line breaks.
     */
    public static String compressToBase64(String txt) {
        byte[] compressed = gzip(txt);
        return compressed == null ? null : Base64.encodeToString(compressed, Base64.NO_WRAP);
    }

    public static byte[] gzip(String txt) {
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzipper;
        byte[] compressed;

        try {
            // txt must not be null, since txt.length() would throw NullPointerException, which is
            // not caught. The length is only the starting buffer size. The string is encoded with
            // the platform default charset.
            baos = new ByteArrayOutputStream(txt.length());
            gzipper = new GZIPOutputStream(baos);
            gzipper.write(txt.getBytes());
            // close must come before toByteArray because it writes the remaining compressed data
            // and the gzip trailer; reading the buffer earlier would give truncated output.
            gzipper.close();
            compressed = baos.toByteArray();
            baos.close();
        } catch (IOException ex) {
            DebugLog.logError("ERROR: could not compress data: " + ex.getLocalizedMessage());
            compressed = null;
        }

        return compressed;
    }

    /**
     * Bytes without a valid gzip header make the GZIPInputStream constructor throw IOException,
     * which is logged and returns null. A failure while reading also gives null, passed through
     * from readStream.
     */
    public static String gunzipToString(byte[] gzipped) {
        String text;
        GZIPInputStream ungzipper;
        InputStream inputStream;

        try {
            inputStream = new ByteArrayInputStream(gzipped);
            ungzipper = new GZIPInputStream(inputStream);
            text = AppUtils.readStream(ungzipper);
            ungzipper.close();
        } catch (IOException ex) {
            DebugLog.logError("ERROR: could not decompress data: " + ex.getLocalizedMessage());
            text = null;
        }

        return text;
    }
}

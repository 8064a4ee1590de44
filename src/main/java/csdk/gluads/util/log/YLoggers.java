/*
 * Static helpers that write structured log events through a YLogger: each one builds an event tag,
 * such as "CONFIG.SDK." plus an id or "ASYNC.BEGIN", and passes a flat list of keys and values in
 * turn. concatArrays merges fixed keys like "n" or "e" with the items the caller supplies. The
 * method helper finds its caller's name from the stack trace, and only does so when trace logging
 * is enabled.
 */
package csdk.gluads.util.log;

import android.os.Build;

import java.util.Arrays;

/**
 * simple logging tools
 */
public class YLoggers {

    private static final int CALLER_INDEX = 1;

    /**
     * Returns one of the inputs itself, not a copy, when the other is null or empty. Otherwise it
     * allocates a new array holding first's elements followed by second's, so lengths 2 and 3 give
     * 5.
     */
    private static Object[] concatArrays(Object[] first, Object[] second) {
        if ((second == null) || (second.length == 0)) {
            return first;
        }

        if ((first == null) || (first.length == 0)) {
            return second;
        }

        final Object[] result = new Object[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static void sdkConfigurationError(final YLogger log, String id,
                                             Object... plist) {
        log.e("CONFIG.SDK." + id, plist);
    }

    public static void componentConfigurationError(final YLogger log,
                                                   String id,
                                                   Object... plist) {
        log.e("CONFIG.COMPONENT." + id, plist);
    }

    public static void componentConfiguration(final YLogger log, String id,
                                              Object... plist) {
        log.i("CONFIG.COMPONENT." + id, plist);
    }

    public static void beginAsync(final YLogger log, final String n,
                                  final Object... plist) {

        log.d("ASYNC.BEGIN", concatArrays(new Object[]{"n", n}, plist));
    }

    public static void endAsync(final YLogger log, final String n,
                                final Object... plist) {

        log.d("ASYNC.END", concatArrays(new Object[]{"n", n}, plist));
    }

    public static void failAsync(final YLogger log, final Throwable e, final String n,
                                 final Object... plist) {

        // Nests two merges so the name pair comes first, then the caller's items, then the
        // exception under "e", for example n, x, k, v, e, ex.
        log.w("ASYNC.ERROR", concatArrays(new Object[]{"n", n},
                concatArrays(plist, new Object[]{"e", e})));
    }

    public static void warn(final YLogger log, final Throwable e,
                            final String st, final Object... plist) {

        log.w(st + ".ERROR", concatArrays(plist, new Object[]{"e", e}));
    }

    public static void error(final YLogger log, final Throwable e,
                             final String st, final Object... plist) {

        log.e(st + ".ERROR", concatArrays(plist, new Object[]{"e", e}));
    }

    public static void sdkConfiguration(final YLogger log, String id,
                                        Object... plist) {
        log.i("CONFIG.SDK." + id, plist);
    }

    public static void sdkVersion(
            YLogger log,
            String name,
            String version) {
        log.i("SDK.VERSION", "n", name, "v", version);
    }

    public static void cpuFamily(YLogger log) {

        log.i("CPU.FAMILY", "ARCH", System.getProperty("os.arch"), "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
    }

    public static void ctor(final YLogger log, final Object... args) {
        // Unlike method, this passes args with no trace-enabled check and labels the call with the
        // fixed name "#ctor".
        log.t("TRACE.METHOD.INVOKE", "n", "#ctor", "args", args);
    }

    public static void method(final YLogger log, final Object... args) {
        // Returns before the costly stack walk when trace output is off.
        if (!log.isTraceEnabled())
            return;

        // element 0 is this method, the caller follows it
        final StackTraceElement[] ste = new Throwable().getStackTrace();

        // Guards against a stack trace too short to hold a caller frame.
        if (ste.length > CALLER_INDEX) {
            log.t("TRACE.METHOD.INVOKE", "n", ste[CALLER_INDEX].getMethodName(), "args", args);
        }
    }
}

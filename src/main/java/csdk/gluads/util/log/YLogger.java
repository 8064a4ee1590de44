/*
 * The five level methods t, d, i, w and e map to FINEST, FINE, INFO, WARNING and SEVERE, and all
 * of them pass to log.
 */
package csdk.gluads.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Structured logging over java.util.logging: a tag followed by key-value pairs, logged as
 * "tag k1=v1 k2=v2". A last key without a value is logged alone, and a Throwable value is also
 * attached to the record.
 */
public class YLogger {
    private final Logger mLogger;

    public YLogger(Logger logger) {
        mLogger = logger;
    }

    public static YLogger create(Class<?> clazz) {
        return YLoggerFactory.getLogger(clazz);
    }

    public boolean isTraceEnabled() {
        return mLogger.isLoggable(Level.FINEST);
    }

    public void t(String tag, Object... keyValues) {
        log(Level.FINEST, tag, keyValues);
    }

    public void d(String tag, Object... keyValues) {
        log(Level.FINE, tag, keyValues);
    }

    public void i(String tag, Object... keyValues) {
        log(Level.INFO, tag, keyValues);
    }

    public void w(String tag, Object... keyValues) {
        log(Level.WARNING, tag, keyValues);
    }

    public void e(String tag, Object... keyValues) {
        log(Level.SEVERE, tag, keyValues);
    }

    private void log(Level level, String tag, Object[] keyValues) {
        // Checking the level first skips building the message for records the logger would drop.
        if (!mLogger.isLoggable(level)) {
            return;
        }
        StringBuilder message = new StringBuilder(tag);
        Throwable thrown = null;
        // Pairs are read two at a time, and a null array gives just the tag: with tag "AD.LOAD"
        // and the values ("id", 7, "extra"), the message is "AD.LOAD id=7 extra".
        for (int i = 0; keyValues != null && i < keyValues.length; i += 2) {
            message.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length) {
                Object value = keyValues[i + 1];
                // Object arrays are expanded with Arrays.toString so that they print their
                // elements instead of an identity string.
                message.append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
                if (value instanceof Throwable) {
                    // When several values are Throwables, the last one is the one attached.
                    thrown = (Throwable) value;
                }
            }
        }
        // logp with the logger's own name as the source class and a null method stops
        // java.util.logging from inferring the caller.
        mLogger.logp(level, mLogger.getName(), null, message.toString(), thrown);
    }
}

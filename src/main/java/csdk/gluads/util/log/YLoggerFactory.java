/*
 * Builds YLogger wrappers around java.util.logging loggers, named either by a string or by a
 * class's fully qualified name.
 */
package csdk.gluads.util.log;

import java.util.logging.Logger;

/**
 * Factory for loggers
 */
public class YLoggerFactory {

    public static YLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static YLogger getLogger(String name) {
        // via jul
        return new YLogger(Logger.getLogger(name));
    }
}

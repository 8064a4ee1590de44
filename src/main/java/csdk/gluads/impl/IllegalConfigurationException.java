package csdk.gluads.impl;

/**
 * A config that names a component the SDK can not build.
 */
public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(String message) {
        super(message);
    }
}

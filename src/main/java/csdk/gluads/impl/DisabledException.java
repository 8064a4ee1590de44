package csdk.gluads.impl;

/**
 * The failure of an SDK that the config or the device keeps disabled.
 */
public class DisabledException extends RuntimeException {
    public DisabledException() {
        super("disabled");
    }
}

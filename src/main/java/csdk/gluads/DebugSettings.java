package csdk.gluads;

/**
 * Debug switches from the SDK config.
 */
public class DebugSettings {
    public boolean isToastEnabled;
}

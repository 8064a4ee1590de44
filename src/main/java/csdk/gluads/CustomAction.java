package csdk.gluads;

/**
 * An action an ad asks the game to take.
 */
public class CustomAction {
    public final String action;

    public CustomAction(String action) {
        this.action = action;
    }
}

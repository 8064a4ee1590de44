/*
 * Holds a fixed privacy snapshot: each flag and the user ID are set once in the constructor, so a
 * change means building a new instance.
 */
package csdk.gluads;

/**
 * The player's privacy state that every ad network is configured with.
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    public final boolean teenUser;
    /**
     * The constructor stores the value it is given unchecked, null included.
     */
    public final String userID;

    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut,
                         boolean underAgeUser, boolean teenUser, String userID) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teenUser = teenUser;
        this.userID = userID;
    }
}

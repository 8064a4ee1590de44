package csdk.gluads;

/**
 * A reward earned by the player, or offered for a placement: amount of item.
 */
public class Reward {
    public final String identifier;
    public final String placement;
    public final String network;
    public final String advertisementType;
    public final String item;
    public final int amount;

    public Reward(String identifier, String placement, String network, String advertisementType, String item, int amount) {
        this.identifier = identifier;
        this.placement = placement;
        this.network = network;
        this.advertisementType = advertisementType;
        this.item = item;
        this.amount = amount;
    }
}

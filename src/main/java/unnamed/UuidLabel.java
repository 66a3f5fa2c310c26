package unnamed;

import java.util.UUID;

/** A UUID with its label and the display values derived from it. */
public final class UuidLabel {
    public final UUID uuid;
    public final String label;
    public final String fullName;
    public final String shortName;
    public final int colorValue;
    public final String colorEmoji;
    public final int weight;
    /**
     * colorValue stores the colorValues entry, not the index. Color and emoji share the same
     * colorIndex(uuid), so they stay paired. shortName needs a shortCode of at least two
     * characters.
     */
    public UuidLabel(UUID uuid, String label, int weight) {
        this.uuid=  uuid;
        this.label= label;
        this.fullName = GroupStore.shortCode(uuid);
        this.shortName= GroupStore.shortCode(uuid).substring(0, 2);
        this.colorValue = GroupStore.colorValues[GroupStore.colorIndex(uuid)];
        this.colorEmoji = GroupStore.colorEmojis[(GroupStore.colorIndex(uuid))];
        this.weight =weight;
    }
}

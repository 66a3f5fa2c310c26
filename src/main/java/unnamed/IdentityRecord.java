/*
 * Holds an identity keyed by a UUID, with a name, bytes, a timestamp and a kind, plus display
 * values that GroupStore derives from the UUID.
 */
package unnamed;

import java.util.UUID;

public final class IdentityRecord {

    public final byte[] data;
    public final String displayId;
    public final UUID uuid;
    public final String shortId;
    public final String name;
    public final long timestamp;

    public final int kind;
    public final String colorEmoji;
    public final int colorValue;

    public IdentityRecord(UUID uuid, String name, byte[] data, long timestamp, int kind) {
        super();
        this.uuid = uuid;
        this.name = name;
        // Cloning keeps later changes to the caller's array out of this record; a null array
        // throws NullPointerException here.
        this.data = data.clone();
        this.timestamp = timestamp;
        this.displayId = GroupStore.shortCode(uuid);
        // shortCode must give at least two characters, or substring throws.
        this.shortId = GroupStore.shortCode(uuid).substring(0, 2);
        // Value and emoji share one index, so both arrays must cover every index colorIndex
        // returns.
        this.colorValue = GroupStore.colorValues[GroupStore.colorIndex(uuid)];
        this.colorEmoji = GroupStore.colorEmojis[GroupStore.colorIndex(uuid)];
        this.kind = kind;
    }

    @Override
    public final String toString() {
        // Renders as the display code, a middle dot, then the name.
        StringBuilder sb = new StringBuilder(this.displayId);
        sb.append(" \u00b7 ");
        sb.append(this.name);
        return sb.toString();
    }
}

package unnamed;

import java.util.UUID;

/**
 * One Lens refresh result, handed from the worker to the main thread (LensResponseTask kind 1).
 * ignored: nothing readable on screen; persistent: the screen is unchanged, keep the shown text;
 * otherwise text is shown until expiresAt (wall-clock ms, never by default). sticky marks an error
 * result, uuid the one group all lines decoded with.
 */
public final class LensResponse {
    public final boolean ignored;
    public final boolean persistent;
    public final String key;
    public final CharSequence text;
    public final boolean sticky;
    public final UUID uuid;
    public long expiresAt = Long.MAX_VALUE;

    public LensResponse(boolean ignored, boolean persistent, String key, CharSequence text, boolean sticky, UUID uuid) {
        this.ignored = ignored;
        this.persistent = persistent;
        this.key = key;
        this.text = text;
        this.sticky = sticky;
        this.uuid = uuid;
    }
}

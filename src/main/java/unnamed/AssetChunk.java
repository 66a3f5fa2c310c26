package unnamed;

/**
 * The profile data of one dex file that DatabaseLoader (the install-time profile writer) holds
 * while it writes; nothing reads its parts.
 */
public final class AssetChunk {
}

/*
 * Keeps the app's chat groups and private pairings as JSON records in a private SharedPreferences
 * file, one record per UUID string, with each 32-byte key wrapped by ChatKeyVault before it is
 * stored. The id sets "ids", "shared_ids_v1" and "private_ids_v1" index the records, and a UUID
 * counts as private when pairingRepo's preferences hold an entry for it. Deleted private ids are
 * kept in a separate set so they cannot be added again. Pasted text is narrowed to one invitation
 * by extractInvitationLink, and acceptInvitation dispatches on its format: to joinGroup for shared
 * groups or to PairingProtocol for ECDH pairings, both ending in savePairing and writePairing.
 * Mutating paths hold PairingRepository.LOCK and run ensureNoPendingInvite, checkNotDeleted and
 * checkStorageLimit before writing, while selectPairing records the per-mode selections that the
 * getSelected methods fall back from.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs both migrations in its constructor, so construction reads and may rewrite
 * storage and calls the Android Keystore.
 */
public final class GroupStore {
    /**
     * Set of every stored record id; the constructor rebuilds the two per-mode sets from it, and
     * writePairing and deletePairing keep all three in step.
     */
    private static final String IDS_KEY = "ids";
    private static final String SHARED_IDS_KEY = "shared_ids_v1";
    private static final String PRIVATE_IDS_KEY = "private_ids_v1";
    /**
     * Tombstones for deleted private pairings; checkNotDeleted refuses any id in it, and nothing
     * in this class removes entries from it.
     */
    private static final String DELETED_PRIVATE_IDS_KEY = "deleted_private_ids_v1";
    /**
     * Last selection regardless of mode; the per-mode selections live under SELECTED_SHARED_KEY
     * and SELECTED_PRIVATE_KEY.
     */
    private static final String SELECTED_KEY = "selected";
    /**
     * Cap on shared groups enforced by checkStorageLimit; private pairings are capped at 1 there.
     */
    private static final int MAX_QR_PAIRINGS = 3;

    /**
     * Nine entries, indexed by colorIndex.
     */
    public static final String[] colorEmojis = {"🔴","🟠","🟡","🟢","🔵","🟣","🟤","⚫","⚪"};

    /**
     * Same count as colorEmojis, so any colorIndex result is a valid index here as well.
     */
    public static final int[] colorValues = {
            -3654853, -1542873, -1788375, -13202870, -13010732,
            -9022792, -8825528, -13618117, -1710101
    };

    /**
     * Rotates the compact hash left by 17 bits, XORs in a constant and takes the unsigned
     * remainder by 9, giving 0 to 8; the unsigned remainder keeps a negative long from producing a
     * negative index.
     */
    public static int colorIndex(UUID uuid) {
        long hash = compactHash(uuid);
        return (int) Long.remainderUnsigned(Long.rotateLeft(hash, 17) ^ 0xd1b54a32d192ed03L, colorEmojis.length);
    }

    /**
     * Builds a 7-character code: one letter from a 23-letter alphabet, one digit from 2 to 9, a
     * dash, then four symbols from a 31-symbol alphabet, each taken off the hash by unsigned
     * division. With hash 100: 100 mod 23 = 8 gives 'J', 100/23 = 4 gives '6', and 4>>>3 = 0 gives
     * '2' four times, so the result is "J6-2222".
     */
    public static String shortCode(UUID uuid) {
        long hash = compactHash(uuid);
        long div;
        StringBuilder out = new StringBuilder(7);
        out.append("ABCDEFGHJKMNPQRSTUVWXYZ".charAt((int)Long.remainderUnsigned(hash, 23L)));
        div = Long.divideUnsigned(hash, 23L);
        out.append("23456789".charAt((int)Long.remainderUnsigned(div, 8L)));
        out.append('-');
        // Shifting by 3 divides by the 8 used for the digit, so the next symbols come from the
        // remaining bits.
        div = div >>> 3;
        for (int i = 0; i < 4; i++) {
            out.append("23456789ABCDEFGHJKMNPQRSTUVWXYZ".charAt((int)Long.remainderUnsigned(div, 31L)));
            div = Long.divideUnsigned(div, 31L);
        }
        return out.toString();
    }

    /**
     * Guards the constructor's two migration passes; the other mutating methods synchronize on
     * PairingRepository.LOCK instead.
     */
    public static final Object LOCK = new Object();
    public final SharedPreferences prefs;
    public final ChatKeyVault keyVault;
    public final PairingRepository pairingRepo;
    public final Context context;
    /**
     * Source of the new group keys drawn in createGroup.
     */
    public final SecureRandom random = new SecureRandom();

    public GroupStore(Context ctx) {
        this.context = ctx;
        // MODE_PRIVATE file holding the records, id sets, selections and last-used times.
        prefs = ctx.getSharedPreferences("tortano_groups", Context.MODE_PRIVATE);
        keyVault = new ChatKeyVault(ctx);
        this.pairingRepo = new PairingRepository(ctx);
        // Split the stored ids into shared and private groups and carry over the selection.
        synchronized (LOCK) {
            // Ids that fail UUID parsing land in neither set, so they drop out of both per-mode
            // lists while staying in IDS_KEY.
            HashSet<String> shared = new HashSet<>(), privateIds = new HashSet<>();
            for (String id : prefs.getStringSet(IDS_KEY, java.util.Collections.emptySet())) {
                try { if (pairingRepo.hasPairing(UUID.fromString(id))) privateIds.add(id); else shared.add(id); } catch (IllegalArgumentException ignored) {}
            }
            // Both sets are rewritten from scratch on each construction, so the split follows the
            // current state of pairingRepo.
            SharedPreferences.Editor e = prefs.edit().putStringSet(SHARED_IDS_KEY, shared).putStringSet(PRIVATE_IDS_KEY, privateIds);
            // Copies an older single selection into the matching per-mode key; the string literal
            // below equals SELECTED_SHARED_KEY.
            String sel = prefs.getString(SELECTED_KEY, null);
            if (sel != null) {
                if (privateIds.contains(sel)) e.putString(SELECTED_PRIVATE_KEY, sel);
                else if (shared.contains(sel)) e.putString("selected_shared_v1", sel);
            }
            // commit rather than apply, so the new sets are written before the constructor goes
            // on.
            e.commit();
        }
        // Migrazione: una chiave vecchia non criptata viene protetta.
        synchronized (LOCK) {
            for (String id : prefs.getStringSet(IDS_KEY, java.util.Collections.emptySet())) {
                String record = prefs.getString(id, null);
                if (record == null) continue;
                byte[] plain = null, protectedKey = null;
                try {
                    JSONObject json = new JSONObject(record);
                    // Skips records that are already wrapped and records that have no plain key.
                    if (json.has("wrappedKey") || !json.has("key")) continue;
                    UUID uuid = UUID.fromString(json.getString("id"));
                    plain = Base64.getUrlDecoder().decode(json.getString("key"));
                    // Only 32-byte keys are migrated; any other record stays as it is.
                    if (plain.length != 32) continue;
                    PairingRepository wrapped = keyVault.encryptChatKey(uuid, plain);
                    // Decrypts the fresh wrap and compares the result with the plain key, so the
                    // plain key is removed only after the wrapped copy unwraps to the same bytes.
                    protectedKey = keyVault.decryptChatKey(uuid, (byte[]) wrapped.first, (byte[]) wrapped.second);
                    if (!java.util.Arrays.equals(plain, protectedKey)) continue;
                    json.remove("key");
                    // Gives the record the keyProtection 1, keyIv and wrappedKey layout that
                    // readPairing requires.
                    json.put("keyProtection", 1);
                    json.put("keyIv", Base64.getUrlEncoder().withoutPadding().encodeToString((byte[]) wrapped.first));
                    json.put("wrappedKey", Base64.getUrlEncoder().withoutPadding().encodeToString((byte[]) wrapped.second));
                    prefs.edit().putString(id, json.toString()).commit();
                } catch (JSONException | RuntimeException | GeneralSecurityException ignored) {
                    // Unreadable records are left as they are.
                } finally {
                    // Zeroes both key copies whether the record was migrated or skipped.
                    if (plain != null) java.util.Arrays.fill(plain, (byte) 0);
                    if (protectedKey != null) java.util.Arrays.fill(protectedKey, (byte) 0);
                }
            }
        }
    }

    /**
     * A UUID is private exactly when pairingRepo's preferences hold an entry under its string;
     * null is never private.
     */
    public final boolean isPrivate(UUID uuid) { return uuid != null && ((SharedPreferences) pairingRepo.first).contains(uuid.toString()); }
    /**
     * Maps a mode to its per-mode selection key.
     */
    public static String selectedPrefKey(boolean privateMode) { return privateMode ? SELECTED_PRIVATE_KEY : SELECTED_SHARED_KEY; }

    /**
     * Returns the shared group to use when none is chosen. A group still carrying one of two old
     * names is renamed to PERSONAL_GROUP_NAME with kind 3 and saved; otherwise the first shared
     * group is returned, and if there is none a new personal group with no expiry is created.
     */
    public final IdentityRecord getOrCreateDefaultPairing() {
        ArrayList<IdentityRecord> shared = listSharedPairings();
        for (IdentityRecord p : shared) if ("Demo Family Group".equals(p.name) || "My Private Lens".equals(p.name)) {
            IdentityRecord renamed = new IdentityRecord(p.uuid, PERSONAL_GROUP_NAME, p.data, p.timestamp, 3); savePairing(renamed); return renamed;
        }
        if (!shared.isEmpty()) return shared.get(0);
        // The list is read again under the lock, so a caller that waited here sees a group created
        // by the one before it instead of creating another.
        synchronized (PairingRepository.LOCK) {
            ArrayList<IdentityRecord> current = listSharedPairings();
            // Long.MAX_VALUE is the expiry that joinGroup treats as never expiring.
            if (current.isEmpty()) return createGroup(PERSONAL_GROUP_NAME, Long.MAX_VALUE);
            return current.get(0);
        }
    }

    public final IdentityRecord loadPairing(UUID uuid) { return readPairing(uuid.toString()); }

    /**
     * Returns the stored selection for the mode if it still reads back and its privacy matches the
     * mode. Otherwise it selects and returns the first entry of listSorted; if the mode has no
     * entries it returns null in private mode or the default shared group.
     */
    public final IdentityRecord getSelectedPairing(boolean privateMode) {
        String key = selectedPrefKey(privateMode);
        String id = prefs.getString(key, null); IdentityRecord p = id == null ? null : readPairing(id);
        if (p != null && isPrivate(p.uuid) == privateMode) return p;
        ArrayList<UuidLabel> list = listSorted(privateMode);
        if (!list.isEmpty()) { selectPairing(list.get(0).uuid); return loadPairing(list.get(0).uuid); }
        return privateMode ? null : getOrCreateDefaultPairing();
    }

    /**
     * Same fallback order as getSelectedPairing, but it reads summaries, so no key is decrypted
     * unless the default shared group has to be loaded.
     */
    public final UuidLabel getSelectedSummary(boolean privateMode) {
        String key = selectedPrefKey(privateMode);
        String id = prefs.getString(key, null); UuidLabel s = id == null ? null : readSummary(id);
        if (s != null && isPrivate(s.uuid) == privateMode) return s;
        ArrayList<UuidLabel> list = listSorted(privateMode);
        if (!list.isEmpty()) { selectPairing(list.get(0).uuid); return list.get(0); }
        return privateMode ? null : readSummary(getOrCreateDefaultPairing().uuid.toString());
    }
    /**
     * Null or blank names become DEFAULT_NAME; other names are trimmed and cut to 40 UTF-16 units,
     * e.g. "  Team  " becomes "Team".
     */
    public static String sanitizeName(String value) { String s = value == null ? DEFAULT_NAME : value.trim(); if (s.isEmpty()) s = DEFAULT_NAME; return s.length() > 40 ? s.substring(0, 40) : s; }
    /**
     * Mixes the high bits with the low bits rotated by 29 and a constant, then applies
     * shift-XOR-multiply rounds so that every input bit affects the result; shortCode, colorIndex
     * and the uniqueness checks all derive from this value.
     */
    public static long compactHash(UUID uuid) { long x = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 29) ^ 0x9e3779b97f4a7c15L; x=(x^(x>>>30))*0xbf58476d1ce4e5b9L; x=(x^(x>>>27))*0x94d049bb133111ebL; return x^(x>>>31); }

    public static String extractInvitationLink(String input) {
        java.util.Objects.requireNonNull(input);
        String link = PairingRepository.extractLink(input);
        if (link != null) return link;
        // Emoji invitations sit between a key-and-lock marker and a closing key.
        int start = input.indexOf("\ud83d\udd11\ud83d\udd10");
        String emoji;
        if (start < 0) {
            emoji = null;
        } else {
            // Skips the opening marker, which is two surrogate pairs and therefore four chars.
            start += 4;
            int end = input.indexOf("\ud83d\udd11", start);
            // An opening marker with no closing key ends the search, even if a plain link follows
            // it.
            if (end < 0) {
                Log.warn("Emoji invitation is incomplete");
                return null;
            }
            // The decoded bytes are re-encoded in the "miv3:" form that the compact branch of
            // acceptInvitation parses.
            byte[] decoded = EmojiCodec.decode(input.substring(start, end).codePoints().filter(new CodePointFilter(0)).toArray(), 0);
            emoji = "miv3:" + Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
        }
        if (emoji != null) return emoji;
        boolean deepLink = false;
        // mk links are tried before deep links.
        int version = input.indexOf("mk://j/");
        if (version < 0) {
            version = input.indexOf("tortano://join");
            if (version >= 0) deepLink = true;
        }
        if (version < 0) return null;
        int end = version;
        while (end < input.length()) {
            char ch = input.charAt(end);
            // Letters, digits, ':', '/', '-' and '_' cover the mk path and its base64url segments;
            // '?', '&', '=' and '%' are kept only for deep links, so their query string survives.
            if (!Character.isLetterOrDigit(ch) && ch != ':' && ch != '/' && ch != '-' && ch != '_' && (!deepLink || !(ch == '?' || ch == '&' || ch == '=' || ch == '%'))) break;
            end++;
        }
        // The scan stops at the first other character, such as a space or a closing bracket.
        return end > version ? input.substring(version, end) : null;
    }

    public final IdentityRecord acceptInvitation(String raw) {
        java.util.Objects.requireNonNull(raw);
        String link = PairingRepository.extractLink(raw);
        if (link != null) synchronized (PairingRepository.LOCK) {
            try {
                // Drops a five-character prefix, the length of the "mip1:" that encodeInvitation
                // writes.
                byte[] encoded = Base64.getUrlDecoder().decode(link.substring(5));
                UUID uuid = PairingProtocol.readPairingId(encoded);
                checkNotDeleted(uuid);
                EcdhPairing pending = pairingRepo.loadEcdh(uuid);
                // The pairing's own incomplete invite is excluded, so only another open ECDH
                // invitation blocks this one.
                if (pending == null || !pending.completed) ensureNoPendingInvite(uuid, System.currentTimeMillis());
                // A first byte of 1 or 2 with a second byte of 1 is handled as an initial
                // invitation; anything else goes to confirming a pairing this device started.
                if (encoded.length > 1 &&
                        (encoded[0] == 1 || encoded[0] == 2) &&
                        encoded[1] == 1) {
                    // Scanning the same invitation twice returns the stored record instead of
                    // creating a second pairing, as long as the bytes match and checkExpiry
                    // passes.
                    if (pending != null) {
                        if (!java.util.Arrays.equals(pending.requestBytes, encoded)) throw new IllegalArgumentException("Pairing mismatch");
                        PairingProtocol.checkExpiry(pending, System.currentTimeMillis()); return readPairing(uuid.toString());
                    }
                    if (readPairing(uuid.toString()) != null) throw new IllegalArgumentException("Pairing identifier already exists");
                    // Claims the single private slot before any ECDH state is created.
                    checkStorageLimit(uuid, true); checkCompactIdUnique(uuid);
                    pending = PairingProtocol.acceptInvitation(encoded, System.currentTimeMillis());
                } else {
                    if (pending == null) throw new IllegalArgumentException("Original invitation is not on this device");
                    // The confirmation is checked against the stored pending pairing.
                    PairingProtocol.confirm(pending, encoded, System.currentTimeMillis());
                }
                // ECDH state is saved before the record, and writePairing files the id as private
                // only if pairingRepo holds it at write time.
                pairingRepo.saveEcdh(pending);
                // The shared secret becomes the group key and inviteDeadline the stored expiry;
                // kind 1 marks the initiator and 2 the responder.
                IdentityRecord p = new IdentityRecord(pending.id,PRIVATE_GROUP_NAME,pending.sharedSecret,pending.inviteDeadline,pending.initiator?1:2);
                savePairing(p);
                return p;
            } catch (GeneralSecurityException e) { throw new IllegalArgumentException("P2P confirmation did not match", e); }
        }
        String compactValue = raw == null ? "" : raw.trim();
        if (compactValue.startsWith("miv3:")) {
            try {
                // 57 bytes: 1 version byte, 16 UUID bytes, 4 bytes of expiry in seconds and a
                // 32-byte key, then a CRC32 of the first 53 bytes in 4 big-endian bytes.
                byte[] c=Base64.getUrlDecoder().decode(compactValue.substring(5)); if(c.length!=57)throw new IllegalArgumentException("Compact invitation has the wrong size");
                // Integer.toUnsignedLong lets a stored CRC above 2^31 compare equal to
                // CRC32.getValue, which is never negative.
                CRC32 crc=new CRC32(); crc.update(c,0,53); if(crc.getValue()!=Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(c,53,4).getInt()))throw new IllegalArgumentException("Compact invitation was changed");
                // The expiry is unsigned seconds scaled to milliseconds, so 1000 becomes 1000000;
                // the group gets DEFAULT_NAME because the format carries no name.
                java.nio.ByteBuffer b=java.nio.ByteBuffer.wrap(c); if((b.get()&0xff)!=3)throw new IllegalArgumentException("Unsupported invitation version"); UUID u=new UUID(b.getLong(),b.getLong()); long expiry=Integer.toUnsignedLong(b.getInt())*1000L; byte[] key=new byte[32]; b.get(key); return joinGroup(u,DEFAULT_NAME,key,expiry);
            } catch (RuntimeException error) { if (error instanceof IllegalArgumentException && error.getMessage() != null) throw error; throw new IllegalArgumentException("Damaged compact invitation", error); }
        }
        Uri uri = Uri.parse(raw.trim());
        if ("mk".equals(uri.getScheme()) && "j".equals(uri.getAuthority())) {
            List<String> p=uri.getPathSegments();
            // Path is 2/id/expiry/key/name, the layout encodeInvitation writes. The expiry is base
            // 36, e.g. "rs" = 27*36+28 = 1000. Any other version is logged and refused with
            // IllegalArgumentException.
            if(p.size()==5&&"2".equals(p.get(0))) try {
                // The id segment must decode to 16 bytes, which are read as two big-endian longs
                // into the UUID.
                byte[] u=Base64.getUrlDecoder().decode(p.get(1)); if(u.length!=16)throw new IllegalArgumentException("Invalid group identifier");
                java.nio.ByteBuffer b=java.nio.ByteBuffer.wrap(u); UUID id=new UUID(b.getLong(),b.getLong());
                long expiry=Long.parseLong(p.get(2),36);
                byte[] key=Base64.getUrlDecoder().decode(p.get(3));
                // The name segment is UTF-8 text passed through sanitizeName; the key length is
                // checked in joinGroup.
                return joinGroup(id,sanitizeName(new String(Base64.getUrlDecoder().decode(p.get(4)),java.nio.charset.StandardCharsets.UTF_8)),key,expiry);
            } catch(RuntimeException error){ if(error instanceof IllegalArgumentException&&error.getMessage()!=null)throw error; throw new IllegalArgumentException("Damaged invitation",error);}
            Log.warn("Unsupported invitation version"); throw new IllegalArgumentException("Unsupported invitation version");
        }
        if (!("tortano".equals(uri.getScheme()) && "join".equals(uri.getAuthority()))) { Log.warn("This is not a TortaNo invitation"); throw new IllegalArgumentException("This is not a TortaNo invitation"); }
        // The deep link needs v=1 and carries g (UUID text), n (name), e (expiry in decimal
        // milliseconds) and k (base64url key).
        if (!"1".equals(uri.getQueryParameter("v"))) { Log.warn("Unsupported invitation version"); throw new IllegalArgumentException("Unsupported invitation version"); }
        try {
            // A missing parameter makes the parse throw; exceptions without a message are rethrown
            // as "Damaged invitation".
            UUID id = UUID.fromString(uri.getQueryParameter("g"));
            String name = sanitizeName(uri.getQueryParameter("n"));
            long expiry = Long.parseLong(uri.getQueryParameter("e"));
            return joinGroup(id, name, Base64.getUrlDecoder().decode(uri.getQueryParameter("k")), expiry);
        }
        catch (RuntimeException error) { if (error instanceof IllegalArgumentException && error.getMessage() != null) throw error; throw new IllegalArgumentException("Damaged invitation", error); }
    }

    /**
     * Joins a shared group or reselects it. The same id with the same key is accepted again
     * without changing the stored name, while a different key, an unreadable existing record, a
     * private id or a deleted id is refused.
     */
    public final IdentityRecord joinGroup(UUID uuid, String name, byte[] key, long expiry) {
        IdentityRecord pairing;
        synchronized (PairingRepository.LOCK) {
            // Long.MAX_VALUE turns the expiry check off; any other value is compared with the
            // clock in milliseconds.
            if (expiry != Long.MAX_VALUE && System.currentTimeMillis() > expiry)
                throw new IllegalArgumentException("Invitation expired");
            if (key.length != 32) throw new IllegalArgumentException("Invalid group key");
            checkNotDeleted(uuid);
            if (isPrivate(uuid))
                throw new IllegalArgumentException("This invitation conflicts with a Private Pairing on this device");
            pairing = readPairing(uuid.toString());
            // A record that exists but fails to parse is not overwritten, so its wrapped key is
            // kept.
            if (pairing == null && prefs.contains(uuid.toString()))
                throw new IllegalArgumentException("The existing pairing could not be read; its key was not replaced");
            // MessageDigest.isEqual compares the keys in time that does not depend on where they
            // differ.
            if (pairing != null && !MessageDigest.isEqual(pairing.data, key))
                throw new IllegalArgumentException("A different key already uses this pairing identifier");
            if (pairing == null) {
                // Joining a new shared group is blocked while any ECDH invitation is still open.
                ensureNoPendingInvite(null, System.currentTimeMillis());
                // Kind 2 marks a group joined from an invitation.
                pairing = new IdentityRecord(uuid, name, key, expiry, 2);
                savePairing(pairing);
            }
            // Selection runs for both new and existing groups, so scanning an invitation again
            // switches to that group.
            selectPairing(uuid);
        }
        return pairing;
    }

    /**
     * Zero when selectPairing has never run for this id.
     */
    public final long getLastUsed(UUID uuid) {
        return prefs.getLong(LAST_USED_PREFIX + uuid, 0);
    }

    /**
     * Returns "" for ids without pairing state. Otherwise it returns the stored status if that
     * status equals the first value compared, or if the v2 flag is set and the deadline is absent
     * or not yet past; in every other case it returns the fixed alert value.
     */
    public final String getUiStatus(UUID uuid) {
        SharedPreferences repoPrefs = (SharedPreferences) pairingRepo.first;
        if (!pairingRepo.hasPairing(uuid)) return "";
        String status = repoPrefs.getString(UI_STATUS_PREFIX + uuid, "");
        if ("\ud83e\udd1d".equals(status) || repoPrefs.getBoolean(UI_DEADLINE_V2_PREFIX + uuid, false)) {
            long deadline = repoPrefs.getLong(UI_DEADLINE_PREFIX + uuid, Long.MAX_VALUE);
            // With the v2 flag set and a deadline of 5000, a clock of 4000 returns the stored
            // status and a clock of 6000 returns the alert value.
            if ("\ud83e\udd1d".equals(status) || deadline == Long.MAX_VALUE || System.currentTimeMillis() <= deadline)
                return status;
        }
        return "\ud83d\udea8";
    }

    /**
     * Parses a record and unwraps its key through keyVault. Any parse problem returns null, while
     * a Keystore failure is thrown as IllegalStateException, so a key that cannot be unlocked is
     * not reported as a missing record.
     */
    public final IdentityRecord readPairing(String key) {
        String record = prefs.getString(key, null);
        if (record == null) return null;
        try {
            JSONObject json = new JSONObject(record);
            UUID uuid = UUID.fromString(json.getString("id"));
            String name = json.getString("name");
            // Records with no origin field get kind 3 when named PERSONAL_GROUP_NAME and 0
            // otherwise.
            int kind = PERSONAL_GROUP_NAME.equals(name) ? 3 : 0;
            byte[] data;
            if (json.has("wrappedKey")) {
                // The exception thrown here falls into the RuntimeException catch below, so an
                // unknown version also yields null.
                if (json.optInt("keyProtection", -1) != 1)
                    throw new IllegalStateException("Unsupported protected-key version");
                data = keyVault.decryptChatKey(uuid,
                        Base64.getUrlDecoder().decode(json.getString("keyIv")),
                        Base64.getUrlDecoder().decode(json.getString("wrappedKey")));
            } else data = Base64.getUrlDecoder().decode(json.getString("key"));
            return new IdentityRecord(uuid, name, data, json.getLong("inviteExpiry"), json.optInt("origin", kind));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Android Keystore could not unlock pairing", e);
        } catch (JSONException | RuntimeException ignored) { return null; }
    }

    /**
     * Reads only the id, name and origin and never touches the key, so listing does not use the
     * Keystore.
     */
    public final UuidLabel readSummary(String key) {
        String record = prefs.getString(key, null);
        if (record == null) return null;
        try {
            JSONObject json = new JSONObject(record);
            UUID uuid = UUID.fromString(json.getString("id"));
            String name = json.getString("name");
            int kind = PERSONAL_GROUP_NAME.equals(name) ? 3 : 0;
            // Requires inviteExpiry to be present, as readPairing does, so a record that lists
            // here also parses there, apart from its key.
            json.getLong("inviteExpiry");
            return new UuidLabel(uuid, name, json.optInt("origin", kind));
        } catch (JSONException | RuntimeException ignored) { return null; }
    }

    /**
     * Throws while another ECDH invitation is unanswered and still open at now. currentUuid, if
     * given, is exempt, and private ids without pairing state are skipped.
     */
    public final void ensureNoPendingInvite(UUID currentUuid, long now) {
        for (UuidLabel s : listByKind(true)) {
            if (s.uuid.equals(currentUuid) || !pairingRepo.hasPairing(s.uuid)) continue;
            EcdhPairing pending = pairingRepo.loadEcdh(s.uuid);
            if (pending == null) {
                Log.warn("Cannot read the existing pairing");
                // A pending pairing that cannot be loaded stops the scan with a warning instead of
                // throwing.
                break;
            }
            if (!pending.completed) {
                // An unanswered invitation stays open until its expiry or deadline, whichever applies.
                long openUntil = pending.sharedSecret.length == 0 ? Math.min(pending.inviteDeadline, pending.timestamp) : pending.timestamp;
                if (now <= openUntil)
                    throw new IllegalInputException("Pairing in progress. Complete or delete the current ECDH pairing before starting another invitation.");
            }
        }
    }

    /**
     * Refuses only the ids that deletePairing recorded for private pairings.
     */
    public final void checkNotDeleted(UUID uuid) {
        if (prefs.getStringSet(DELETED_PRIVATE_IDS_KEY, java.util.Collections.emptySet()).contains(uuid.toString()))
            throw new ValidationException("This pairing was deleted. Ask for a new invitation.");
    }

    /**
     * Counts the readable records of the mode and refuses a new id once the count reaches 1
     * private or 3 shared. An id that already has a record may be rewritten, and a null id always
     * counts as new.
     */
    public final void checkStorageLimit(UUID uuid, boolean privateMode) {
        int count = listByKind(privateMode).size();
        boolean replacing = uuid != null && prefs.contains(uuid.toString());
        int limit = privateMode ? 1 : MAX_QR_PAIRINGS;
        if (!replacing && count >= limit)
            throw new InvalidArgumentException(privateMode
                    ? "Demo ECDH storage is full (1 key). Delete an old key to make space."
                    : "Demo QR storage is full (3 keys). Delete an old key to make space.");
    }

    /**
     * Entry point for storing records: under PairingRepository.LOCK it refuses deleted ids and new
     * ids when their mode is full, then writes.
     */
    public final void savePairing(IdentityRecord pairing) {
        synchronized (PairingRepository.LOCK) {
            checkNotDeleted(pairing.uuid);
            checkStorageLimit(pairing.uuid, isPrivate(pairing.uuid));
            writePairing(pairing);
        }
    }

    /**
     * Wraps the key and writes the record and all three id sets in one commit, filing the id as
     * private or shared from pairingRepo's preferences at that moment.
     */
    public final void writePairing(IdentityRecord pairing) {
        String uuid = pairing.uuid.toString();
        checkCompactIdUnique(pairing.uuid);
        // Works on a clone, so zeroing it in finally leaves the caller's IdentityRecord key
        // intact.
        byte[] raw = pairing.data.clone();
        try {
            PairingRepository wrapped = keyVault.encryptChatKey(pairing.uuid, raw);
            JSONObject json = new JSONObject();
            json.put("id", uuid); json.put("name", pairing.name); json.put("keyProtection", 1);
            json.put("keyIv", Base64.getUrlEncoder().withoutPadding().encodeToString((byte[]) wrapped.first));
            json.put("wrappedKey", Base64.getUrlEncoder().withoutPadding().encodeToString((byte[]) wrapped.second));
            // The record's timestamp is stored as inviteExpiry and its kind as origin, the names
            // readPairing reads back.
            json.put("inviteExpiry", pairing.timestamp); json.put("origin", pairing.kind);
            java.util.Set<String> all = new HashSet<>(prefs.getStringSet(IDS_KEY, java.util.Collections.emptySet()));
            java.util.Set<String> shared = new HashSet<>(prefs.getStringSet(SHARED_IDS_KEY, java.util.Collections.emptySet()));
            java.util.Set<String> privateGroups = new HashSet<>(prefs.getStringSet(PRIVATE_IDS_KEY, java.util.Collections.emptySet()));
            // An id moves from one set to the other if its privacy changed since the last write.
            all.add(uuid); if (((SharedPreferences) pairingRepo.first).contains(uuid)) { privateGroups.add(uuid); shared.remove(uuid); } else { shared.add(uuid); privateGroups.remove(uuid); }
            // A failed commit throws, so the caller is never told the key was stored when it was
            // not.
            if (!prefs.edit().putString(uuid, json.toString()).putStringSet(IDS_KEY, all).putStringSet(SHARED_IDS_KEY, shared).putStringSet(PRIVATE_IDS_KEY, privateGroups).commit()) throw new IllegalStateException("Unable to commit protected pairing");
        } catch (JSONException|GeneralSecurityException e) {
            throw new IllegalStateException("Unable to securely store pairing", e);
        } finally { java.util.Arrays.fill(raw, (byte)0); }
    }

    /**
     * Writes the global selection, the per-mode selection and the last-used time with apply, so
     * the change shows at once in memory and reaches disk later; the id is not checked for a
     * record.
     */
    public final void selectPairing(UUID uuid) {
        boolean privateMode = isPrivate(uuid);
        prefs.edit().putString(SELECTED_KEY, uuid.toString())
                .putString(selectedPrefKey(privateMode), uuid.toString())
                .putLong(LAST_USED_PREFIX + uuid, System.currentTimeMillis()).apply();
    }

    /**
     * Starts an ECDH invitation. It refuses while another invitation is open or the private slot
     * is taken, saves the pending state, then stores and selects a Private Pairing record of kind
     * 1 that expires at inviteDeadline.
     */
    public final IdentityRecord createP2PInvitation(long now, long ttl) {
        synchronized (PairingRepository.LOCK) {
            ensureNoPendingInvite(null, now); checkStorageLimit(null, true);
            IdentityRecord result;
            try {
                EcdhPairing pending = PairingProtocol.createInvitation(now, ttl); checkCompactIdUnique(pending.id);
                // Saved before the record, which is filed by whether pairingRepo holds the id at
                // write time.
                pairingRepo.saveEcdh(pending);
                result=new IdentityRecord(pending.id,PRIVATE_GROUP_NAME,new byte[32],pending.inviteDeadline,1); savePairing(result);
                selectPairing(result.uuid);
            } catch (GeneralSecurityException error) { throw new IllegalArgumentException("Cannot create P2P invitation", error); }
            return result;
        }
    }

    /**
     * Creates a shared group only while no ECDH invitation is open.
     */
    public final IdentityRecord createInvitation(String name, long ttl) {
        synchronized (PairingRepository.LOCK) {
            ensureNoPendingInvite(null, System.currentTimeMillis());
            return createGroup(name, ttl);
        }
    }

    /**
     * Draws a random 32-byte key and a UUID whose shortCode and compactHash differ from every
     * stored group's fullName and hash, then saves and selects the group. ttl is stored as the
     * record's expiry, which joinGroup compares with the clock, so Long.MAX_VALUE means no expiry.
     */
    public final IdentityRecord createGroup(String name, long ttl) {
        byte[] data = new byte[32]; random.nextBytes(data);
        java.util.Set<String> codes=new HashSet<>(); java.util.Set<Long> hashes=new HashSet<>();
        for(UuidLabel pairingSummary:listSummaries()){ codes.add(pairingSummary.fullName); hashes.add(compactHash(pairingSummary.uuid)); }
        // Draws again until both checks pass.
        UUID uuid; do{ uuid=UUID.randomUUID(); }while(codes.contains(shortCode(uuid))||hashes.contains(compactHash(uuid)));
        // The kind is chosen from the name before sanitizing: 3 for the personal group, 1
        // otherwise.
        int kind = PERSONAL_GROUP_NAME.equals(name) ? 3 : 1;
        IdentityRecord p=new IdentityRecord(uuid,sanitizeName(name),data,ttl,kind);
        savePairing(p);
        selectPairing(p.uuid);
        return p;
    }

    /**
     * Deletes a record together with its pairing state, QR exports and selections, and reselects
     * the first remaining entry of the same mode if the deleted one was selected there.
     */
    public final void deletePairing(UUID uuid) {
        // The mode is read before pairingRepo's entry is removed; after that removal isPrivate
        // would report false.
        boolean privateMode=isPrivate(uuid);
        // The tombstone is committed first. If that commit fails nothing is removed, so a private
        // id is not deleted without also being blocked from being accepted again.
        if(privateMode){java.util.Set<String> deleted=new HashSet<>(prefs.getStringSet(DELETED_PRIVATE_IDS_KEY,java.util.Collections.emptySet()));deleted.add(uuid.toString());if(!prefs.edit().putStringSet(DELETED_PRIVATE_IDS_KEY,deleted).commit()){Log.error("Cannot record deleted pairing; no key was removed");return;}}
        // Export cleanup holds the QrInvitationFiles class lock.
        synchronized (QrInvitationFiles.class) {
            QrInvitationFiles.deleteStaleExports(context, uuid);
        }
        synchronized (PairingRepository.LOCK) {
            ((SharedPreferences) pairingRepo.first).edit().remove(uuid.toString()).remove(UI_STATUS_PREFIX + uuid)
                    .remove(UI_DEADLINE_PREFIX + uuid).remove(UI_DEADLINE_V2_PREFIX + uuid).apply();
            String key = uuid.toString();
            java.util.Set<String> all = new HashSet<>(prefs.getStringSet(IDS_KEY, java.util.Collections.emptySet()));
            java.util.Set<String> shared = new HashSet<>(prefs.getStringSet(SHARED_IDS_KEY, java.util.Collections.emptySet()));
            java.util.Set<String> privateGroups = new HashSet<>(prefs.getStringSet(PRIVATE_IDS_KEY, java.util.Collections.emptySet()));
            // Ids missing from the all-ids set stop here, after their pairing state has already
            // been cleared.
            if (!all.remove(key)) return;
            shared.remove(key); privateGroups.remove(key);
            // Both selections are checked before they are edited, so each one that pointed at this
            // id can be cleared.
            boolean removedGlobal=key.equals(prefs.getString(SELECTED_KEY,null)), removedKind=key.equals(prefs.getString(selectedPrefKey(privateMode),null));
            SharedPreferences.Editor editor = prefs.edit().remove(key).remove(LAST_USED_PREFIX + key).putStringSet(IDS_KEY, all).putStringSet(SHARED_IDS_KEY, shared).putStringSet(PRIVATE_IDS_KEY, privateGroups);
            if(removedGlobal) editor.remove(SELECTED_KEY); if(removedKind) editor.remove(selectedPrefKey(privateMode)); editor.apply();
            // Only a cleared per-mode selection leads to a new selection.
            if(removedKind){
                ArrayList<UuidLabel> remaining=listSorted(privateMode);
                if(!remaining.isEmpty()) selectPairing(remaining.get(0).uuid);
            }
        }
    }

    /**
     * Returns the two-character prefix of shortCode, extended with "·" and enough further
     * characters to tell it apart from other groups that show the same prefix and color emoji.
     */
    public final String shortLabel(UUID uuid) {
        String prefix = shortCode(uuid).substring(0, 2), color = colorEmojis[colorIndex(uuid)];
        // A collision is another group whose shortName and colorEmoji equal this prefix and color.
        boolean collision = false; for (UuidLabel other : listSummaries()) if (!other.uuid.equals(uuid)) if (prefix.equals(other.shortName) && color.equals(other.colorEmoji)) { collision = true; break; }
        if (!collision) return prefix;
        // Extend the label until no other group with the same prefix and color shares it.
        String extra = new StringBuilder(shortCode(uuid).substring(3)).append(uuid.toString().replace("-", "")).toString();
        // Tries lengths 2 to 36 and returns, for example, "J6·2K" when no rival's pool starts with
        // "2K"; if even 36 characters match, the bare prefix is returned.
        for (int length = 2; length <= extra.length(); length++) { String candidate = extra.substring(0, length); boolean unique = true; for (UuidLabel other : listSummaries()) { UUID otherId=other.uuid; if (otherId.equals(uuid) || !prefix.equals(other.shortName) || !color.equals(other.colorEmoji)) continue; String otherExtra = new StringBuilder(shortCode(otherId).substring(3)).append(otherId.toString().replace("-", "")).toString(); if (otherExtra.startsWith(candidate)) { unique = false; break; } } if (unique) return new StringBuilder(prefix).append("·").append(candidate).toString(); }
        return prefix;
    }

    /**
     * Reports a matching compactHash on another group only through Log.error and returns normally,
     * so it never stops the caller.
     */
    public final void checkCompactIdUnique(UUID uuid){long hash=compactHash(uuid);for(UuidLabel s:listSummaries())if(!s.uuid.equals(uuid)&&compactHash(s.uuid)==hash){Log.error("Compact group identifier already exists");return;}}

    /**
     * Builds summaries for the mode's id set, drops unreadable records and sorts the rest with
     * NameComparator(0).
     */
    public final ArrayList<UuidLabel> listByKind(boolean privateMode) {
        ArrayList<UuidLabel> result = new ArrayList<>();
        String key = privateMode ? PRIVATE_IDS_KEY : SHARED_IDS_KEY;
        for (String id : prefs.getStringSet(key, java.util.Collections.emptySet())) {
            UuidLabel summary = readSummary(id);
            if (summary != null) result.add(summary);
        }
        result.sort(new NameComparator(0));
        return result;
    }
    /**
     * Re-sorts the mode's summaries with QueryComparator, given the mode's selected id; callers
     * use element 0 as the fallback selection.
     */
    public final ArrayList<UuidLabel> listSorted(boolean privateMode) { ArrayList<UuidLabel> list=listByKind(privateMode); String key=selectedPrefKey(privateMode), selected=prefs.getString(key,null); list.sort(new QueryComparator(this,selected,0)); return list; }
    /**
     * Full records, with keys unwrapped, for every shared id; getOrCreateDefaultPairing takes
     * element 0 of this order.
     */
    public final ArrayList<IdentityRecord> listSharedPairings() { ArrayList<IdentityRecord> result=new ArrayList<>(); for(String id:prefs.getStringSet(SHARED_IDS_KEY,java.util.Collections.emptySet())){IdentityRecord p=readPairing(id);if(p!=null)result.add(p);} result.sort(new NameComparator(2)); return result; }
    /**
     * Summaries for every stored id, used by the uniqueness checks and by label collision
     * detection.
     */
    public final ArrayList<UuidLabel> listSummaries() { ArrayList<UuidLabel> result=new ArrayList<>(); for(String id:prefs.getStringSet(IDS_KEY,java.util.Collections.emptySet())){UuidLabel summary=readSummary(id);if(summary!=null)result.add(summary);} result.sort(new NameComparator(1)); return result; }

    public final String encodeInvitation(IdentityRecord p) { if(pairingRepo.hasPairing(p.uuid)){EcdhPairing pending=pairingRepo.loadEcdh(p.uuid);byte[] payload=pending.initiator?pending.requestBytes:pending.confirmation;return "mip1:"+Base64.getUrlEncoder().withoutPadding().encodeToString(payload);} return "mk://j/2/" + Base64.getUrlEncoder().withoutPadding().encodeToString(java.nio.ByteBuffer.allocate(16).putLong(p.uuid.getMostSignificantBits()).putLong(p.uuid.getLeastSignificantBits()).array()) + "/" + Long.toString(p.timestamp, 36) + "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(p.data) + "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(p.name.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    /**
     * Encodes under PairingRepository.LOCK after checking that the id is not deleted and that no
     * other ECDH invitation is open; a private id exempts its own pending invite, while a shared
     * id exempts none.
     */
    public final String buildInvitation(IdentityRecord pairing) {
        String invitation;
        synchronized (PairingRepository.LOCK) {
            checkNotDeleted(pairing.uuid);
            ensureNoPendingInvite(isPrivate(pairing.uuid)?pairing.uuid:null, System.currentTimeMillis());
            invitation = encodeInvitation(pairing);
        }
        return invitation;
    }

    /**
     * DEFAULT_NAME fills in blank or missing names, PERSONAL_GROUP_NAME gives kind 3 on read when
     * origin is absent, and PRIVATE_GROUP_NAME names every ECDH pairing record.
     */
    private static final String DEFAULT_NAME="Shared chat", PERSONAL_GROUP_NAME="Personal secure key", PRIVATE_GROUP_NAME="Private Pairing";
    /**
     * The three ui_ prefixes key entries in pairingRepo's preferences, while last_used_ keys
     * entries in this store's file; SELECTED_SHARED_KEY matches the literal the constructor
     * writes.
     */
    private static final String SELECTED_SHARED_KEY="selected_shared_v1", SELECTED_PRIVATE_KEY="selected_private_v1", LAST_USED_PREFIX="last_used_", UI_STATUS_PREFIX="ui_status_", UI_DEADLINE_PREFIX="ui_deadline_", UI_DEADLINE_V2_PREFIX="ui_deadline_v2_";
}

/*
 * Implements a two-party pairing handshake over ECDH on secp256r1. The inviter calls
 * createInvitation, which keeps its private key and the serialized request. The invitee's
 * acceptInvitation checks that request, generates its own key pair, and derives a 32-byte secret
 * from ECDH and a SHA-256 hash of request plus response. It returns a confirmation made of the
 * response plus an HMAC, which confirm checks on the inviter side before storing the same secret.
 * buildMessage and checkResponse then gate control packets by the pairing's deadlines, parseState
 * reloads stored state, and statusIcon summarizes the stage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class PairingProtocol {

  private static final int VERSION = 1;

  private static final int TYPE_INVITATION = 1;
  private static final int TYPE_RESPONSE = 2;

  /**
   * Per-field cap enforced by readBytes; the whole packet is capped separately by
   * MAX_MESSAGE_LENGTH in openStream.
   */
  private static final int MAX_BYTES_LENGTH = 4096;
  private static final int MAX_MESSAGE_LENGTH = 8192;

  private static final long INVITE_EXPIRY = 7200000; // 2 hours
  /**
   * Evaluated in int arithmetic: 86,400,000 ms fits well within int range.
   */
  private static final long MESSAGE_EXPIRY = 24 * 60 * 60 * 1000; // 24 hours

  private static final String ALG_EC = "EC";
  private static final String CURVE_NAME = "secp256r1";
  private static final int ENC_VERSION = VERSION;
  private static final String HASH_ALG = "SHA-256";
  private static final String HMAC_ALG = "HmacSHA256";

  private static final byte[] CONFIRMATION_LABEL =
      "confirmation".getBytes(StandardCharsets.UTF_8);
  private static final byte[] ENCRYPT_INFO =
      "TortaNo P2P AES256 v1".getBytes(StandardCharsets.UTF_8);

  public static final SecureRandom random = new SecureRandom();

  /**
   * Result length is a.length + b.length with b placed after a, e.g. 3 and 2 bytes give 5 bytes
   * with b starting at index 3.
   */
  public static byte[] concat(byte[] a, byte[] b) {
    byte[] ab = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, ab, a.length, b.length);
    return ab;
  }

  /**
   * Inviter-side step: validates the invitee's confirmation against the stored request and private
   * key, then stores the shared secret. Repeating the call with identical bytes is a no-op.
   */
  public static void confirm(EcdhPairing pairing, byte[] confirmation, long latestReceiveTime)
      throws GeneralSecurityException {
    if (!pairing.initiator) {
      Log.warn("This device did not create the invitation");
      throw new IllegalArgumentException("This device did not create the invitation");
    }
    checkExpiry(pairing, latestReceiveTime);
    // Once locked, only a byte-for-byte identical confirmation is accepted, compared in constant
    // time, and nothing is recomputed, which works even after the private key has been wiped
    // below.
    if (pairing.confirmation.length > 0) {
      if (MessageDigest.isEqual(pairing.confirmation, confirmation))
        return;
      Log.warn("This pairing is already locked to another device");
      throw new IllegalArgumentException("This pairing is already locked to another device");
    }
    if (latestReceiveTime > pairing.inviteDeadline) {
      Log.warn("Pairing invitation expired");
      throw new IllegalArgumentException("Pairing invitation expired");
    }
    // 34 is the 2-byte header plus the 32-byte HMAC; anything shorter cannot contain both.
    if (confirmation.length < 34) {
      Log.warn("Damaged confirmation");
      throw new IllegalArgumentException("Damaged confirmation");
    }
    // The confirmation is the response packet followed by a 32-byte HMAC
    byte[] response = Arrays.copyOf(confirmation, confirmation.length - 32);
    try {
      DataInputStream in = openStream(response);
      readHeader(in, TYPE_RESPONSE);
      if (!pairing.id.equals(new UUID(in.readLong(), in.readLong())))
        throw new IllegalArgumentException("Pairing mismatch");
      byte[] publicKey = readBytes(in);
      // The second length-prefixed field is checked only for its 16-byte length here.
      if (readBytes(in).length != 16) {
        throw new IOException("Length");
      }
      checkNoTrailing(in);
      // Request bytes come first, then the response, matching the order acceptInvitation hashes,
      // so both sides get the same hash and therefore the same derived secret.
      byte[] hash = concat(pairing.requestBytes, response);
      hash = MessageDigest.getInstance(HASH_ALG).digest(hash);
      PrivateKey privateKey = KeyFactory.getInstance(ALG_EC)
          .generatePrivate(new PKCS8EncodedKeySpec(pairing.privateKey));
      byte[] secret = deriveKey(privateKey, publicKey, hash);
      // The variable is reused to hold the expected MAC, computed over the confirmation label
      // followed by the transcript hash.
      publicKey = hmacSha256(secret, concat(CONFIRMATION_LABEL, hash));
      if (!MessageDigest.isEqual(
          publicKey, Arrays.copyOfRange(confirmation, response.length, confirmation.length))) {
        // On mismatch the derived secret is zeroed and none of the pairing's fields are changed.
        Arrays.fill(secret, (byte) 0);
        throw new GeneralSecurityException("Pairing confirmation did not match");
      }
      pairing.sharedSecret = secret;
      pairing.keyHash = hash;
      pairing.confirmation = confirmation.clone();
      pairing.confirmedAt = latestReceiveTime;
      // After success the private key is wiped and replaced by an empty array, so confirmation
      // cannot be rederived later.
      Arrays.fill(pairing.privateKey, (byte) 0);
      pairing.privateKey = new byte[0];
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * Completed pairings skip all checks. Otherwise a zero timestamp is rejected outright, and a
   * time strictly greater than the stored timestamp counts as expired, while an equal time passes.
   */
  public static void checkExpiry(EcdhPairing pairing, long time) {
    if (pairing.completed)
      return;
    if (pairing.timestamp == 0L) {
      Log.warn("Update both phones and create a new pairing invitation");
      throw new IllegalArgumentException("Update both phones and create a new pairing invitation");
    }
    if (time > pairing.timestamp) {
      Log.warn("Pairing expired: create a new invitation and finish within 2 hours");
      throw new IllegalArgumentException("Pairing expired: create a new invitation and finish within 2 hours");
    }
  }

  /**
   * Invitee side. The invitation must hold, in order: a type-1 header, the pairing id, the invite
   * deadline, one long that is read and discarded, a peer count of exactly 1, the peer public key
   * and a 16-byte field. No trailing bytes may follow.
   */
  public static EcdhPairing acceptInvitation(byte[] invitation, long latestReceiveTime)
      throws GeneralSecurityException {
    try {
      DataInputStream in = openStream(invitation);
      readHeader(in, TYPE_INVITATION);
      EcdhPairing pairing = new EcdhPairing();
      pairing.id = new UUID(in.readLong(), in.readLong());
      pairing.inviteDeadline = in.readLong();
      long created = AppState.parseTimestamp(invitation);
      pairing.timestamp = created;
      if (created == 0L) {
        throw new IllegalArgumentException("Update both phones and create a new pairing invitation");
      }
      if (latestReceiveTime > created) {
        throw new IllegalArgumentException("Pairing expired: create a new invitation and finish within 2 hours");
      }
      // For example, a receive time of 1,000,000 gives 1,000,000 + 7,200,000 + 300,000 =
      // 8,500,000.
      long latestAllowed = latestReceiveTime + INVITE_EXPIRY + (5 * 60 * 1000); // invitation lifetime plus 5 minutes
      if (created > latestAllowed) {
        throw new IllegalArgumentException("Pairing creation time is too far in the future");
      }
      in.readLong();
      long inviteDeadline = pairing.inviteDeadline;
      // The deadline must lie in the closed range from latestReceiveTime to latestAllowed.
      if (inviteDeadline < latestReceiveTime || inviteDeadline > latestAllowed) {
        throw new IllegalArgumentException("Pairing invitation expired or has an invalid deadline");
      }
      // peer count
      if (in.readUnsignedByte() != 1) {
        throw new IllegalArgumentException("Only one peer is allowed");
      }
      byte[] publicKey = readBytes(in);
      if (readBytes(in).length != 16) {
        throw new IOException("Length");
      }
      checkNoTrailing(in);
      // Kept as a copy so later changes to the caller's array cannot alter the stored transcript.
      pairing.requestBytes = invitation.clone();
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALG_EC);
      kpg.initialize(new ECGenParameterSpec(CURVE_NAME));
      KeyPair pair = kpg.generateKeyPair();
      byte[] response = serialize(new PairingResponse(pairing, pair));
      byte[] transcript = concat(invitation, response);
      pairing.keyHash = MessageDigest.getInstance(HASH_ALG).digest(transcript);
      // The freshly generated private key is used only here and is not stored in the pairing.
      pairing.sharedSecret = deriveKey(pair.getPrivate(), publicKey, pairing.keyHash);
      byte[] mac = hmacSha256(pairing.sharedSecret, concat(CONFIRMATION_LABEL, pairing.keyHash));
      // The layout is response then 32-byte MAC, which is exactly how confirm splits it.
      pairing.confirmation = concat(response, mac);
      return pairing;
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * Produces a 32-byte key in three steps. First, ECDH with the peer key. Second, an HMAC keyed by
   * the transcript hash over the raw ECDH output. Third, an HMAC keyed by that result over the
   * info label followed by the single version byte.
   */
  public static byte[] deriveKey(PrivateKey privateKey, byte[] publicKeyBytes, byte[] hash)
      throws GeneralSecurityException {
    PublicKey publicKey = KeyFactory.getInstance(ALG_EC).generatePublic(
        new X509EncodedKeySpec(publicKeyBytes));
    ECPublicKey peerKey = (ECPublicKey) publicKey;
    AlgorithmParameters parameters = AlgorithmParameters.getInstance(ALG_EC);
    parameters.init(new ECGenParameterSpec(CURVE_NAME));
    ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
    // The peer key must use the same curve, generator and order as secp256r1, otherwise it is
    // refused before any agreement is attempted.
    if (!(peerKey.getParams().getCurve().equals(curve.getCurve())
        && peerKey.getParams().getGenerator().equals(curve.getGenerator())
        && peerKey.getParams().getOrder().equals(curve.getOrder()))) {
      throw new GeneralSecurityException("Wrong ECDH curve");
    }

    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(privateKey);
    ka.doPhase(publicKey, true);
    byte[] dhKey = ka.generateSecret();
    byte[] prk = hmacSha256(hash, dhKey);
    try {
      return hmacSha256(prk, concat(ENCRYPT_INFO, new byte[] { ENC_VERSION }));
    } finally {
      // Intermediate key material is zeroed whether the final HMAC returns or throws.
      Arrays.fill(dhKey, (byte) 0);
      Arrays.fill(prk, (byte) 0);
    }
  }

  /**
   * The size check runs before any parsing, so oversized packets are rejected without reading a
   * byte.
   */
  public static DataInputStream openStream(byte[] bytes) {
    if (bytes.length > MAX_MESSAGE_LENGTH) {
      Log.warn("Pairing packet too long");
      throw new IllegalArgumentException("Pairing packet too long");
    }
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  /**
   * Passing -1 to readHeader accepts either an invitation or a response header, so both packet
   * kinds yield their id.
   */
  public static UUID readPairingId(byte[] packet) {
    try {
      DataInputStream in = openStream(packet);
      readHeader(in, -1);
      return new UUID(in.readLong(), in.readLong());
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * Reads a 2-byte unsigned length, then exactly that many bytes. For example, a declared length
   * of 20 with only 10 bytes left fails with IOException, which callers wrap as a damaged packet.
   */
  public static byte[] readBytes(DataInputStream in) throws IOException {
    int length = in.readUnsignedShort();
    if (length > MAX_BYTES_LENGTH || length > in.available()) {
      throw new IOException("Length");
    }
    byte[] b = new byte[length];
    in.readFully(b);
    return b;
  }

  /**
   * A lifetime outside the range 1 to 7,200,000 ms returns null instead of throwing, while a
   * deadline sum that overflows long throws.
   */
  public static EcdhPairing createInvitation(long latestReceiveTime, long lifeTime)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    if (lifeTime <= 0L || lifeTime > INVITE_EXPIRY) {
      Log.warn("Pairing invitation lifetime is invalid");
      return null;
    }
    EcdhPairing pairing = new EcdhPairing();
    pairing.id = UUID.randomUUID();
    pairing.initiator = true;
    try {
      pairing.inviteDeadline = Math.addExact(latestReceiveTime, lifeTime);
    } catch (ArithmeticException x) {
      throw new IllegalArgumentException("Pairing invitation deadline overflow", x);
    }
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALG_EC);
    kpg.initialize(new ECGenParameterSpec(CURVE_NAME));
    KeyPair pair = kpg.generateKeyPair();
    pairing.privateKey = pair.getPrivate().getEncoded();
    pairing.requestBytes = PairingProtocol.serialize(
        new PairingRequest(pairing, latestReceiveTime, pair));
    // The timestamp is parsed from the serialized request the same way acceptInvitation does, so
    // both sides compare against the same value.
    pairing.timestamp = AppState.parseTimestamp(pairing.requestBytes);
    return pairing;
  }

  /**
   * Version 1 is accepted with either type, and version 2 only with an invitation; for example,
   * version 2 with type 2 fails as "Version". A requested type of -1 matches any type, but the
   * packet type must still be 1 or 2.
   */
  public static void readHeader(DataInputStream in, int type) throws IOException {
    int version = in.readUnsignedByte();
    int packetType = in.readUnsignedByte();
    // Version 2 is accepted for invitations only
    if (!(version == VERSION || version == 2 && packetType == TYPE_INVITATION)) {
      throw new IOException("Version");
    }
    if (!(type == -1 || packetType == type) || !(packetType == TYPE_INVITATION || packetType == TYPE_RESPONSE)) {
      throw new IOException("Type");
    }
  }

  /**
   * Restores saved state from a fixed field order after a 4-byte version of 1. The timestamp is
   * not stored but recomputed from the request bytes.
   */
  public static EcdhPairing parseState(byte[] bytes) {
    try {
      DataInputStream in = openStream(bytes);
      int version = in.readInt();
      if (version != 1) throw new IOException("Version");
      EcdhPairing pairing = new EcdhPairing();
      UUID id = new UUID(in.readLong(), in.readLong());
      pairing.id = id;
      pairing.initiator = in.readBoolean();
      pairing.requestBytes = readBytes(in);
      pairing.confirmation = readBytes(in);
      pairing.privateKey = readBytes(in);
      pairing.sharedSecret = readBytes(in);
      pairing.keyHash = readBytes(in);
      pairing.inviteDeadline = in.readLong();
      pairing.confirmedAt = in.readLong();
      pairing.responseAt = in.readLong();
      pairing.firstMessageAt = in.readLong();
      pairing.completed = in.readBoolean();
      checkNoTrailing(in);
      pairing.timestamp = AppState.parseTimestamp(pairing.requestBytes);
      return pairing;
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * Validates an incoming control packet, which must have a type byte, a key hash equal to this
   * pairing's, and then validFrom and validUntil. It requires a confirmed pairing with a 32-byte
   * secret, a 32-byte hash and a stored confirmation.
   */
  public static void checkResponse(EcdhPairing pairing, byte[] data, long timestamp) {
    checkExpiry(pairing, timestamp);
    if (pairing.sharedSecret.length != 32 || pairing.keyHash.length != 32
        || pairing.confirmation.length == 0) {
      Log.warn("Waiting for pairing confirmation");
      throw new IllegalArgumentException("Waiting for pairing confirmation");
    }
    try {
      DataInputStream in = openStream(data);
      int type = in.readUnsignedByte();
      if (!((type == TYPE_INVITATION || type == TYPE_RESPONSE)
          && MessageDigest.isEqual(readBytes(in), pairing.keyHash))) {
        throw new IllegalArgumentException("Pairing device binding did not match");
      }
      long validFrom = in.readLong();
      long validUntil = in.readLong();
      checkNoTrailing(in);
      // For example, validFrom 1,000,000 gives latestAllowed 87,400,000, and validUntil must also
      // be at most timestamp + 300,000, which is five minutes ahead of now.
      long latestAllowed = MESSAGE_EXPIRY + validFrom;
      if (!(validFrom > 0L && validUntil >= validFrom && validUntil <= latestAllowed
          && validUntil <= timestamp + 300000L)) {
        throw new IllegalArgumentException("Invalid pairing control deadline");
      }
      boolean us = pairing.initiator;
      // Packets of this device's own type pass without stage changes; only packets of the peer's
      // type advance the stage.
      if (type != (us ? TYPE_INVITATION : TYPE_RESPONSE)) {
        if (us) {
          // The inviter accepts the peer packet only after responseAt is set, with validFrom no
          // more than five minutes before it, and, until completed, within the 24-hour window.
          if (!(pairing.responseAt != 0L && validFrom >= pairing.responseAt - 300000L
              && (pairing.completed || timestamp <= latestAllowed))) {
            throw new IllegalArgumentException("Pairing response deadline expired");
          }
          pairing.completed = true;
        } else if (pairing.firstMessageAt != 0L) {
        } else if (validFrom <= pairing.inviteDeadline) {
          // Only the first peer packet records firstMessageAt; later ones leave it unchanged, and
          // its validFrom must not be after the invite deadline.
          pairing.firstMessageAt = timestamp;
        } else {
          throw new IllegalArgumentException("First-message pairing deadline expired");
        }
      }
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * A new Mac instance per call means no state is shared between callers.
   */
  public static byte[] hmacSha256(byte[] key, byte[] data)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance(HMAC_ALG);
    mac.init(new SecretKeySpec(key, HMAC_ALG));
    return mac.doFinal(data);
  }

  /**
   * Throws IllegalArgumentException when sending is not yet allowed or no longer allowed.
   */
  public static byte[] buildMessage(EcdhPairing pairing, long timestamp) {
    checkExpiry(pairing, timestamp);
    if (pairing.sharedSecret.length != 32) {
      Log.warn("Waiting for pairing confirmation");
      throw new IllegalArgumentException("Waiting for pairing confirmation");
    }
    // An initiator with no responseAt yet may send only until confirmedAt + 24 hours, e.g.
    // confirmedAt 1,000 allows sending until 86,401,000. An invitee cannot send until it has
    // recorded the inviter's first message.
    if (!pairing.initiator || pairing.responseAt != 0L) {
      if (!pairing.initiator && pairing.firstMessageAt == 0L) {
        Log.warn("Wait for the inviter's first encrypted message");
        throw new IllegalArgumentException("Wait for the inviter's first encrypted message");
      }
    } else if (timestamp <= pairing.confirmedAt + MESSAGE_EXPIRY) {
    } else {
      Log.warn("First-message pairing deadline expired");
      throw new IllegalArgumentException("First-message pairing deadline expired");
    }
    // An invitee that is not yet completed must send within 24 hours of the first received
    // message.
    if (!pairing.initiator && !pairing.completed
        && timestamp > pairing.firstMessageAt + MESSAGE_EXPIRY) {
      Log.warn("Pairing response deadline expired");
      throw new IllegalArgumentException("Pairing response deadline expired");
    }
    return serialize(new SnapshotWriter(pairing, timestamp));
  }

  /**
   * Returns a status marker by checking, in order: completed, then an unusable or passed
   * timestamp, then unconfirmed against the invite deadline, then confirmed against the current
   * stage deadline, and finally whether the peer-message stage has been reached.
   */
  public static String statusIcon(EcdhPairing pairing, long timestamp) {
    if (pairing.completed) {
      return "\uD83E\uDD1D";
    }
    if (pairing.timestamp == 0L || timestamp > pairing.timestamp) {
      return "\uD83D\uDEA8";
    }
    long validUntil;
    if (pairing.sharedSecret.length == 0) {
      return timestamp <= pairing.inviteDeadline ? "\u23F0" : "\uD83D\uDEA8";
    } else {
      if (pairing.initiator) {
        // Long.MAX_VALUE means the current stage has no further deadline to enforce.
        validUntil = pairing.responseAt == 0L ? pairing.confirmedAt + MESSAGE_EXPIRY : Long.MAX_VALUE;
      } else {
        validUntil = pairing.firstMessageAt != 0L
              ? pairing.firstMessageAt + MESSAGE_EXPIRY : Long.MAX_VALUE;
      }
    }
    if (timestamp > validUntil) {
      return "\uD83D\uDEA8";
    }
    if (pairing.initiator && pairing.responseAt > 0L
        || !pairing.initiator && pairing.firstMessageAt > 0L)
      return "\uD83D\uDD10";
    else
      return "\u2705";
  }

  /**
   * Any IOException raised by the writer surfaces as the same damaged-packet
   * IllegalArgumentException used by the parsers.
   */
  public static byte[] serialize(BinarySerializable data) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      data.writeTo(new DataOutputStream(bytes));
      return bytes.toByteArray();
    } catch (IOException x) {
      throw wrapDamaged(x);
    }
  }

  /**
   * On a ByteArrayInputStream, available is the exact count of unread bytes, so any leftover byte
   * fails the packet.
   */
  public static void checkNoTrailing(DataInputStream in) throws IOException {
    if (in.available() != 0)
      throw new IOException("Trailing bytes");
  }

  /**
   * The length goes out as 2 bytes, and readBytes accepts at most 4096, so only arrays within that
   * limit read back.
   */
  public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  /**
   * Returns rather than throws, so callers write "throw wrapDamaged(x)" and parse failures reach
   * them as IllegalArgumentException.
   */
  public static IllegalArgumentException wrapDamaged(IOException x) {
    return new IllegalArgumentException("Damaged P2P pairing packet", x);
  }
}

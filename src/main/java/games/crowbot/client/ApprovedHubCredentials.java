/*
 * Encrypts and decrypts a startup credential with one AES-256-GCM key kept in the Android Keystore
 * under a fixed alias. The ciphertext is authenticated against associated data built from origin,
 * version, scope, path, policy and credential URL. aad serialises those fields, and binding hashes
 * the same bytes to a hex SHA-256 digest kept beside the envelope in a Record, so a Record sealed
 * for another context is rejected before decryption runs. seal creates the key on first use, while
 * open fails when the key is absent.
 */
package games.crowbot.client;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Android Keystore AES-GCM encryption of hub credentials, authenticated with a binding AAD. */
final class ApprovedHubCredentials {
  /**
   * Also the first field written into the AAD, so changing it breaks authentication of every
   * existing envelope as well as the key lookup.
   */
  private static final String ALIAS = "crowbot.approved-hub.credential.v1";

  private ApprovedHubCredentials() {}

  /**
   * Both fields are Base64; the ciphertext carries the 16-byte GCM tag appended by doFinal.
   */
  static final class Envelope {
    final String iv;
    final String ciphertext;

    Envelope(String iv, String ciphertext) {
      this.iv = iv;
      this.ciphertext = ciphertext;
    }
  }

  /** Stored record plus the binding it was encrypted under. */
  static final class Record {
    final Envelope envelope;
    final String binding;

    Record(Envelope envelope, String binding) {
      this.envelope = envelope;
      this.binding = binding;
    }

    boolean boundTo(byte[] aad) throws GeneralSecurityException {
      return ApprovedHubCredentials.binding(aad).equals(binding);
    }

    void requireBinding(byte[] aad) throws GeneralSecurityException {
      if (!boundTo(aad)) {
        throw new GeneralSecurityException("credential-binding-mismatch");
      }
    }
  }

  /** Returns the current record, or the callable's result when there is none. */
  static Record selectRecord(Record current, Callable<Record> migrateLegacy) throws Exception {
    return current != null ? current : migrateLegacy.call();
  }

  /**
   * writeUTF prefixes each string with a two-byte length, so ("a","bc") and ("ab","c") serialise
   * differently. A null argument or a string over 65,535 encoded bytes makes writeUTF throw.
   */
  static byte[] aad(String origin, int durableVersion, String credentialScope, String path,
      String policy, String credentialUrl) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    data.writeUTF(ALIAS);
    data.writeUTF(origin);
    data.writeInt(durableVersion);
    data.writeUTF(credentialScope);
    data.writeUTF(path);
    data.writeUTF(policy);
    data.writeUTF(credentialUrl);
    data.flush();
    return bytes.toByteArray();
  }

  /**
   * Each byte is masked to 0..255 and printed as two lower-case hex digits, giving 64 characters;
   * for example byte -1 becomes "ff".
   */
  static String binding(byte[] aad) throws GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] value = digest.digest(aad);
    StringBuilder text = new StringBuilder();
    for (byte bite : value) {
      text.append(String.format(Locale.ROOT, "%02x", bite & 255));
    }
    return text.toString();
  }

  private static SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // An existing key is returned whatever create is, and a missing key throws unless create is
    // true.
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    if (!create) {
      throw new GeneralSecurityException("credential-key-unavailable");
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // Randomised encryption forbids caller-supplied IVs, so encrypt lets the cipher choose one and
    // reads it back with getIV.
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  static Envelope seal(String startupCredential, byte[] aad) throws Exception {
    return encrypt(key(true), startupCredential.getBytes(StandardCharsets.UTF_8), aad);
  }

  static byte[] open(Envelope envelope, byte[] aad) throws Exception {
    return decrypt(key(false), envelope, aad);
  }

  static byte[] open(Record record, byte[] aad) throws Exception {
    record.requireBinding(aad);
    return open(record.envelope, aad);
  }

  static Envelope encrypt(SecretKey key, byte[] plaintext, byte[] aad)
      throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(aad);
    return new Envelope(
        Base64.getEncoder().encodeToString(cipher.getIV()),
        Base64.getEncoder().encodeToString(cipher.doFinal(plaintext)));
  }

  static byte[] decrypt(SecretKey key, Envelope envelope, byte[] aad)
      throws GeneralSecurityException {
    byte[] iv;
    byte[] ciphertext;
    try {
      iv = Base64.getDecoder().decode(envelope.iv);
      ciphertext = Base64.getDecoder().decode(envelope.ciphertext);
    } catch (IllegalArgumentException failure) {
      throw new GeneralSecurityException("credential-envelope-invalid", failure);
    }
    // A 12-byte IV and at least 16 bytes (the tag alone, for empty plaintext) are required, and
    // anything over 4096 bytes is rejected before the cipher runs.
    if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 4096) {
      throw new GeneralSecurityException("credential-envelope-invalid");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // doFinal throws when the key, IV, AAD or ciphertext does not match what was sealed.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad);
    return cipher.doFinal(ciphertext);
  }

  /**
   * The binding is checked first, so a mismatched context fails without touching the cipher.
   */
  static byte[] decrypt(SecretKey key, Record record, byte[] aad)
      throws GeneralSecurityException {
    record.requireBinding(aad);
    return decrypt(key, record.envelope, aad);
  }
}

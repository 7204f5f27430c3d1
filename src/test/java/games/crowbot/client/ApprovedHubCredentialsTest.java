/*
 * Seals a credential under associated data built from fixed hub fields plus a scope, then checks
 * what opening accepts and refuses. Each test starts from an empty device keystore. The tests
 * cover four cases: a round trip under the same data; a tag failure under other data; a binding
 * check that refuses before any decryption; and the fixed failure messages for a missing key or a
 * malformed envelope.
 */
package games.crowbot.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import games.crowbot.client.ApprovedHubCredentials.Envelope;
import games.crowbot.client.ApprovedHubCredentials.Record;
import games.crowbot.stubs.AndroidKeyStoreStandIn;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApprovedHubCredentialsTest {
  private static final String CREDENTIAL = "startup-credential-7f3a";

  /**
   * Keys made by earlier seals would otherwise carry over, and the key-unavailable test needs a
   * store with no entries.
   */
  @Before
  public void emptyDeviceKeystore() {
    AndroidKeyStoreStandIn.clear();
  }

  /**
   * Only the scope differs between calls, so "startup" and "session" yield associated data that
   * differ in that one field.
   */
  private static byte[] aad(String scope) throws Exception {
    return ApprovedHubCredentials.aad("https://hub.example", 3, scope, "/app/", "approved",
        "https://hub.example/api/startup-credential");
  }

  /**
   * Each expected failure is opened under the "startup" data, and the message shows which check
   * refused it.
   */
  private static void assertFails(String message, Envelope envelope) {
    GeneralSecurityException failure = assertThrows(GeneralSecurityException.class,
        () -> ApprovedHubCredentials.open(envelope, aad("startup")));
    assertEquals(message, failure.getMessage());
  }

  @Test
  public void sealedCredentialOpensUnderTheSameAad() throws Exception {
    Envelope envelope = ApprovedHubCredentials.seal(CREDENTIAL, aad("startup"));

    byte[] opened = ApprovedHubCredentials.open(envelope, aad("startup"));
    assertEquals(CREDENTIAL, new String(opened, UTF_8));
  }

  @Test
  public void openUnderAnotherAadFails() throws Exception {
    Envelope envelope = ApprovedHubCredentials.seal(CREDENTIAL, aad("startup"));

    // The envelope itself is intact, so this refusal comes from authentication, not from envelope
    // validation.
    assertThrows(AEADBadTagException.class,
        () -> ApprovedHubCredentials.open(envelope, aad("session")));
  }

  @Test
  public void recordBoundToAnotherContextIsRefusedBeforeDecrypting() throws Exception {
    byte[] bound = aad("startup");
    Record record = new Record(ApprovedHubCredentials.seal(CREDENTIAL, bound),
        ApprovedHubCredentials.binding(bound));
    assertEquals(CREDENTIAL, new String(ApprovedHubCredentials.open(record, bound), UTF_8));

    // The binding was derived from the "startup" data, so the "session" data gives a binding
    // mismatch rather than a tag failure, which shows the binding is compared first.
    GeneralSecurityException refused = assertThrows(GeneralSecurityException.class,
        () -> ApprovedHubCredentials.open(record, aad("session")));
    assertEquals("credential-binding-mismatch", refused.getMessage());
  }

  @Test
  public void openBeforeAnyKeyExistsFailsAndCreatesNoKey() throws Exception {
    Envelope envelope = new Envelope(Base64.getEncoder().encodeToString(new byte[12]),
        Base64.getEncoder().encodeToString(new byte[32]));

    assertFails("credential-key-unavailable", envelope);
    // Loading with null parameters reads the device store, and a size of 0 shows that open created
    // no key.
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertEquals(0, store.size());
  }

  @Test
  public void malformedOrAlteredEnvelopesAreRejected() throws Exception {
    Envelope sealed = ApprovedHubCredentials.seal(CREDENTIAL, aad("startup"));
    byte[] ciphertext = Base64.getDecoder().decode(sealed.ciphertext);
    Base64.Encoder base64 = Base64.getEncoder();

    // A 16-byte IV, a 15-byte ciphertext and a 4097-byte ciphertext are each refused with the same
    // message as text that is not base64.
    assertFails("credential-envelope-invalid", new Envelope("not base64!", sealed.ciphertext));
    assertFails("credential-envelope-invalid",
        new Envelope(base64.encodeToString(new byte[16]), sealed.ciphertext));
    assertFails("credential-envelope-invalid",
        new Envelope(sealed.iv, base64.encodeToString(new byte[15])));
    assertFails("credential-envelope-invalid",
        new Envelope(sealed.iv, base64.encodeToString(new byte[4097])));
    // Flipping the low bit of one ciphertext byte keeps the envelope well formed, so only the
    // authentication check can catch it.
    ciphertext[0] ^= 1;
    assertThrows(AEADBadTagException.class, () -> ApprovedHubCredentials.open(
        new Envelope(sealed.iv, base64.encodeToString(ciphertext)), aad("startup")));
  }
}

package games.crowbot.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks ({@code KeyStoreException:
 * AndroidKeyStore not found}). A JCA provider named "AndroidKeyStore" offering
 * {@code KeyStore.AndroidKeyStore} and {@code KeyGenerator.AES}: the generator takes the app's
 * {@link KeyGenParameterSpec}, makes a real AES key of the spec's size and keeps it under the
 * spec's alias, where the key store finds it. Keys are plain {@link SecretKeySpec}s that the JVM's
 * own {@code Cipher} accepts; they live as long as this class's class loader (one Robolectric
 * sandbox) and, unlike the device's, their purposes, block modes and paddings are not enforced.
 *
 * <p>{@link Installer}, registered in src/test/resources/META-INF/services, installs it in every
 * Robolectric sandbox before each test, as the host would have it; tests call {@link #clear()} for
 * a keystore with no keys.
 */
public final class AndroidKeyStoreStandIn {
  public static final String NAME = "AndroidKeyStore";

  /** Alias to key, shared by every KeyStore and KeyGenerator of this class loader. */
  private static final Map<String, Stored> KEYS = new LinkedHashMap<>();

  private static final class Stored {
    final SecretKey key;
    final Date created = new Date();

    Stored(SecretKey key) {
      this.key = key;
    }
  }

  private AndroidKeyStoreStandIn() {}

  /** The provider itself; a Provider is also a Map, so the static calls stay outside it. */
  private static final class KeystoreProvider extends Provider {
    KeystoreProvider() {
      super(NAME, "1.0", "Stand-in for the Android Keystore (tests)");
      putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
        @Override
        public Object newInstance(Object parameter) {
          return new Spi();
        }
      });
      putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
        @Override
        public Object newInstance(Object parameter) {
          return new Generator();
        }
      });
    }
  }

  /**
   * Registers the stand-in under "AndroidKeyStore" unless this class loader's is already there.
   * Robolectric may load this class again in another sandbox; a provider of that name from another
   * loader (whose KeyGenParameterSpec class differs from this sandbox's) is replaced.
   */
  private static synchronized void install() {
    Provider present = Security.getProvider(NAME);
    if (present instanceof KeystoreProvider) {
      return;
    }
    if (present != null) {
      Security.removeProvider(NAME);
    }
    Security.addProvider(new KeystoreProvider());
  }

  /** Robolectric's hook into each sandbox's setup: the host's keystore is there for all code. */
  public static final class Installer implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
      install();
    }
  }

  /** Forgets every key, as on a device where the app never made one. */
  public static void clear() {
    synchronized (KEYS) {
      KEYS.clear();
    }
  }

  private static final class Spi extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
      if (stream != null || password != null) {
        throw new IllegalArgumentException("AndroidKeyStore loads only with load(null)");
      }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter parameter) {
      if (parameter != null) {
        throw new IllegalArgumentException("AndroidKeyStore loads only with load(null)");
      }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      synchronized (KEYS) {
        return KEYS.containsKey(alias);
      }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      synchronized (KEYS) {
        Stored stored = KEYS.get(alias);
        return stored == null ? null : stored.key;
      }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      Key key = engineGetKey(alias, null);
      return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      synchronized (KEYS) {
        KEYS.remove(alias);
      }
    }

    @Override
    public Enumeration<String> engineAliases() {
      synchronized (KEYS) {
        return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
      }
    }

    @Override
    public int engineSize() {
      synchronized (KEYS) {
        return KEYS.size();
      }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return engineContainsAlias(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      synchronized (KEYS) {
        Stored stored = KEYS.get(alias);
        return stored == null ? null : new Date(stored.created.getTime());
      }
    }

    // Only secret keys made by the generator are kept: no certificates, no imported entries.

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("the stand-in keeps only keys made by its KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("the stand-in keeps only keys made by its KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate)
        throws KeyStoreException {
      throw new KeyStoreException("the stand-in keeps no certificates");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("AndroidKeyStore can't be stored");
    }
  }

  private static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(parameters instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      }
      KeyGenParameterSpec given = (KeyGenParameterSpec) parameters;
      int size = given.getKeySize();
      // -1: not set; the device then makes a 128-bit AES key.
      if (size != -1 && size != 128 && size != 192 && size != 256) {
        throw new InvalidAlgorithmParameterException("AES key size " + size);
      }
      this.spec = given;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
      }
      int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
      byte[] material = new byte[size / 8];
      random.nextBytes(material);
      SecretKey key = new SecretKeySpec(material, "AES");
      synchronized (KEYS) {
        KEYS.put(spec.getKeystoreAlias(), new Stored(key));
      }
      return key;
    }
  }
}

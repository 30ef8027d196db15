// Stand-in for AWS used by the tests and the start: the "AndroidKeyStore" the AWS SDK's
// AWSKeyValueStore (KeyProvider23) keeps its AES key in. Robolectric has no Android key store, and
// without one the SDK caches neither the Cognito tokens nor the device key. Keys live in memory.
package awsstandin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers an in-memory "AndroidKeyStore" in which Generator makes AES keys from random bytes and
 * files them under the spec's alias in the static KEYS map, which every Store reads and writes, so
 * keys outlive Store instances but not the process.
 */
public final class KeyStoreProvider extends Provider
{
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    KeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for the AWS SDK under tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi
    {
        private String alias;
        private int bits = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        {
            try
            {
                // android.security.keystore.KeyGenParameterSpec, read by name to stay free of android.*
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size > 0 ? size : 256;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected void engineInit(SecureRandom random)
        {
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random)
        {
            bits = keysize;
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            SecretKey key = new SecretKeySpec(Cognito.random(bits / 8), "AES");
            if (alias != null)
                KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of the call, not the time the key was stored as Android's key store does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}

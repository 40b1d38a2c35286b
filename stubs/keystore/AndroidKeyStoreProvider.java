// Stand-in for the device's hardware keystore, which Robolectric lacks: a provider named
// AndroidKeyStore with just the KeyStore and EC KeyPairGenerator calls that
// AndroidKeystoreManager makes, keys kept in memory. The start example and the tests add it
// (Security.addProvider); the app never does.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

	static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.EC", Generator.class.getName());
	}

	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			}
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
				ec.initialize(spec.getAlgorithmParameterSpec());
				KeyPair pair = ec.generateKeyPair();
				KEYS.put(spec.getKeystoreAlias(), pair);
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Store extends KeyStoreSpi {
		/**
		 * Android's keystore rejects a non-null stream in load. This stub ignores both the stream
		 * and the password.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		// The members below are not called by the app.
		@Override
		public Key engineGetKey(String alias, char[] password) {
			// Android's keystore returns the key stored under the alias. This stub throws on every
			// lookup.
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			// Android's keystore lists its aliases here and counts its entries in engineSize. This
			// stub throws in both.
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}

/*
 * Builds a TLS socket factory for the Apache HTTP client whose sockets check a server's chain
 * against a list of X509 trust managers. The platform's default managers come first, then managers
 * built from the given KeyStore if it holds any entries. The constructor hands the KeyStore to the
 * superclass and also initialises a private TLS context with the combined manager. createSocket()
 * returns unconnected sockets from that context. A server chain is accepted by the first manager
 * that does not throw.
 */
package org.welvanex.api;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Trusts what the platform trusts plus the certificates in the given KeyStore. Any other chain is
 * refused with a CertificateException caused by an SSLCertificateException carrying the chain.
 */
public class AdditionalCertsKeyStore extends SSLSocketFactory {
	/**
	 * The checked exception getInstance can throw is covered because every constructor declares
	 * GeneralSecurityException, which a field initializer requires.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public AdditionalCertsKeyStore(KeyStore keyStore) throws GeneralSecurityException {
		super(keyStore);
		// No key managers, so no client certificate is offered, and a null SecureRandom lets the
		// provider pick its default.
		sslContext.init(null, new TrustManager[] { new AdditionalCertsTrustManager(keyStore) }, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Only the no-argument overload is replaced here, so sockets made this way use the
		// combined trust manager rather than the superclass's.
		return sslContext.getSocketFactory().createSocket();
	}

	private static class AdditionalCertsTrustManager implements X509TrustManager {
		private List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

		AdditionalCertsTrustManager(KeyStore keyStore) throws GeneralSecurityException {
			// A null KeyStore makes the factory use the platform's default trust store, so these
			// managers always sit at the front of the list.
			addTrustManagers(null);
			// An empty store adds nothing. size() throws KeyStoreException, a
			// GeneralSecurityException, if the store was never loaded.
			if (keyStore.size() > 0) {
				addTrustManagers(keyStore);
			}
		}

		private void addTrustManagers(KeyStore keyStore) throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			// Managers that are not X509TrustManager are dropped, since every check below needs
			// the X509 methods.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					trustManagers.add((X509TrustManager) trustManager);
				}
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client chains are checked only by the first manager in the list, which comes from
			// the platform store, never by the added certificates.
			trustManagers.get(0).checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// For a chain signed only by a certificate in the given KeyStore, the default manager
			// throws and the next one accepts, so the method returns without error.
			for (X509TrustManager trustManager : trustManagers) {
				try {
					trustManager.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					// Try the next store.
				}
			}
			// Reached only when every manager refused, or when the list is empty; the refused
			// chain can be read back from the cause.
			throw new CertificateException(new SSLCertificateException(chain));
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Issuers of all managers are joined in list order, and a certificate present in both
			// stores appears twice.
			List<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (X509TrustManager trustManager : trustManagers) {
				for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
					issuers.add(issuer);
				}
			}
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}
	}
}

/*
 * Carries the server's X.509 certificate chain out of a failed TLS handshake.
 * WelvaNexApi.communicate finds this exception nested in the handshake's cause chain and rethrows
 * it to the caller.
 */
package org.welvanex.api;

import java.security.cert.X509Certificate;

public class SSLCertificateException extends Exception {
	private static final long serialVersionUID = 5857811305396795956L;
	private X509Certificate[] chain;
	
	public SSLCertificateException(X509Certificate[] chain) {
		this.chain = chain;
	}
	
	public X509Certificate[] getChain() {
		return chain;
	}
}

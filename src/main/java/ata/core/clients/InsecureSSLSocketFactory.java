/*
 * Builds an Apache SSLSocketFactory whose trust strategy returns true for every certificate chain
 * and authentication type, and which uses the host name verifier that accepts every host.
 */
package ata.core.clients;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * TLS for the development servers, which use certificates no device trusts: any server
 * certificate and host name is accepted. Only {@link RemoteClient#getDevelopmentInstance} uses it,
 * and that refuses to run in the prod realm.
 */
public class InsecureSSLSocketFactory extends SSLSocketFactory {

	public InsecureSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		// Because the strategy answers true, chains are accepted without consulting a trust store.
		super(new TrustStrategy() {
			@Override
			public boolean isTrusted(X509Certificate[] chain, String authType) {
				return true;
			}
		}, ALLOW_ALL_HOSTNAME_VERIFIER);
	}
}

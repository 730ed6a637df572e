/*
 * An Apache HttpClient SSLSocketFactory built over its own TLS context and the library's
 * ALLOW_ALL_HOSTNAME_VERIFIER. The context is made in a static helper because the super call must
 * be the constructor's first statement. Every instance gets a new context.
 */
package ata.squid.core.clients;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the mock-secure test server (port 18443), whose certificate no device trusts: any server
 * certificate and host name is accepted. Only the MOCK_SECURE client of
 * {@link RemoteClientDelegate} uses it.
 */
public class TrivialSSLSocketFactory extends SSLSocketFactory {

	public TrivialSSLSocketFactory() {
		super(trivialContext(), ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	private static SSLContext trivialContext() {
		TrustManager acceptAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { acceptAll }, null);
			return context;
		} catch (GeneralSecurityException e) {
			// A missing TLS provider or a failed init is rethrown unchecked, since it happens
			// inside the super call's argument and the constructor can't catch it.
			throw new IllegalStateException(e);
		}
	}
}

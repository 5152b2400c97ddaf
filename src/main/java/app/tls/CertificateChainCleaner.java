/*
 * Abstract type for turning a server's certificate chain into a cleaned chain for a hostname. The
 * companion's build rejects a null trust manager and then asks OkHttp's current Platform for a
 * cleaner backed by it.
 */
package app.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

import app.runtime.ConstructorMarker;
import app.runtime.Preconditions2;

public abstract class CertificateChainCleaner {
	public static final Companion COMPANION = new Companion(null);

	public abstract List<Certificate> clean(
			List<? extends Certificate> chain, String hostname);

	public static final class Companion {
		private Companion() {
		}

		public Companion(ConstructorMarker marker) {
			this();
		}

		public final CertificateChainCleaner build(
				X509TrustManager trustManager) {
			Preconditions2.checkNotNullParameter(trustManager, "trustManager");
			return Platform.Companion.get().buildCertificateChainCleaner(trustManager);
		}
	}
}

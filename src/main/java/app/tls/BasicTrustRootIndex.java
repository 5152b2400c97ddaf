/*
 * Indexes trusted CA certificates by subject name so that a certificate's issuer can be found and
 * confirmed by its signature. The constructor builds the map once, and lookups only read it,
 * narrowing candidates by issuer name before trying each CA's public key.
 */
package app.tls;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.tls.TrustRootIndex;

public final class BasicTrustRootIndex implements TrustRootIndex {
	private final Map<X500Principal, Set<X509Certificate>> index;

	public BasicTrustRootIndex(X509Certificate... caCerts) {
		Intrinsics.checkNotNullParameter(caCerts, "caCerts");
		Map<X500Principal, Set<X509Certificate>> index = new LinkedHashMap();

		for (X509Certificate caCert : caCerts) {
			X500Principal subjectX500Principal = caCert
					.getSubjectX500Principal();
			Intrinsics
					.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
			// Several CAs can share one subject name, so each name keys an insertion-ordered set;
			// a duplicate certificate is stored only once.
			Set list = (Set) index.get(subjectX500Principal);
			if (list == null) {
				list = new LinkedHashSet<X509Certificate>();
				index.put(subjectX500Principal, list);
			}
			((Set<X509Certificate>) list).add(caCert);
		}

		this.index = index;
	}

	@Override
	public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
		Intrinsics.checkNotNullParameter(cert, "cert");
		X500Principal subjectDn = cert.getIssuerX500Principal();
		// The certificate's issuer name is matched against CA subject names; with no entry there
		// is no candidate issuer and null is returned.
		Set<X509Certificate> list = index.get(subjectDn);
		if (list == null) {
			return null;
		}
		// The first CA whose public key verifies the certificate's signature.
		for (X509Certificate caCert : list) {
			try {
				cert.verify(caCert.getPublicKey());
				return caCert;
			} catch (Exception e) {
				// Not signed by this CA; try the next one.
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		// Two indexes are equal when their name-to-certificate maps hold the same entries, which
		// agrees with hashCode below.
		return other == this
				|| (other instanceof BasicTrustRootIndex && Intrinsics
						.areEqual(((BasicTrustRootIndex) other).index, index));
	}

	@Override
	public int hashCode() {
		return index.hashCode();
	}
}

/*
 * Checks HTTPS hostnames for a TransportHandler by delegating to the platform's default verifier.
 * When the owner has a customer certificate, the session is matched against the owner's host field
 * rather than the requested hostname.
 */
package com.ixreza.ssl;

import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PinnedHostnameVerifier implements HostnameVerifier {
	private TransportHandler owner;

	PinnedHostnameVerifier(TransportHandler reference) {
		this.owner = reference;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		if (TransportHandler.hasCustomerCertificate(this.owner)) {
			this.owner.logger.log("CustomerCertificate found, hostname : " + hostname);
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.owner.host, session);
		}
		String peerHost = session.getPeerHost();
		// A missing or blank peer host or requested hostname fails verification before the default
		// verifier is consulted.
		if((StringUtils.isBlank(peerHost)) || (StringUtils.isBlank(hostname))) {
			return false;
		}
		// Logging happens only while the agent config's enabled flag is set.
		if (AgentConfig.getInstance().enabled.get())
			this.owner.logger.log("hostname: " + hostname + ", peerHost : " + peerHost);
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}

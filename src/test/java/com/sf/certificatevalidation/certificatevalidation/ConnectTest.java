/*
 * Calls Connect directly against a loopback TLS server and a fresh empty keystore in a temporary
 * folder. It checks what Connect returns, which exception each failure raises, and whether the
 * keystore file changes. Host, port and keystore folder come from the system properties that
 * Fixtures.configure sets. The keystore password comes from configuration.properties or a
 * keyStorePass property, and the first two tests need it to match PASS.
 */
package com.sf.certificatevalidation.certificatevalidation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sf.certificatevalidation.certificatevalidation.dao.ConnectionConfigurationEntity;
import com.sf.certificatevalidation.certificatevalidation.logic.excepcion.LogicException;
import com.sf.certificatevalidation.certificatevalidation.logic.utils.SSLSocketClientWithTunnelingLogicImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStoreException;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectTest {

	@TempDir
	Path folder;

	/**
	 * configure runs before the constructor because the constructor reads the properties only
	 * once, into the final host and port fields.
	 */
	private ConnectionConfigurationEntity configuration(final int port) {
		Fixtures.configure(port, this.folder);
		return new ConnectionConfigurationEntity();
	}

	@Test
	void untrustedWithoutInstallThrowsAndLeavesKeystore() throws Exception {
		final Path file = Fixtures.keystore(this.folder);
		final byte[] before = Files.readAllBytes(file);
		final ConnectionConfigurationEntity configuration = configuration(Fixtures.startTlsServer());
		// The empty keystore trusts nothing, so the handshake fails. Without install the
		// SSLException goes straight out before anything is written.
		assertThrows(SSLException.class, () -> SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, false));
		assertArrayEquals(before, Files.readAllBytes(file));
	}

	@Test
	void installsThroughProxyThenFindsItInstalled() throws Exception {
		final Path file = Fixtures.keystore(this.folder);
		final ConnectionConfigurationEntity configuration = configuration(Fixtures.startTlsServer());
		configuration.setTunnelHost("localhost");
		configuration.setTunnelPort(Fixtures.startProxy(true));
		assertTrue(SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, true));
		assertTrue(Fixtures.holdsServerCertificate(file));

		// The second call goes direct, since a null tunnel host skips the proxy. It succeeds
		// without install because the certificate is now trusted.
		configuration.setTunnelHost(null);
		configuration.setTunnelPort(null);
		assertTrue(SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, false));
	}

	@Test
	void errorsTellTheCallerWhatWentWrong() throws Exception {
		final ConnectionConfigurationEntity configuration = configuration(Fixtures.startTlsServer());
		// No cacerts exists yet, and the file check comes before the password check, so the result
		// is a LogicException.
		assertThrows(LogicException.class, () -> SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, true));

		Fixtures.keystore(this.folder);
		configuration.setKeyStorePass("wrong");
		// A wrong password makes the keystore load fail with an UnrecoverableKeyException cause,
		// which Connect rethrows as a KeyStoreException. A null password is rejected before
		// loading.
		assertThrows(KeyStoreException.class, () -> SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, true));
		configuration.setKeyStorePass(null);
		assertThrows(KeyStoreException.class, () -> SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, true));

		configuration.setKeyStorePass(Fixtures.PASS);
		configuration.setTunnelHost("localhost");
		configuration.setTunnelPort(Fixtures.startProxy(false));
		// The refusing proxy makes the tunnel fail with a plain IOException rather than an SSL
		// one, and the keystore is left without the certificate.
		final IOException refused = assertThrows(IOException.class,
				() -> SSLSocketClientWithTunnelingLogicImpl.Connect(configuration, true));
		assertFalse(refused instanceof SSLException);
		assertFalse(Fixtures.holdsServerCertificate(this.folder.resolve("cacerts")));
	}
}

/*
 * Test helpers that start loopback servers on free ports, write empty keystores and point the
 * program's configuration at them through system properties. The TLS server and the proxy each run
 * an accept loop on a daemon thread that hands every connection to its own thread, so a test only
 * keeps the returned port. Keystores are written and read with the JVM default type and PASS,
 * matching how Connect loads cacerts.
 */
package com.sf.certificatevalidation.certificatevalidation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** Loopback TLS server, CONNECT proxy and keystore copies for the tests. */
public final class Fixtures {

	/**
	 * Password of every keystore that keystore writes and holdsServerCertificate reads.
	 */
	public static final String PASS = "changeit";

	/**
	 * Loads the TLS server's key pair and certificate from the server.p12 resource on the
	 * classpath, kept under the alias server.
	 */
	private static KeyStore serverKeys() throws Exception {
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Fixtures.class.getResourceAsStream("/server.p12")) {
			keys.load(in, "secret".toCharArray());
		}
		return keys;
	}

	public static Certificate serverCertificate() throws Exception {
		return serverKeys().getCertificate("server");
	}

	/** A TLS server on a free loopback port that answers handshakes until the JVM ends. */
	public static int startTlsServer() throws Exception {
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys(), "secret".toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		// No trust managers are given because the server only presents its own certificate.
		context.init(kmf.getKeyManagers(), null, null);
		final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// After the handshake, the read blocks until the client sends or closes, which keeps the
		// connection open while the client finishes. A client that rejects the certificate makes
		// startHandshake throw, and loop ignores that exception.
		loop(server, socket -> {
			((SSLSocket) socket).startHandshake();
			socket.getInputStream().read();
		});
		return server.getLocalPort();
	}

	/** An HTTP proxy on a free loopback port that relays CONNECT requests, or refuses them all. */
	public static int startProxy(final boolean accept) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		loop(server, client -> {
			final StringBuilder request = new StringBuilder();
			int c;
			// Reads byte by byte up to the blank line that ends the request headers.
			while (request.indexOf("\r\n\r\n") < 0 && (c = client.getInputStream().read()) != -1) {
				request.append((char) c);
			}
			if (!accept) {
				// When refusing, the proxy answers 403 and returns, so loop closes the client
				// socket.
				client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			// For CONNECT localhost:41234 HTTP/1.1 the second word is localhost:41234, which
			// splits into the host localhost and the port 41234.
			final String[] target = request.toString().split(" ")[1].split(":");
			// The upstream socket opens before the 200 reply, so an unreachable target closes the
			// client with no reply at all.
			try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				// One thread copies server to client while this one copies client to server, and
				// join waits until both directions end.
				final Thread back = new Thread(() -> pump(upstream, client));
				back.start();
				pump(client, upstream);
				back.join();
			}
		});
		return server.getLocalPort();
	}

	private static void pump(final Socket from, final Socket to) {
		try {
			final byte[] buffer = new byte[4096];
			for (int n; (n = from.getInputStream().read(buffer)) != -1;) {
				to.getOutputStream().write(buffer, 0, n);
			}
			// Half-closes the receiving socket so the end of stream reaches its peer, while its
			// read direction stays open.
			to.shutdownOutput();
		} catch (IOException ignored) {
			// the other side closed
		}
	}

	private interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private static void loop(final ServerSocket server, final Handler handler) {
		final Thread thread = new Thread(() -> {
			while (true) {
				try {
					// Each connection is handled on its own thread and closed when its handler
					// returns or throws. An accept failure, such as a closed server socket, ends
					// the loop.
					final Socket socket = server.accept();
					new Thread(() -> {
						try (Socket s = socket) {
							handler.handle(s);
						} catch (Exception ignored) {
							// a refused handshake ends the connection
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// Daemon threads let the JVM exit even though the servers are never closed.
		thread.setDaemon(true);
		thread.start();
	}

	/** An empty keystore file cacerts in the folder, with the password PASS. */
	public static Path keystore(final Path folder) throws Exception {
		Files.createDirectories(folder);
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from null creates an empty keystore.
		keyStore.load(null, null);
		final Path file = folder.resolve("cacerts");
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			keyStore.store(out, PASS.toCharArray());
		}
		return file;
	}

	public static boolean holdsServerCertificate(final Path file) throws Exception {
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(file)) {
			keyStore.load(in, PASS.toCharArray());
		}
		// getCertificateAlias finds the entry by its certificate, whatever alias Connect stored it
		// under, and returns null when there is none.
		return keyStore.getCertificateAlias(serverCertificate()) != null;
	}

	/** Points the configuration that the program builds at the server and the keystore folder. */
	public static void configure(final int port, final Path folder) {
		// System properties override configuration.properties in ConnectionConfigurationEntity, so
		// entities built afterwards use this server and folder. The keystore password is left as
		// it was.
		System.setProperty("host", "localhost");
		System.setProperty("port", String.valueOf(port));
		System.setProperty("JREPath", folder.toString());
	}

	/** Waits until the condition holds, failing after a generous bound. */
	public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		// 120_000_000_000 nanoseconds is two minutes, and the condition is polled every 20 ms.
		final long end = System.nanoTime() + 120_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}

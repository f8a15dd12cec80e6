package com.sf.certificatevalidation.certificatevalidation.logic.utils;

import com.sf.certificatevalidation.certificatevalidation.dao.ConnectionConfigurationEntity;
import com.sf.certificatevalidation.certificatevalidation.logic.excepcion.LogicException;
import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * Verifica si el keystore de java confia en el certificado de un servidor SSL y,
 * si se pide, lo instala; la conexion puede pasar por un proxy HTTP (tunel CONNECT)
 */
public class SSLSocketClientWithTunnelingLogicImpl {

	/**Tiempo maximo en milisegundos para conectar y para esperar respuesta*/
	private static final int TIMEOUT = 10000;

	/**
	 * Conecta con el servidor de la configuracion
	 * @param configurationEntity Datos de la conexion
	 * @param install true para instalar el certificado si no es de confianza
	 * @return true si el certificado ya estaba instalado o se instalo
	 * @throws SSLException si el certificado no es de confianza y install es false
	 * @throws KeyStoreException si la contraseña del keystore es incorrecta
	 * @throws IOException si no se pudo conectar con el servidor o el proxy
	 * @throws LogicException si no existe el keystore o no se obtuvo el certificado
	 */
	public static boolean Connect(final ConnectionConfigurationEntity configurationEntity, final boolean install)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, LogicException {
		final File file = new File(configurationEntity.getJREPath(), "cacerts");
		if(!file.isFile()){
			throw new LogicException("No existe el keystore " + file.getPath());
		}
		if(StringUtils.isEmpty(configurationEntity.getKeyStorePass())){
			throw new KeyStoreException("Contraseña del keystore vacia");
		}
		final char[] passphrase = configurationEntity.getKeyStorePass().toCharArray();
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try(InputStream in = new FileInputStream(file)){
			keyStore.load(in, passphrase);
		}catch(final IOException e){
			if(e.getCause() instanceof UnrecoverableKeyException){
				throw new KeyStoreException(e.getMessage(), e);
			}
			throw e;
		}

		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		final SavingTrustManager trustManager = new SavingTrustManager((X509TrustManager) factory.getTrustManagers()[0]);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{trustManager}, null);

		final String host = configurationEntity.getHost();
		final int port = configurationEntity.getPort();
		try(Socket socket = StringUtils.isNotEmpty(configurationEntity.getTunnelHost())
				? tunnel(configurationEntity.getTunnelHost(), configurationEntity.getTunnelPort(), host, port)
				: connect(host, port);
			SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true)){
			try{
				sslSocket.startHandshake();
				Log.info("El certificado del servidor " + host + " ya esta instalado en " + file.getPath());
				return true;
			}catch(final SSLException e){
				if(!install){
					throw e;
				}
				if(trustManager.chain == null){
					throw new LogicException("No se obtuvo el certificado del servidor " + host, e);
				}
			}
		}
		final X509Certificate cert = trustManager.chain[0];
		keyStore.setCertificateEntry(host, cert);
		try(OutputStream out = new FileOutputStream(file)){
			keyStore.store(out, passphrase);
		}
		Log.info("Se agrego el certificado " + cert.getSubjectX500Principal() + " al keystore " + file.getPath() + " con el alias " + host);
		return true;
	}

	private static Socket connect(final String host, final int port) throws IOException {
		final Socket socket = new Socket();
		try{
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
		}catch(final IOException e){
			socket.close();
			throw e;
		}
		return socket;
	}

	/**
	 * Abre un tunel hacia host:port por medio del proxy con una peticion CONNECT
	 */
	private static Socket tunnel(final String tunnelHost, final int tunnelPort, final String host, final int port) throws IOException {
		final Socket socket = connect(tunnelHost, tunnelPort);
		try{
			final OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			// Se lee byte a byte hasta la linea vacia, sin consumir nada del servidor SSL
			final InputStream in = socket.getInputStream();
			final StringBuilder reply = new StringBuilder();
			int c;
			while(reply.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1){
				reply.append((char) c);
			}
			final String statusLine = reply.toString().split("\r\n")[0];
			if(!statusLine.matches("HTTP/\\S+ 200( .*)?")){
				throw new IOException("El proxy " + tunnelHost + ":" + tunnelPort + " no abrio el tunel: " + statusLine);
			}
		}catch(final IOException e){
			socket.close();
			throw e;
		}
		return socket;
	}

	/**
	 * Delega en el trust manager del keystore y guarda la cadena de certificados del servidor
	 */
	private static class SavingTrustManager implements X509TrustManager {

		private final X509TrustManager trustManager;
		private X509Certificate[] chain;

		SavingTrustManager(final X509TrustManager trustManager) {
			this.trustManager = trustManager;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return this.trustManager.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			this.trustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			this.chain = chain;
			this.trustManager.checkServerTrusted(chain, authType);
		}
	}
}

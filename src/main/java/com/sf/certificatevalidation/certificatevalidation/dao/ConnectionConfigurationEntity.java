package com.sf.certificatevalidation.certificatevalidation.dao;

import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Datos de una conexion: servidor SSL a verificar, proxy opcional y keystore de java.
 * Los valores iniciales vienen de configuration.properties; una propiedad del sistema
 * con el mismo nombre (-Dhost=...) tiene prioridad sobre el archivo.
 */
public class ConnectionConfigurationEntity {

	private final String host;
	private final int port;
	private String tunnelHost;
	/**Puerto del proxy, null si no hay proxy*/
	private Integer tunnelPort;
	private String keyStorePass;
	/**Carpeta lib/security de java que contiene el archivo cacerts*/
	private String JREPath;

	/**
	 * Carga la configuracion
	 */
	public ConnectionConfigurationEntity(){
		final Properties properties = new Properties();
		try(InputStream in = ConnectionConfigurationEntity.class.getResourceAsStream("/configuration.properties")){
			if(in != null){
				properties.load(in);
			}
		}catch(final IOException e){
			Log.error(e.getMessage(), e);
		}
		this.host = setting(properties, "host");
		this.port = Integer.parseInt(setting(properties, "port"));
		this.keyStorePass = setting(properties, "keyStorePass");
		final String path = setting(properties, "JREPath");
		this.JREPath = path != null ? path : System.getProperty("java.home") + "/lib/security";
	}

	private static String setting(final Properties properties, final String name){
		return System.getProperty(name, properties.getProperty(name));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getTunnelHost() {
		return tunnelHost;
	}

	public void setTunnelHost(final String tunnelHost) {
		this.tunnelHost = tunnelHost;
	}

	public Integer getTunnelPort() {
		return tunnelPort;
	}

	public void setTunnelPort(final Integer tunnelPort) {
		this.tunnelPort = tunnelPort;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(final String keyStorePass) {
		this.keyStorePass = keyStorePass;
	}

	public String getJREPath() {
		return JREPath;
	}

	public void setJREPath(final String JREPath) {
		this.JREPath = JREPath;
	}
}

package com.sf.certificatevalidation.certificatevalidation.view;

/**
 * Clase que contiene los datos para los parametros de entrada
 *
 */
public class ArgumentsEntity {

	/**String que lleva el password del keystore*/
	private String key;
	
	/**boolean que indica si se usara la GUI o la interfaz de consola*/
	private boolean console;
	
	
	/**
	 * Get de la contraseña del keystore
	 * @return contraseña del keystore
	 */
	public String getKey() {
		// Null when no -k option was given; callers check for empty before using it.
		return key;
	}
	
	/**
	 * Set de la contraseña del keystore
	 * @param key
	 */
	public void setKey(final String key) {
		this.key = key;
	}
	
	/**
	 * Indica si se ejecutara la interfaz en consola o la gui de la aplicacion
	 * @return true si se ejecuta la aplicacion en consola y false si es en modo gui
	 */
	public boolean isConsole() {
		// Defaults to false, so the GUI starts unless -c is passed.
		return console;
	}
	
	/**
	 * Set si se usara la consola o la gui
	 * @param console TRUE si se desea iniciar la consola, FALSE para iniciar GUI
	 */
	public void setConsole(final boolean console) {
		this.console = console;
	}
}

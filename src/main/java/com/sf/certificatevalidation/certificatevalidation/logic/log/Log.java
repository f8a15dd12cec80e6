package com.sf.certificatevalidation.certificatevalidation.logic.log;

/**
 * Bitacora de la aplicacion: escribe en la salida estandar y en la salida de error
 * vigentes al momento de cada llamada, para seguir a PrincipalGui cuando las redirige.
 */
public class Log {

	/**
	 * Mensaje informativo
	 * @param msg Mensaje
	 */
	public static void info(final String msg){
		System.out.println(msg);
	}

	/**
	 * Mensaje de advertencia
	 * @param msg Mensaje
	 */
	public static void warn(final String msg){
		System.out.println(msg);
	}

	/**
	 * Mensaje de error
	 * @param msg Mensaje
	 */
	public static void error(final String msg){
		System.err.println(msg);
	}

	/**
	 * Mensaje de error con la traza de la excepcion
	 * @param msg Mensaje
	 * @param t Excepcion atrapada
	 */
	public static void error(final String msg, final Throwable t){
		System.err.println(msg);
		t.printStackTrace(System.err);
	}
}

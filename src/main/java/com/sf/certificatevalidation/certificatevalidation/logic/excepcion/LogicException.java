package com.sf.certificatevalidation.certificatevalidation.logic.excepcion;

/**
 * Clase de error personalizada
 *
 */
public class LogicException extends Exception{
	
	/**
	 * Mensaje de error generico
	 * @param msg Mensaje de error
	 */
	public LogicException(String msg) {
		super(msg);
	}
	
	/**
	 * Mensaje de error indicando la excepcion lanzar
	 * @param msg Mensaje de error
	 * @param t Excepcion atrapada
	 */
	public LogicException(String msg, Throwable t) {
		// Keeps the caught exception as the cause, so its stack trace stays attached to the
		// message.
		super(msg, t);
	}
}

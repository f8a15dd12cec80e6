package com.sf.certificatevalidation.certificatevalidation.view.gui;

import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;

/**
 * Flujo de salida que agrega el texto escrito al area de texto y deja el cursor al final
 */
public class CustomOutputStream extends OutputStream {

	private final JTextArea textArea;

	public CustomOutputStream(final JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public void write(final int b) {
		this.write(new byte[]{(byte) b}, 0, 1);
	}

	/**
	 * Los bytes llegan codificados por el PrintStream con el charset por defecto
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) {
		this.textArea.append(new String(b, off, len, Charset.defaultCharset()));
		this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
	}
}

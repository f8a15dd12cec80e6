/*
 * Reads the command-line options through CLI and copies a non-empty -k password into a new
 * ConnectionConfigurationEntity, which is shared by whichever front end starts next. The -c option
 * runs the console flow in Principal, and otherwise a PrincipalGui window opens. Parse errors are
 * logged with their stack trace. Any other exception is logged at info level only, including the
 * one CLI throws after printing help for -h, so the program ends without starting either mode.
 */
package com.sf.certificatevalidation.certificatevalidation.view;

import com.sf.certificatevalidation.certificatevalidation.dao.ConnectionConfigurationEntity;
import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;
import com.sf.certificatevalidation.certificatevalidation.view.console.Principal;
import com.sf.certificatevalidation.certificatevalidation.view.gui.PrincipalGui;

import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/**
 * Clase principal para la ejecucion de GUI o de Consola
 * @see {@link CLI}
 * @see {@link Principal}
 * @see {@link PrincipalGui}
 */
public class BeginApp {

	public static void main(final String[] args) throws Exception{
		final ConnectionConfigurationEntity configurationEntity = new ConnectionConfigurationEntity();
		try {
			final CLI cli = new CLI();
			final ArgumentsEntity argumentsEntity = cli.getArguments(args);
			// An empty or absent key leaves the keystore password the configuration already holds
			// unchanged.
			if(StringUtils.isNotEmpty(argumentsEntity.getKey())){
				configurationEntity.setKeyStorePass(argumentsEntity.getKey());
			}
			// Only -c selects console mode. Without it the GUI path is taken, and a
			// HeadlessException from that path falls back to console below.
			if(argumentsEntity.isConsole()){
				final Principal principal = new Principal();
				principal.start(configurationEntity);
			}else{
				  // A failure to set the cross-platform look and feel is only logged, and the
				  // window still opens with the default one.
				  try {
                     UIManager.setLookAndFeel(
                     UIManager.getCrossPlatformLookAndFeelClassName());
                 } 
                 catch (final Exception e) {
                	 Log.error(e.getMessage(), e);
                 }

                 final JFrame gui = new PrincipalGui(configurationEntity);
                 gui.setVisible(true);
			}
		
		} catch (final HeadlessException  e) {
			// Without a display, console mode starts instead with the same configuration, so any -k
			// password is carried over.
			final Principal principal = new Principal();
			principal.start(configurationEntity);
		} 
		catch (final ParseException ex) {
			Log.error(ex.getMessage(), ex);
		}
		catch (final Exception e) {
			Log.info(e.getMessage());
		}
	}
}

package com.sf.certificatevalidation.certificatevalidation.view;

import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 *<h1>Leer los parametros de entrada</h1>
 *
 * Clase encargada de tomar los parametros de entrada de la aplicacion
 * cuando se ejecuta
 *
 */
public class CLI {
	
	/**
	 * Options are registered once in the constructor and shared by parsing and help output.
	 */
	Options options = new Options();
	
	/**
	 *  Define los datos de entrada para los parametros
	 */
	public CLI(){
		this.options.addOption("c", "console", false, "Indica que la aplicacion iniciara en linea de comandos");
		this.options.addOption("k", "key", true, "contraseña del keystore");
		this.options.addOption("h", "help", false, "Muestra ayuda");
	}
	
	/**
	 * Obtiene los datos ya parseados<br>
	 * k = keystore password<br>
	 * c = consola
	 * @param args Parametros de entrada
	 * @return Datos parametros parseados
	 * @throws ParseException
	 * @see {@link ArgumentsEntity}
	 */
	public ArgumentsEntity  getArguments(final String[] args) throws ParseException, Exception{
		
		final ArgumentsEntity argumentsEntity = new ArgumentsEntity();
		try{
			final CommandLineParser parser = new GnuParser();
			final CommandLine cmd = parser.parse(options, args);
		
			if (cmd.hasOption("h")){
				this.help();
				// Throwing stops main from launching any interface after the help is shown.
				throw new Exception("Mostrar Ayuda");
			}
    
			if (cmd.hasOption("c")){
    			argumentsEntity.setConsole(true);
			}
    
			if (cmd.hasOption("k")){
				argumentsEntity.setKey(cmd.getOptionValue("k"));
			}
		}catch(MissingArgumentException argumentException){
			// These parse errors print help but still return the entity, with console false and
			// key null, so the GUI starts. An example is -k given without a value.
			this.help();
		}catch(MissingOptionException missingOptionException){
			this.help();
		}catch(UnrecognizedOptionException unrecognizedOptionException){
			Log.error(unrecognizedOptionException.getMessage());
			this.help();
		}
		
		return argumentsEntity;
	}
	
	/**
	 * Genera la ayuda de todas las opciones que configura 
	 * la aplicacion
	 */
	private void help(){
		try {
			final HelpFormatter formater = new HelpFormatter();
			// The usage line shows the full class name.
			formater.printHelp(CLI.class.getCanonicalName(), options);
    
		} catch (final Exception e) {
			Log.error(e.getMessage());
		}
	}
}

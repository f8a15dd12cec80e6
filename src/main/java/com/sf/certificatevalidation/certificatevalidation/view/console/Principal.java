/*
 * Drives certificate installation from the terminal by calling
 * SSLSocketClientWithTunnelingLogicImpl.Connect in a loop until it returns true. Each failure type
 * asks the user one question on standard input. The answer either changes the shared
 * ConnectionConfigurationEntity or the install flag and retries, or ends the process with
 * System.exit(0).
 */
package com.sf.certificatevalidation.certificatevalidation.view.console;

import com.sf.certificatevalidation.certificatevalidation.dao.ConnectionConfigurationEntity;
import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;
import com.sf.certificatevalidation.certificatevalidation.logic.utils.SSLSocketClientWithTunnelingLogicImpl;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.Scanner;

import javax.net.ssl.SSLException;

public class Principal {

	/***
	 * Mediante consola realiza la instalacion del certificado en el
	 *  java.security lanzara un mensaje si el certificado no fue instalado
	 */
	public void start(final ConnectionConfigurationEntity configurationEntity) {
    
		final Scanner leer = new Scanner(System.in);
		boolean result = false;
		boolean install = false;
		// The loop repeats until Connect reports success. Every handled exception either adjusts
		// state for the next attempt or exits the process.
		do{
			try{
				// The first attempt passes install=false, so it only checks. Once the user agrees
				// after an SSLException, every later attempt passes true, because install is never
				// reset.
				result = SSLSocketClientWithTunnelingLogicImpl.Connect(configurationEntity, install);
			}catch(SSLException ssle){
				Log.info("El certificadon no existe, Desea instalarlo (y/n)?");
				final String response = leer.next();
				// Any answer containing the letter "y", such as "yes", counts as consent. Anything
				// else exits.
				if(response.contains("y")){
					install = true;
				}else{
					Log.info("Adios");
					System.exit(0);
				}
			}
			catch(KeyStoreException keyStoreException){
				Log.info("Contraseña de keystore incorrecta dese agregar (y/n)?");
				final String response = leer.next();
				if(response.contains("y")){
					System.out.println("Pass:");
					// The new password is read as a single whitespace-delimited token.
					configurationEntity.setKeyStorePass(leer.next());
				}else{
					System.out.println("Adios");
					System.exit(0);
				}
				
			}
			catch(IOException iOException){
				// An IOException is treated as a possible proxy problem, so the user is offered a
				// tunnel host and port.
				Log.warn("No se puedo realizar la conexion, si tiene algun proxy desea agregarlo (y/n)?");
				final String response = leer.next();
				if(response.contains("y")){
					System.out.println("Host:");
					configurationEntity.setTunnelHost(leer.next());
					System.out.println("Puerto:");
					// A port that is not a number is dropped and asked for again.
					while(!leer.hasNextInt()){
						leer.next();
						System.out.println("Puerto:");
					}
					// The hasNextInt loop guarantees an integer token is waiting here, so nextInt
					// does not throw for non-numeric input.
					configurationEntity.setTunnelPort(leer.nextInt());
					
				}else{
					System.out.println("Adios");
					System.exit(0);
				}
			}catch(Exception e){
				// Any other exception is printed and ends the program instead of retrying.
				System.out.println("Error inesperado:\n"+e.getMessage());
				System.exit(0);
			}
		}while(!result);
	}
}

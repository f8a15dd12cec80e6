/*
 * A Swing window that collects proxy host, proxy port, keystore password and Java path, then
 * installs the SSL certificate through SSLSocketClientWithTunnelingLogicImpl.Connect. Clicking
 * Verificar copies the fields into the shared ConnectionConfigurationEntity and calls Connect on a
 * worker thread. When Connect throws SSLException, the user is asked whether to install, and save
 * runs again with install=true. validPath sets canSave, which gates any connection attempt.
 * Standard output and error are redirected into the window's text area, so printed messages appear
 * there.
 */
package com.sf.certificatevalidation.certificatevalidation.view.gui;

import com.sf.certificatevalidation.certificatevalidation.dao.ConnectionConfigurationEntity;
import com.sf.certificatevalidation.certificatevalidation.logic.excepcion.LogicException;
import com.sf.certificatevalidation.certificatevalidation.logic.log.Log;
import com.sf.certificatevalidation.certificatevalidation.logic.utils.SSLSocketClientWithTunnelingLogicImpl;

import java.awt.Color;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**<h1>GUI de instalacion de certificado SSL</h1>
 * 
 * Clase encargada de mostrar y manejar (GUI) la instalacion del certificado SSL
 *
 */
public class PrincipalGui extends JFrame implements ActionListener {

	private final JLabel messageJRE;
	private final JTextField tProxyHost,tProxyPort,tJRE;
	private final JPasswordField tKeyPass;
	private final JButton accept,bJRE,clean;
	private final JTextArea textArea;
	/**
	 * Holds the last directory chosen, so the next file chooser opens there.
	 */
	private File archivo;
	private final ConnectionConfigurationEntity configurationEntity;
	/**
	 * Is true only for the single save retry after the user agrees to install. The finally block
	 * in save resets it.
	 */
	private boolean install = false;
	/**
	 * Is set by validPath, and is false while the selected Java path has no lib/security
	 * directory. It starts true, so the default java.home is used without validation.
	 */
	private boolean canSave = true;
	
	/**
	 * Inicializa el JFrame
	 */
	public PrincipalGui(final ConnectionConfigurationEntity configurationEntity){
		super ("Instalar certificado");
		this.setBounds(0, 0, 500, 500);   //x, y, ancho, alto
		final Container c = getContentPane();
		// The null layout means every component below is placed by absolute setBounds coordinates
		// inside the fixed 500x500 frame.
		c.setLayout(null);
		
		this.configurationEntity = configurationEntity;
		
		  // Create an output TextArea and make it scrollable
	    textArea = new JTextArea();
	    textArea.setEditable(false);
	    final JScrollPane jScrollPane = new JScrollPane(textArea);
		
		//Labels
		final JLabel lProxyHost 	 	= new JLabel("Proxy Host:");
		final JLabel lProxyPort 		= new JLabel("Proxy Port:");
		final JLabel lKeyPass 		= new JLabel("Contraseña keystore:");
		final JLabel lJRE 		= new JLabel("Ruta Java");
		messageJRE 					= new JLabel("Ruta de java incorrecta",JLabel.CENTER);
		
		//TextFields
		tProxyHost						= new JTextField();
		tProxyPort					= new JTextField();
		tKeyPass 					= new JPasswordField();
		// The Java path field starts at the running JVM's java.home.
		tJRE							= new JTextField(System.getProperty("java.home"));
				
		//Buttons
		accept 		= new JButton("Verificar");
		bJRE			= new JButton("Seleccionar");
		clean		= new JButton("Limpiar");
		
		jScrollPane.setBounds(0, 250, 500, 250);
		lProxyHost.setBounds(0, 10, 100, 20);
		lProxyPort.setBounds(0, 40, 100, 20);
		lKeyPass.setBounds(0, 70, 180, 20);
		lJRE.setBounds(0, 100, 180, 20);
		
		
		tProxyHost.setBounds(150, 10, 200, 20);
		tProxyPort.setBounds(150, 40, 200, 20);
		tKeyPass.setBounds(150, 70, 200, 20);
		tJRE.setBounds(150,100,200,20);
		
		bJRE.setBounds(370, 100, 120, 20);
		accept.setBounds(100, 130, 100, 20);
		clean.setBounds(220, 130, 100, 20);
		messageJRE.setBounds(0, 160, 500, 20);
		
		
		// From here on, anything written to System.out or System.err from any thread goes to
		// textArea. The original streams are not restored.
		final PrintStream printStream = new PrintStream(new CustomOutputStream(textArea));
        // redirige la salida estandar al area de texto
        System.setOut(printStream);
        // redirige la salida de error al area de texto
        System.setErr(printStream);    
		
		// The path field is read-only, so it changes only through the chooser or clean.
		tJRE.setEditable(false);
		messageJRE.setForeground(Color.RED);
		messageJRE.setVisible(false);
		c.add(lProxyHost);
		c.add(tKeyPass);
		c.add(tProxyHost);
		c.add(tProxyPort);
		c.add(lKeyPass);
		c.add(lProxyPort);
		c.add(lJRE);
		c.add(tJRE);
		c.add(bJRE);
		c.add(accept);
		c.add(messageJRE);
		c.add(jScrollPane);
		c.add(clean);
	
		
		// Only typed digits, backspace and delete are accepted. Text that reaches the field
		// another way is still parsed in save, where a NumberFormatException is caught and logged.
		// An oversized number such as 99999999999 hits the same catch.
		tProxyPort.addKeyListener(new KeyAdapter(){
		  public void keyTyped(KeyEvent e) {
		      final char c = e.getKeyChar();
		      if (!(Character.isDigit(c) || c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE)) {
		    	  getToolkit().beep();
		          e.consume();
		      }
		    }
		});
		
		
		accept.addActionListener(this);
		bJRE.addActionListener(this);
		clean.addActionListener(this);
		
		this.setResizable(false);
		// Closing the window ends the whole JVM.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/***
	 * Realiza la instalacion del certificado en el
	 *  java.security, registra un error si el certificado no fue instalado
	 */
	private void save(){
		
		// A failed path check blocks the connection and only logs an error.
		if(this.canSave){
			try {
				
				// Clears earlier output, so each attempt shows only its own messages.
				this.textArea.setText("");
				// An empty host or port becomes null, so the configuration carries no tunnel
				// settings.
				this.configurationEntity.setTunnelHost(StringUtils.isEmpty(this.tProxyHost.getText()) ? null : this.tProxyHost.getText());
				this.configurationEntity.setTunnelPort(StringUtils.isEmpty(this.tProxyPort.getText()) ? null : Integer.valueOf(this.tProxyPort.getText()));
	        	final String pass = getPass(this.tKeyPass.getPassword());
				// A blank password, including the "" that getPass returns for an empty field, is
				// stored as null.
				this.configurationEntity.setKeyStorePass(StringUtils.isNotBlank(pass) ? pass : null);
	        	
	        	final boolean result = SSLSocketClientWithTunnelingLogicImpl.Connect(this.configurationEntity, this.install);
				if(result){
					Log.info("Certificado Instalado");
					this.install = false;
					this.accept.setEnabled(false);
				}
	        }catch (final NoSuchAlgorithmException ex) {
	        	Log.error(ex.getMessage(), ex);
	        }catch (final CertificateException ex) {
	        	Log.error(ex.getMessage(), ex);
	        }catch (final KeyManagementException ex) {
	        	Log.error(ex.getMessage(), ex);
	        }
	        catch(final SSLException ssle){
	        	// The dialog is shown from the worker thread. On YES, save is called again and
	        	// re-reads every field with install=true. If that retry also throws SSLException,
	        	// the user is asked again. The inner call's finally resets install before this
	        	// outer call's finally does.
	        	final int reply = JOptionPane.showConfirmDialog(null, "El certificadon no existe, Desea instalarlo?", "Certificado", JOptionPane.YES_NO_OPTION);
	            if (reply == JOptionPane.YES_OPTION){
	            	this.install = true;
		            this.save();
	            }
	            
	        }
	        catch(final KeyStoreException keyStoreException){
	        	// The return inside the catch still runs the finally block, so install is reset on
	        	// every exit path.
	        	Log.error("Contraseña del keystore incorrecta");
				return;
	        }
	        catch(final IOException iOException){
	        	Log.error("No se pudo establecer conexion con el servidor");
	        	return;
	        }catch(final NumberFormatException e){
				Log.error(e.getMessage());
	        	return;
	        }catch(final LogicException e){
				Log.error(e.getMessage());
	        	return;
	        }
			catch (final HeadlessException e) {
				Log.error(e.getMessage());
	        	return;
			}finally{
				// Resetting here means the next click always starts with a check-only attempt.
				this.install = false;
			}
		}else{
			Log.error("No se puede Instalar el certificado, favor de revisar la ruta de java");
		}
	}
	
	/**
	 * Devuelve las password que tiene del JPasswordField
	 * @param psw Passoword (char) que devuelve el JPasswordField
	 * @return Password
	 */
	private String getPass(final char[] psw){
		// Builds the String one char at a time. An empty array yields "".
		String s = "";
		for(int i=0;i<psw.length;i++){
	         s+=psw[i];
	    }
		return s;
	}
	      
	/**
	 * Limpia todos los campos para la siguiente instalacion
	 */
	private void clean(){
		try{
			this.tProxyHost.setText("");
			this.tProxyPort.setText("");
			this.tJRE.setText(System.getProperty("java.home"));
			this.tKeyPass.setText("");
			// An empty path hides the error label and sets canSave back to true. The previously
			// configured JRE path in the configuration is left as it was.
			this.validPath("");
		}catch (final Exception e) {
			Log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Verificar que la ruta de java se ingreso de manera correcta
	 * @param path Ruta de java a verificar
	 */
	public void validPath(final String path){
		try{	
			if(StringUtils.isNotEmpty(path)){
				String correctPath;
				// Any path containing "jre" gets /lib/security appended, and others get
				// /jre/lib/security. For example, /opt/java/jre becomes
				// /opt/java/jre/lib/security, and /opt/jdk8 becomes /opt/jdk8/jre/lib/security.
				if(path.contains("jre")){
					correctPath = path + "/lib/security";
				}else{
					correctPath = path + "/jre/lib/security";
				}
				
				final File f = new File(correctPath);
    			
				// The configuration's JRE path is updated only when the derived directory exists.
				// A bad path leaves the old value but blocks save through canSave.
				if(f.exists()){
	    			this.canSave = true;
	    			this.messageJRE.setVisible(false);
	    			this.configurationEntity.setJREPath(correctPath);
	    		}else{
	    			this.messageJRE.setVisible(true);
	    			this.canSave = false;
	    		}
			}else{
				this.messageJRE.setVisible(false);
				this.canSave = true;
			}
		}catch (final Exception e) {
			Log.error(e.getMessage(), e);
		}
	}
	
	/***
	 * Muestra el cuadro de dialogo para seleccionar o configurar
	 *  la ruta de la instalacion de java con respecto al JRE
	 */
	public void setJreFile(){
		try {
			
			final JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			if(archivo != null){
				chooser.setCurrentDirectory(this.archivo);
			}
			// If the user cancels, archivo and the text field keep their previous values.
			final int respuesta = chooser.showOpenDialog(this);
			if (respuesta == JFileChooser.APPROVE_OPTION) {
	             this.archivo = chooser.getSelectedFile ();
	             // The canonical path resolves relative parts and links before validPath builds
	             // the security directory from it.
	             tJRE.setText(this.archivo.getCanonicalPath());
			}
		} catch (final Exception e) {
			Log.error(e.getMessage());
		}
		
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		final Object source = e.getSource();
		if(source.equals(this.accept)){
			// The button is disabled before the thread starts, so a second click cannot start a
			// concurrent save. The finally block re-enables it even if save throws.
			this.accept.setEnabled(false);
			// save runs off the event dispatch thread, so the window stays responsive while
			// Connect does network work.
			new Thread(new Runnable() {
                @Override
                public void run()
                {
                	try{
        				PrincipalGui.this.save();
        			}
        			finally{
        				PrincipalGui.this.accept.setEnabled(true);
        			}
                }
			}).start();
			    
		}else if(source.equals(this.bJRE)){
			// The chooser is modal. After it closes, the field's text is validated whether or not
			// a new directory was chosen.
			setJreFile();
			final String path = tJRE.getText();
			if(StringUtils.isNotEmpty(path)){
				validPath(path);
			}
		}else if(source.equals(this.clean)){
			clean();
		}
	}
}

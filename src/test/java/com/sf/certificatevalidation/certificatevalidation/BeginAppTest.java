/*
 * Drives the program end to end through BeginApp.main: once in console mode with answers piped
 * into System.in, and once as a window whose components are found by type and text and clicked on
 * the Swing event thread. Both tests point the program at a loopback TLS server whose certificate
 * the fresh keystore does not trust. Each passes only if that certificate ends up in the keystore.
 */
package com.sf.certificatevalidation.certificatevalidation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sf.certificatevalidation.certificatevalidation.view.BeginApp;
import com.sf.certificatevalidation.certificatevalidation.view.gui.PrincipalGui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Console and window, started through BeginApp as a user starts them. */
class BeginAppTest {

	@TempDir
	Path folder;

	@Test
	void consoleAsksForPasswordThenInstalls() throws Exception {
		final Path file = Fixtures.keystore(this.folder);
		Fixtures.configure(Fixtures.startTlsServer(), this.folder);
		final InputStream in = System.in;
		// There are three answer lines: y, the keystore password PASS, then y again. The -k value
		// differs from PASS, so the test expects the console to ask for the password again before
		// installing. System.in is swapped before main so the program reads these lines, and it is
		// restored in finally for later tests.
		System.setIn(new ByteArrayInputStream(("y\n" + Fixtures.PASS + "\ny\n").getBytes("UTF-8")));
		try {
			BeginApp.main(new String[] {"-c", "-k", "wrong"});
		} finally {
			System.setIn(in);
		}
		assertTrue(Fixtures.holdsServerCertificate(file));
	}

	/**
	 * Searches depth first, each container before its children, and returns the first component of
	 * the type whose text equals text, or null. A null text takes the first component of the type.
	 * A non-null text needs a JLabel or AbstractButton type, because every other component is cast
	 * to AbstractButton.
	 */
	private static <T extends Component> T find(final Container container, final Class<T> type, final String text) {
		for (final T component : all(container, type, new ArrayList<>())) {
			if (text == null || text.equals(component instanceof JLabel ? ((JLabel) component).getText()
					: ((AbstractButton) component).getText())) {
				return component;
			}
		}
		return null;
	}

	private static <T extends Component> List<T> all(final Container container, final Class<T> type, final List<T> found) {
		for (final Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				all((Container) component, type, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first showing dialog that holds a JOptionPane, or null while none is open, so it
	 * can serve as a waitFor condition.
	 */
	private static JDialog dialog() {
		for (final Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()
					&& find((JDialog) window, JOptionPane.class, null) != null) {
				return (JDialog) window;
			}
		}
		return null;
	}

	@Test
	void windowChecksJavaFolderThenInstallsOnYes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		// The keystore sits under jre/lib/security while the configured JREPath names a missing
		// folder, so no cacerts is found until the test hands the window the jre folder.
		final Path file = Fixtures.keystore(this.folder.resolve("jre/lib/security"));
		Fixtures.configure(Fixtures.startTlsServer(), this.folder.resolve("none"));
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		PrincipalGui gui = null;
		try {
			BeginApp.main(new String[0]);
			for (final Frame frame : Frame.getFrames()) {
				if (frame instanceof PrincipalGui && frame.isVisible()) {
					gui = (PrincipalGui) frame;
				}
			}
			final JTextArea area = find(gui.getContentPane(), JTextArea.class, null);
			final JLabel wrongPath = find(gui.getContentPane(), JLabel.class, "Ruta de java incorrecta");
			final AbstractButton check = find(gui.getContentPane(), AbstractButton.class, "Verificar");

			// A folder without java must show the wrong-path label, and a check made then is
			// expected to log that the certificate cannot be installed.
			gui.validPath(this.folder.resolve("nojava").toString());
			assertTrue(wrongPath.isVisible());
			// Clicks run on the event thread through invokeAndWait, and their results arrive
			// later, so waitFor polls the text area.
			SwingUtilities.invokeAndWait(check::doClick);
			Fixtures.waitFor(() -> area.getText().contains("No se puede Instalar el certificado"));

			gui.validPath(this.folder.resolve("jre").toString());
			assertFalse(wrongPath.isVisible());
			Fixtures.waitFor(check::isEnabled);
			find(gui.getContentPane(), JPasswordField.class, null).setText(Fixtures.PASS);
			SwingUtilities.invokeAndWait(check::doClick);
			Fixtures.waitFor(() -> dialog() != null);
			// The Yes button is looked up by the look and feel's own label, so the lookup does not
			// depend on the locale.
			final AbstractButton yes = find(dialog(), AbstractButton.class, UIManager.getString("OptionPane.yesButtonText"));
			SwingUtilities.invokeAndWait(yes::doClick);
			Fixtures.waitFor(() -> area.getText().contains("Certificado Instalado"));
			assertTrue(Fixtures.holdsServerCertificate(file));
		} finally {
			// The window redirects the standard streams into its text area, so they are restored
			// before it is disposed.
			System.setOut(out);
			System.setErr(err);
			if (gui != null) {
				gui.dispose();
			}
		}
	}
}

/*
 * Checks that CLI parses console mode and the key option, and that -h ends parsing with an
 * exception instead of arguments.
 */
package com.sf.certificatevalidation.certificatevalidation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sf.certificatevalidation.certificatevalidation.view.ArgumentsEntity;
import com.sf.certificatevalidation.certificatevalidation.view.CLI;

import org.junit.jupiter.api.Test;

class CLITest {

	@Test
	void readsConsoleAndKeyAndStopsOnHelp() throws Exception {
		final ArgumentsEntity arguments = new CLI().getArguments(new String[] {"-c", "-k", "secreto"});
		assertTrue(arguments.isConsole());
		assertEquals("secreto", arguments.getKey());
		// Any exception type passes here; the test checks only that -h yields no arguments.
		assertThrows(Exception.class, () -> new CLI().getArguments(new String[] {"-h"}));
	}
}

/*
 * Runs main with --version and expects exactly the launcher's name and version line on standard
 * output.
 */
package fr.torlefen.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void versionPrintsTheVersionLine() {
		PrintStream original = System.out;
		var output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			Main.main(new String[]{"--version"});
		} finally {
			System.setOut(original);
		}
		assertEquals("TorleFen Java 1.4.1", output.toString(StandardCharsets.UTF_8).strip());
	}
}

/*
 * Checks that MinecraftOptions.apply writes launcher preferences into the game folder's
 * options.txt. Keys already in the file keep their place and take the new value, and missing keys
 * are appended. The file's own CRLF breaks are kept. With default preferences no file is created
 * at all.
 */
package fr.torlefen.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.torlefen.launcher.LauncherPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftOptionsTest {
	@TempDir
	Path game;

	@Test
	void keysAreRewrittenOrAppendedInTheFilesOwnLineBreaks() throws IOException {
		Path options = game.resolve("options.txt");
		Files.writeString(options, "version:3955\r\nmaxFps:60\r\nfov:0.0\r\nmaxFps:30");
		MinecraftOptions.apply(game, new LauncherPreferences(4096, null, null, true, 120, null, false, false, null));
		// Both maxFps lines change while version and fov stay as they were. The appended
		// fullscreen line gets a CRLF even though the original last line had none.
		assertEquals("version:3955\r\nmaxFps:120\r\nfov:0.0\r\nmaxFps:120\r\nfullscreen:true\r\n",
				Files.readString(options));
	}

	@Test
	void nothingIsWrittenWithoutAPreference() throws IOException {
		MinecraftOptions.apply(game, LauncherPreferences.defaults());
		assertFalse(Files.exists(game.resolve("options.txt")));
	}
}

/*
 * Checks that LauncherPreferences comes back equal after a save and load in a temporary folder,
 * and that the constructor and load refuse values that break their rules.
 */
package fr.torlefen.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherPreferencesTest {
	@TempDir
	Path directory;

	@Test
	void savedFileReloadsEqualWithUnsetFieldsStillNull() throws IOException {
		// The nulls in the fourth and sixth positions must still be null after the round trip, as
		// fullscreen() and masterVolume() show below, rather than coming back filled in.
		var preferences = new LauncherPreferences(6144, 1920, 1080, null, 120, null, true, false,
				directory.resolve("game"));
		preferences.save(directory);
		var loaded = LauncherPreferences.load(directory);
		assertEquals(preferences, loaded);
		assertNull(loaded.fullscreen());
		assertNull(loaded.masterVolume());
	}

	@Test
	void invalidValuesAreRefused() throws IOException {
		assertThrows(IllegalArgumentException.class,
				() -> new LauncherPreferences(4096, 1280, null, null, null, null, false, false, null));
		assertThrows(IllegalArgumentException.class,
				() -> new LauncherPreferences(4096, null, null, null, 145, null, false, false, null));
		// An upper-case TRUE must make load throw IOException instead of being read as a boolean.
		Files.writeString(directory.resolve("launcher-preferences.properties"), "fullscreen=TRUE\n");
		assertThrows(IOException.class, () -> LauncherPreferences.load(directory));
	}
}

/*
 * Holds the launcher's settings and validates every one of them in the compact constructor, so no
 * out-of-range instance can exist. A null optional field means "not set": it skips range checks,
 * is left out of the saved file, and is null again after reloading. load reads a UTF-8 properties
 * file and returns defaults() when the file is missing. It wraps every parsing or validation
 * failure in an IOException. save writes only non-null fields to a temporary file, then moves it
 * atomically over the real one.
 */
package fr.torlefen.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Préférences de lancement et chemin du dossier de jeu. */
public record LauncherPreferences(
		int ramMiB,
		Integer width,
		Integer height,
		Boolean fullscreen,
		Integer fpsLimit,
		Integer masterVolume,
		boolean closeAfterLaunch,
		boolean autoLaunch,
		Path gameDirectory
) {
	private static final String FILE_NAME = "launcher-preferences.properties";

	/**
	 * Width and height must be given together; a lone width fails even when it is in range.
	 * fpsLimit must be a multiple of 10, so 145 passes the range check but is rejected here.
	 */
	public LauncherPreferences {
		requireRange(ramMiB, 1024, 32768, "La mémoire doit être comprise entre 1 024 et 32 768 Mio.");
		if ((width == null) != (height == null)) {
			throw new IllegalArgumentException("Renseigne ensemble la largeur et la hauteur.");
		}
		requireRange(width, 640, 8192, "La largeur doit être comprise entre 640 et 8 192 pixels.");
		requireRange(height, 480, 8192, "La hauteur doit être comprise entre 480 et 8 192 pixels.");
		requireRange(fpsLimit, 10, 260, "La limite doit être comprise entre 10 et 260 FPS.");
		if (fpsLimit != null && fpsLimit % 10 != 0) {
			throw new IllegalArgumentException("Choisis une limite de FPS par pas de 10.");
		}
		requireRange(masterVolume, 0, 100, "Le volume doit être compris entre 0 et 100 %.");
		if (gameDirectory != null) {
			if (!gameDirectory.isAbsolute()) {
				throw new IllegalArgumentException("Choisis le chemin absolu du dossier de jeu.");
			}
			// Reassigning the component parameter stores the normalized path: /a/b/../c becomes
			// /a/c.
			gameDirectory = gameDirectory.normalize();
		}
	}

	public static LauncherPreferences defaults() {
		return new LauncherPreferences(4096, null, null, null, null, null, false, false, null);
	}

	/**
	 * With no chosen directory, jeu/game is resolved against the launcher directory and made
	 * absolute, so a relative launcher directory still gives an absolute result.
	 */
	public Path resolveGameDirectory(Path launcherDirectory) {
		return gameDirectory == null
				? launcherDirectory.resolve("jeu/game").toAbsolutePath().normalize()
				: gameDirectory;
	}

	public static LauncherPreferences load(Path directory) throws IOException {
		var properties = new Properties();
		// A missing file raises NoSuchFileException when the reader opens, before any parsing.
		try (var reader = Files.newBufferedReader(directory.resolve(FILE_NAME), StandardCharsets.UTF_8)) {
			properties.load(reader);
			Integer ram = integer(properties, "ramMiB");
			String path = properties.getProperty("gameDirectory");
			return new LauncherPreferences(
					ram == null ? defaults().ramMiB() : ram,
					integer(properties, "width"),
					integer(properties, "height"),
					bool(properties, "fullscreen"),
					integer(properties, "fpsLimit"),
					integer(properties, "masterVolume"),
					Boolean.TRUE.equals(bool(properties, "closeAfterLaunch")),
					Boolean.TRUE.equals(bool(properties, "autoLaunch")),
					path == null ? null : Path.of(path)
			);
		} catch (NoSuchFileException e) {
			return defaults();
		} catch (IllegalArgumentException e) {
			throw new IOException("Le fichier des réglages du launcher contient une valeur invalide.", e);
		}
	}

	public void save(Path directory) throws IOException {
		var properties = new Properties();
		put(properties, "ramMiB", ramMiB);
		put(properties, "width", width);
		put(properties, "height", height);
		put(properties, "fullscreen", fullscreen);
		put(properties, "fpsLimit", fpsLimit);
		put(properties, "masterVolume", masterVolume);
		put(properties, "closeAfterLaunch", closeAfterLaunch);
		put(properties, "autoLaunch", autoLaunch);
		put(properties, "gameDirectory", gameDirectory);
		Files.createDirectories(directory);
		// The temporary file sits in the target directory, so the move stays on one file system,
		// as ATOMIC_MOVE requires.
		var temporary = Files.createTempFile(directory, ".launcher-preferences-", ".tmp");
		try {
			try (var writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
				properties.store(writer, "Réglages locaux de TorleFen");
			}
			Files.move(
					temporary,
					directory.resolve(FILE_NAME),
					StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING
			);
		} finally {
			// After a successful move the temporary file no longer exists and this does nothing;
			// after a failure it removes the leftover file.
			Files.deleteIfExists(temporary);
		}
	}

	private static Integer integer(Properties properties, String key) {
		String value = properties.getProperty(key);
		return value == null ? null : Integer.valueOf(value);
	}

	private static Boolean bool(Properties properties, String key) {
		// Only the exact lowercase strings are accepted; "TRUE" or "yes" throw.
		return switch (properties.getProperty(key)) {
			case null -> null;
			case "true" -> true;
			case "false" -> false;
			default -> throw new IllegalArgumentException("Valeur booléenne invalide.");
		};
	}

	private static void put(Properties properties, String key, Object value) {
		if (value != null) {
			properties.setProperty(key, value.toString());
		}
	}

	private static void requireRange(Integer value, int min, int max, String message) {
		// Null means unset and always passes; both bounds are inclusive.
		if (value != null && (value < min || value > max)) {
			throw new IllegalArgumentException(message);
		}
	}
}

/*
 * Writes the launcher's display, frame-rate and volume preferences into the game's options.txt as
 * key:value lines. apply collects only the preferences that are set, reads the current file or
 * falls back to a minimal initial text, and lets update rewrite or append each key. The result
 * replaces the file through a temporary file in the same directory, and nothing is written when
 * the content would not change.
 */
package fr.torlefen.launcher.game;

import fr.torlefen.launcher.LauncherPreferences;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MinecraftOptions {
	private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\n|\\r");
	private static final String INITIAL_OPTIONS =
			"version:3955" + System.lineSeparator();

	private MinecraftOptions() {
	}

	static void apply(Path gameDirectory, LauncherPreferences preferences) throws IOException {
		Map<String, String> updates = new LinkedHashMap<>();
		if (preferences.width() != null) {
			updates.put("overrideWidth", preferences.width().toString());
			// Width and height are written as a pair, keyed on width alone being set.
			updates.put("overrideHeight", preferences.height().toString());
		}
		if (preferences.fullscreen() != null) {
			updates.put("fullscreen", preferences.fullscreen().toString());
		}
		if (preferences.fpsLimit() != null) {
			updates.put("maxFps", preferences.fpsLimit().toString());
		}
		if (preferences.masterVolume() != null) {
			// Volume is stored as a percentage, Minecraft expects a fraction.
			updates.put("soundCategory_master",
					BigDecimal.valueOf(preferences.masterVolume(), 2).toPlainString());
		}
		if (updates.isEmpty()) {
			return;
		}

		Path optionsFile = gameDirectory.resolve("options.txt");
		String original;
		try {
			// Attributes are read without following links, so a symbolic link or directory named
			// options.txt is refused instead of being read or overwritten.
			if (!Files.readAttributes(optionsFile, BasicFileAttributes.class,
					LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
				throw new IOException("Les options Minecraft doivent être dans un fichier ordinaire.");
			}
			original = Files.readString(optionsFile);
		} catch (NoSuchFileException missing) {
			original = INITIAL_OPTIONS;
		}
		String updated = update(original, updates);
		if (original.equals(updated)) {
			return;
		}
		// The temporary file sits in the game directory so the atomic rename stays on one file
		// system; the finally block removes it only if the move did not happen.
		Path temporary = Files.createTempFile(gameDirectory, ".minecraft-options-", ".tmp");
		try {
			Files.writeString(temporary, updated);
			Files.move(temporary, optionsFile, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	private static String update(String original, Map<String, String> updates) {
		Matcher separator = LINE_BREAK.matcher(original);
		// The first line break already in the file is reused for appended lines, so a CRLF file
		// stays CRLF.
		String newline = separator.find() ? separator.group() : System.lineSeparator();
		String text = original;
		for (Map.Entry<String, String> update : updates.entrySet()) {
			String key = update.getKey();
			String replacement = key + ":" + update.getValue();
			// Matches the key only at the start of a line.
			Matcher entry = Pattern.compile("(?:\\A|(?<=[\\r\\n]))" + key + ":[^\\r\\n]*")
					.matcher(text);
			if (entry.find()) {
				// Every line starting with the key is rewritten, not just the first.
				text = entry.replaceAll(replacement);
			} else {
				// A final line without a break gets one first, so the new entry never joins the
				// last line.
				if (!text.isEmpty() && !text.endsWith("\n") && !text.endsWith("\r")) {
					text += newline;
				}
				text += replacement + newline;
			}
		}
		return text;
	}
}

/*
 * Installs the Java runtime used to launch the game and returns the path to its bin/java.exe. The
 * call order is download the archive through VerifiedFiles.fetch against a fixed size and digest,
 * check the layout of every entry, then reuse an existing install if it matches the archive byte
 * for byte. Otherwise it extracts into a random hidden work directory, verifies the copy again and
 * swaps it into place. Every extracted path goes through location, so entries outside the expected
 * top folder or escaping the target are rejected before anything is written.
 */
package fr.torlefen.launcher.game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class GameRuntime {
	static final String VERSION = "21.0.13.1+2";
	static final String ARCHIVE = "OpenJDK21U-jre_x64_windows_hotspot_21.0.13.1_2.zip";

	private static final String URL =
			"https://github.com/adoptium/temurin21-binaries/releases/download/jdk-21.0.13.1%2B2/"
					+ ARCHIVE;
	private static final String HASH =
			"e15ee1e54a5a3b38027a09cedfa87bc3348d7dd3ce50866dd3d9671d7fffc6c1";
	private static final String PREFIX = "jdk-21.0.13.1+2-jre/";
	private static final long ARCHIVE_SIZE = 49_108_427L;
	/**
	 * Cap on the sum of the declared uncompressed entry sizes, 220 × 1,048,576 = 230,686,720
	 * bytes, checked in inspectLayout before extraction.
	 */
	private static final long RUNTIME_LIMIT = 220L * 1_048_576L;

	private GameRuntime() {
	}

	static Path prepare(Path launcherHome, VerifiedFiles verifier) throws IOException, InterruptedException {
		Path archive = verifier.fetch(URL,
				launcherHome.resolve("cache").resolve(ARCHIVE), ARCHIVE_SIZE, HASH);
		Path runtimes = launcherHome.resolve("runtime");
		Files.createDirectories(runtimes);
		Path target = runtimes.resolve("temurin-" + VERSION);
		// A fresh random name per call, so two runs extracting at once never share a work
		// directory.
		Path work = runtimes.resolve(".temurin-" + UUID.randomUUID());
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			// Directory entries are dropped because extraction creates parent folders itself, and
			// matches counts only non-directory files.
			List<? extends ZipEntry> entries = zip.stream()
					.filter(entry -> !entry.isDirectory())
					.toList();
			// Runs before any comparison or write, so a bad name, duplicate or oversize archive
			// fails without touching the file system.
			inspectLayout(entries, target);
			if (matches(target, entries, zip)) {
				return target.resolve("bin").resolve("java.exe");
			}
			Files.createDirectory(work);
			try {
				for (ZipEntry entry : entries) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					Path destination = location(work, entry);
					Files.createDirectories(destination.getParent());
					try (InputStream input = zip.getInputStream(entry)) {
						// Copy without REPLACE_EXISTING fails on an existing file; inspectLayout
						// has already ruled out two entries mapping to the same path.
						Files.copy(input, destination);
					}
				}
				if (!matches(work, entries, zip)) {
					throw new IOException("Le moteur Java extrait ne correspond pas à l’archive vérifiée.");
				}
				// Files.move with REPLACE_EXISTING cannot replace a non-empty directory, so any
				// existing install is first renamed out of the way.
				if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
					Files.move(target, runtimes.resolve(".temurin-old-" + UUID.randomUUID()));
				}
				VerifiedFiles.move(work, target);
			} finally {
				// After a successful swap the work directory no longer exists and this is skipped;
				// it only clears a partial extraction.
				if (Files.isDirectory(work, LinkOption.NOFOLLOW_LINKS)) {
					try (var paths = Files.walk(work)) {
						// Reverse order lists children before their parents, so each directory is
						// empty by the time it is deleted.
						for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
							if (!path.normalize().startsWith(work)) {
								throw new IOException("Le nettoyage dépasse le répertoire Java temporaire.");
							}
							Files.deleteIfExists(path);
						}
					}
				}
			}
		}
		return target.resolve("bin").resolve("java.exe");
	}

	/**
	 * Strips the fixed top folder, so an entry named PREFIX + "bin/java.exe" maps to
	 * root/bin/java.exe; VerifiedFiles.under then rejects paths that would escape root.
	 */
	private static Path location(Path root, ZipEntry entry) throws IOException {
		if (!entry.getName().startsWith(PREFIX)) {
			throw new IOException("L’archive Java ne contient pas la distribution attendue.");
		}
		return VerifiedFiles.under(root, entry.getName().substring(PREFIX.length()));
	}

	private static void inspectLayout(List<? extends ZipEntry> entries, Path target) throws IOException {
		long total = 0;
		Set<String> paths = new HashSet<>();
		for (ZipEntry entry : entries) {
			// Paths are lowercased before insertion, so names differing only in case count as
			// duplicates.
			if (!paths.add(location(target, entry).toString().toLowerCase(Locale.ROOT))) {
				throw new IOException("L’archive Java contient un chemin dupliqué.");
			}
			// An unknown size reported as -1 is rejected, since the total could not be bounded.
			if (entry.getSize() < 0 || (total += entry.getSize()) > RUNTIME_LIMIT) {
				throw new IOException("L’archive Java dépasse la taille maximale.");
			}
		}
		if (!paths.contains(target.resolve("bin/java.exe").toString().toLowerCase(Locale.ROOT))) {
			throw new IOException("L’archive ne contient pas Java.");
		}
	}

	// Compares an extracted directory byte for byte with the archive entries.
	private static boolean matches(Path root, List<? extends ZipEntry> entries, ZipFile zip) throws IOException {
		if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
			return false;
		}
		try (var paths = Files.walk(root)) {
			// A file count different from the entry count means extra or missing files, which the
			// per-entry loop alone would not notice.
			if (paths.filter(path -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)).count() != entries.size()) {
				return false;
			}
		}
		for (ZipEntry entry : entries) {
			Path file = location(root, entry);
			if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) != entry.getSize()) {
				return false;
			}
			try (InputStream expected = zip.getInputStream(entry);
					InputStream actual = Files.newInputStream(file)) {
				byte[] left = new byte[32_768];
				byte[] right = new byte[left.length];
				int read;
				// readNBytes fills the buffer unless the stream ends, so a short read from the
				// installed file means it is shorter; equal sizes were checked above, so no
				// trailing bytes can remain.
				while ((read = expected.readNBytes(left, 0, left.length)) > 0) {
					if (actual.readNBytes(right, 0, read) != read || !Arrays.equals(left, 0, read, right, 0, read)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}

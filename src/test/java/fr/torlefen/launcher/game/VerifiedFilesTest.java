/*
 * Checks three guards in VerifiedFiles. Writes are refused unless size and digest match, and a
 * refused write leaves nothing behind. Relative paths from a listing must resolve inside a given
 * folder. Mod downloads are only accepted from plain addresses on the allowed hosts.
 */
package fr.torlefen.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifiedFilesTest {
	@TempDir
	Path root;

	@Test
	void storeRefusesAWrongSizeOrDigestAndLeavesNoFile() throws IOException {
		byte[] content = "contenu".getBytes(StandardCharsets.UTF_8);
		// The digest comes from VerifiedFiles.hash itself, so the last store below has a value
		// that must match.
		String digest = VerifiedFiles.hash(new ByteArrayInputStream(content), "0".repeat(128));
		Path target = root.resolve("cache/file.jar");
		assertThrows(IOException.class, () -> VerifiedFiles.store(new ByteArrayInputStream(content), target,
				content.length + 1, digest));
		assertThrows(IOException.class, () -> VerifiedFiles.store(new ByteArrayInputStream(content), target,
				content.length, "1".repeat(128)));
		// Files.list needs the cache folder to exist, so a refused store still creates the parent
		// folder. It must leave neither the target nor any partial file in it.
		try (var left = Files.list(target.getParent())) {
			assertEquals(0, left.count());
		}
		VerifiedFiles.store(new ByteArrayInputStream(content), target, content.length, digest);
		assertTrue(VerifiedFiles.matches(target, content.length, digest));
	}

	@Test
	void underKeepsPathsInsideTheFolder() throws IOException {
		// The cases are, in order: an absolute path, a path that climbs out through "..", an empty
		// segment, a drive letter and a trailing slash.
		for (String path : new String[]{"/etc/passwd", "a/../../b", "a//b", "c:/x", "a/"}) {
			assertThrows(IOException.class, () -> VerifiedFiles.under(root, path), path);
		}
		// Backslashes are taken as separators, so a Windows-style path resolves like its
		// forward-slash form.
		assertEquals(root.resolve("bin/java.exe"), VerifiedFiles.under(root, "bin\\java.exe"));
	}

	@Test
	void onlyPlainAddressesOnTheModHostsAreTrusted() {
		assertTrue(VerifiedFiles.trustedModSource(URI.create("https://cdn.modrinth.com/data/x.jar")));
		assertFalse(VerifiedFiles.trustedModSource(URI.create("https://mods.example.org/data/x.jar")));
		// The host alone is not enough. An explicit port, or user info before the host, makes the
		// same host untrusted.
		assertFalse(VerifiedFiles.trustedModSource(URI.create("https://cdn.modrinth.com:8443/data/x.jar")));
		assertFalse(VerifiedFiles.trustedModSource(URI.create("https://user@cdn.modrinth.com/data/x.jar")));
	}
}

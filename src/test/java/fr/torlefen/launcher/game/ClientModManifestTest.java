/*
 * Feeds ClientModManifest.parse a manifest whose neoforge entry is fixed and whose single mod
 * varies, checking what it reads back and what it refuses.
 */
package fr.torlefen.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ClientModManifestTest {
	/**
	 * Sixty-four copies of "ab" make 128 hex digits, the exact length the digest pattern accepts.
	 */
	private static final String DIGEST = "ab".repeat(64);

	private static ClientModManifest parse(String mod) throws IOException {
		return ClientModManifest.parse(("{\"neoforge\":{\"url\":\"https://maven.neoforged.net/releases/net/"
				+ "neoforged/neoforge/21.1.268/neoforge-21.1.268-installer.jar\",\"size\":9,\"sha512\":\""
				+ DIGEST + "\"},\"mods\":[" + mod + "]}").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void validManifestIsRead() throws IOException {
		var manifest = parse("{\"url\":\"https://cdn.modrinth.com/data/AANobbMI/versions/1/sodium-0.6.jar\","
				+ "\"size\":12,\"sha512\":\"" + DIGEST + "\"}");
		assertEquals("neoforge-21.1.268-installer.jar", manifest.neoforge().fileName());
		var mod = manifest.mods().get(0);
		assertEquals("sodium-0.6.jar", mod.fileName());
		assertEquals(12, mod.size());
		assertEquals(DIGEST, mod.sha512());
	}

	@Test
	void missingFieldsAndShortDigestsAreRefused() {
		// Without a size, getAsJsonPrimitive gives null; the resulting NullPointerException is
		// caught in parse and becomes an IOException.
		assertThrows(IOException.class, () -> parse("{\"url\":\"https://cdn.modrinth.com/a.jar\",\"sha512\":\""
				+ DIGEST + "\"}"));
		// A six-digit digest fails the 128-digit pattern.
		assertThrows(IOException.class, () -> parse("{\"url\":\"https://cdn.modrinth.com/a.jar\",\"size\":1,"
				+ "\"sha512\":\"abcdef\"}"));
		// A size of 0 is under the minimum of 1.
		assertThrows(IOException.class, () -> parse("{\"url\":\"https://cdn.modrinth.com/a.jar\",\"size\":0,"
				+ "\"sha512\":\"" + DIGEST + "\"}"));
	}
}

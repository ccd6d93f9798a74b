/*
 * Checks GameEngine against small hand-written version files: command must merge the NeoForge
 * child and its 1.21.1 parent into the expected argument list, and installMods must keep the
 * listed jars and delete any other.
 */
package fr.torlefen.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.torlefen.launcher.LauncherPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameEngineTest {
	private static final String UUID = "0123456789abcdef0123456789abcdef";

	@TempDir
	Path home;

	/**
	 * Builds one library entry; a non-empty rules fragment must end with a comma since it is
	 * pasted before downloads, and command never checks the sha1 or size.
	 */
	private static String library(String name, String path, String rules) {
		return "{\"name\":\"" + name + "\"," + rules + "\"downloads\":{\"artifact\":{\"path\":\"" + path
				+ "\",\"url\":\"https://libraries.minecraft.net/" + path + "\",\"sha1\":\"00\",\"size\":1}}}";
	}

	private void writeVersions() throws IOException {
		Path parent = home.resolve("versions/1.21.1/1.21.1.json");
		Files.createDirectories(parent.getParent());
		// The parent holds the version-file features command must handle: an os rule, a library
		// the child overrides, argument entries gated by features, and placeholders.
		Files.writeString(parent, "{\"id\":\"1.21.1\",\"type\":\"release\",\"assetIndex\":{\"id\":\"17\"},"
				+ "\"mainClass\":\"net.minecraft.client.main.Main\",\"libraries\":["
				+ library("com.example:core:1.0", "com/example/core/1.0/core-1.0.jar", "") + ","
				+ library("org.lwjgl:lwjgl:3.3.3:natives-macos", "org/lwjgl/lwjgl-3.3.3-natives-macos.jar",
						"\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],") + ","
				+ library("org.ow2.asm:asm:9.6", "org/ow2/asm/asm/9.6/asm-9.6.jar", "") + "],"
				+ "\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",\"--assetIndex\","
				+ "\"${assets_index_name}\",\"--accessToken\",\"${auth_access_token}\","
				+ "{\"rules\":[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}],"
				+ "\"value\":[\"--width\",\"${resolution_width}\",\"--height\",\"${resolution_height}\"]},"
				+ "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"},"
				+ "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}],"
				+ "\"value\":[\"--quickPlayMultiplayer\",\"${quickPlayMultiplayer}\"]}],"
				+ "\"jvm\":[\"-Dlauncher=${launcher_name}-${launcher_version}\",\"-cp\",\"${classpath}\"]}}");
		Path child = home.resolve("versions/neoforge-21.1.268/neoforge-21.1.268.json");
		Files.createDirectories(child.getParent());
		Files.writeString(child, "{\"id\":\"neoforge-21.1.268\",\"inheritsFrom\":\"1.21.1\","
				+ "\"mainClass\":\"cpw.mods.bootstraplauncher.BootstrapLauncher\",\"libraries\":["
				+ library("org.ow2.asm:asm:9.7", "org/ow2/asm/asm/9.7/asm-9.7.jar", "") + ","
				+ library("net.neoforged:loader:4.0", "net/neoforged/loader/4.0/loader-4.0.jar", "") + "],"
				+ "\"arguments\":{\"game\":[\"--launchTarget\",\"forgeclient\"],"
				+ "\"jvm\":[\"-DlibraryDirectory=${library_directory}\"]}}");
	}

	@Test
	void commandFollowsTheVersionFiles() throws IOException {
		writeVersions();
		var engine = new GameEngine(home);
		var session = new GameSession("Steve_42", UUID, "game-token");
		Path java = home.resolve("runtime/bin/java.exe");
		Path libraries = home.resolve("libraries");
		// The child's libraries come first, then only the parent's core, then the client jar: the
		// macOS native fails the Windows rule and asm 9.6 shares its group:artifact key with the
		// child's asm 9.7.
		String classpath = String.join(File.pathSeparator,
				libraries.resolve("org/ow2/asm/asm/9.7/asm-9.7.jar").toString(),
				libraries.resolve("net/neoforged/loader/4.0/loader-4.0.jar").toString(),
				libraries.resolve("com/example/core/1.0/core-1.0.jar").toString(),
				home.resolve("versions/1.21.1/1.21.1.jar").toString());

		// The order is java, -Xmx, the parent's then the child's JVM arguments, the main class,
		// the parent's then the child's game arguments; --demo is missing since is_demo_user is
		// never set, --width since the width is null, and both placeholders inside -Dlauncher are
		// filled.
		assertEquals(List.of(java.toString(), "-Xmx6144M", "-Dlauncher=TorleFen-1.4.1", "-cp", classpath,
				"-DlibraryDirectory=" + libraries, "cpw.mods.bootstraplauncher.BootstrapLauncher",
				"--username", "Steve_42", "--assetIndex", "17", "--accessToken", "game-token",
				"--quickPlayMultiplayer", "play.server.example", "--launchTarget", "forgeclient"),
				engine.command(java, session,
						new LauncherPreferences(6144, null, null, null, null, null, false, false, null)));

		// With a width the custom-resolution rule passes, so its four arguments appear together;
		// an index above 0 only says they are not at the front.
		List<String> sized = engine.command(java, session,
				new LauncherPreferences(4096, 1920, 1080, null, null, null, false, false, null));
		assertTrue(Collections.indexOfSubList(sized, List.of("--width", "1920", "--height", "1080")) > 0);
	}

	@Test
	void modStepKeepsListedModsAndRemovesStaleJars() throws Exception {
		Path mods = home.resolve("game/mods");
		Files.createDirectories(mods);
		byte[] content = "mod".getBytes(StandardCharsets.UTF_8);
		Files.write(mods.resolve("sodium-0.6.jar"), content);
		Files.write(mods.resolve("sodium-0.5.jar"), content);
		Files.writeString(mods.resolve("notes.txt"), "kept");
		// The digest of these very bytes, so the jar already at sodium-0.6.jar matches the pinned
		// size and digest and installMods keeps it without calling fetchMod.
		String digest = VerifiedFiles.hash(new ByteArrayInputStream(content), "0".repeat(128));
		var mod = new ClientModManifest.Mod(URI.create("https://cdn.modrinth.com/data/x/sodium-0.6.jar"),
				content.length, digest);

		// GameEngine(home) puts the game folder at home/game, so mods resolves to the folder
		// filled above; installMods never reads the neoforge entry.
		new GameEngine(home).installMods(new ClientModManifest(mod, List.of(mod)));

		assertTrue(Files.exists(mods.resolve("sodium-0.6.jar")));
		// notes.txt survives because only *.jar files are considered for deletion.
		assertTrue(Files.exists(mods.resolve("notes.txt")));
		// The old version is deleted since its path is not among the listed targets.
		assertFalse(Files.exists(mods.resolve("sodium-0.5.jar")));
	}
}

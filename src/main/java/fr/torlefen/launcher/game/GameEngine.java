/*
 * Installs and starts the game profile. prepare lays the Java runtime through GameRuntime, then
 * Minecraft 1.21.1 from its pinned version JSON (client jar, the libraries allowed on 64-bit
 * Windows, the asset index and its objects), reads the server's mod manifest, runs the NeoForge
 * installer once and puts the listed mods in place, deleting any other jar in mods/. Every
 * download goes through VerifiedFiles, so a file already in place is not fetched again. launch
 * writes the game options, builds the command from the NeoForge version JSON and the one it
 * inherits from, as the official launcher reads them, and starts the game in its folder.
 */
package fr.torlefen.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.torlefen.launcher.LauncherPreferences;
import fr.torlefen.launcher.Main;
import fr.torlefen.launcher.network.MinecraftServerStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Moteur de jeu : installation du profil NeoForge et lancement de Minecraft. */
public final class GameEngine {
	private static final String MINECRAFT = "1.21.1";
	private static final String NEOFORGE = "neoforge-21.1.268";
	private static final String VERSION_SHA1 = "22a1966494dfa4eeb5ee778c8e6ed5b774839582";
	private static final String VERSION_URL =
			"https://piston-meta.mojang.com/v1/packages/" + VERSION_SHA1 + "/" + MINECRAFT + ".json";
	private static final String ASSETS = "https://resources.download.minecraft.net/";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_]+)}");

	private final Path home;
	private final Path gameDirectory;
	private final VerifiedFiles files = new VerifiedFiles();
	/**
	 * The runtime's java.exe, set by prepare and used by launch.
	 */
	private Path java;

	public GameEngine(Path home) {
		this(home, home.resolve("game"));
	}

	public GameEngine(Path home, Path gameDirectory) {
		this.home = home;
		this.gameDirectory = gameDirectory;
	}

	public void prepare(Consumer<String> progress) throws IOException, InterruptedException {
		progress.accept("Installation du moteur Java…");
		java = GameRuntime.prepare(home, files);

		progress.accept("Téléchargement de Minecraft Java " + MINECRAFT + "…");
		Path versionFile = version(MINECRAFT);
		files.fetch(VERSION_URL, versionFile, -1, VERSION_SHA1);
		JsonObject version = read(versionFile);
		fetch(version.getAsJsonObject("downloads").getAsJsonObject("client"),
				versionFile.resolveSibling(MINECRAFT + ".jar"));
		progress.accept("Téléchargement des bibliothèques…");
		// Libraries do not depend on the resolution, so no feature is on here.
		for (JsonObject library : libraries(version, Map.of())) {
			JsonObject artifact = artifact(library);
			fetch(artifact, VerifiedFiles.under(home.resolve("libraries"), artifact.get("path").getAsString()));
		}
		progress.accept("Téléchargement des ressources du jeu…");
		JsonObject assetIndex = version.getAsJsonObject("assetIndex");
		Path indexFile = VerifiedFiles.under(home.resolve("assets").resolve("indexes"),
				assetIndex.get("id").getAsString() + ".json");
		fetch(assetIndex, indexFile);
		for (Map.Entry<String, JsonElement> object : read(indexFile).getAsJsonObject("objects").entrySet()) {
			JsonObject asset = object.getValue().getAsJsonObject();
			String hash = asset.get("hash").getAsString();
			String prefix = hash.substring(0, 2);
			files.fetch(ASSETS + prefix + "/" + hash,
					VerifiedFiles.under(home.resolve("assets").resolve("objects"), prefix + "/" + hash),
					asset.get("size").getAsLong(), hash);
		}

		progress.accept("Lecture de la liste des mods du serveur…");
		ClientModManifest manifest = ClientModManifest.parse(files.modManifest());

		Path neoforgeFile = version(NEOFORGE);
		if (!Files.isRegularFile(neoforgeFile)) {
			progress.accept("Installation de NeoForge…");
			ClientModManifest.Mod installer = manifest.neoforge();
			Path jar = files.fetch(installer.url().toString(),
					VerifiedFiles.under(home.resolve("cache"), installer.fileName()),
					installer.size(), installer.sha512());
			// The installer refuses a folder without a launcher profile file.
			Path profiles = home.resolve("launcher_profiles.json");
			if (!Files.exists(profiles)) {
				Files.writeString(profiles, "{\"profiles\":{}}");
			}
			Process process = new ProcessBuilder(java.toString(), "-jar", jar.toString(),
					"--install-client", home.toString())
					.directory(home.toFile())
					.redirectErrorStream(true)
					.redirectOutput(home.resolve("neoforge-installer.log").toFile())
					.start();
			if (process.waitFor() != 0 || !Files.isRegularFile(neoforgeFile)) {
				throw new IOException("L’installation de NeoForge a échoué.");
			}
		}

		progress.accept("Vérification des mods…");
		installMods(manifest);
	}

	/**
	 * Puts every listed mod in mods/ and deletes any other jar there, so an updated mod never sits
	 * beside its old version.
	 */
	void installMods(ClientModManifest manifest) throws IOException, InterruptedException {
		Path mods = gameDirectory.resolve("mods");
		Set<Path> listed = new HashSet<>();
		for (ClientModManifest.Mod mod : manifest.mods()) {
			Path target = VerifiedFiles.under(mods, mod.fileName());
			if (!VerifiedFiles.matches(target, mod.size(), mod.sha512())) {
				files.fetchMod(mod, target);
			}
			listed.add(target);
		}
		Files.createDirectories(mods);
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
			for (Path jar : jars) {
				if (!listed.contains(jar) && Files.isRegularFile(jar)) {
					Files.delete(jar);
				}
			}
		}
	}

	public Process launch(GameSession session, LauncherPreferences preferences, Consumer<String> progress)
			throws IOException {
		Files.createDirectories(gameDirectory);
		MinecraftOptions.apply(gameDirectory, preferences);
		List<String> command = command(java, session, preferences);
		progress.accept("Lancement de Minecraft…");
		return new ProcessBuilder(command)
				.directory(gameDirectory.toFile())
				.redirectErrorStream(true)
				.redirectOutput(gameDirectory.resolve("launcher-game.log").toFile())
				.start();
	}

	/**
	 * The runtime's java, -Xmx, the parent's then the child's JVM arguments, the child's main
	 * class, then the parent's and the child's game arguments, with every placeholder filled.
	 */
	List<String> command(Path javaPath, GameSession session, LauncherPreferences preferences)
			throws IOException {
		JsonObject child = read(version(NEOFORGE));
		JsonObject parent = read(version(child.get("inheritsFrom").getAsString()));
		Map<String, Boolean> features = Map.of(
				"has_custom_resolution", preferences.width() != null,
				"is_quick_play_multiplayer", true);

		// The child's libraries first; a parent library is left out when the child already gives
		// its group:artifact(:classifier).
		List<String> classpath = new ArrayList<>();
		Set<String> given = new HashSet<>();
		for (JsonObject version : List.of(child, parent)) {
			for (JsonObject library : libraries(version, features)) {
				String[] name = library.get("name").getAsString().split(":");
				String key = name[0] + ":" + name[1] + (name.length > 3 ? ":" + name[3] : "");
				boolean fresh = given.add(key);
				if (version == child || fresh) {
					classpath.add(VerifiedFiles.under(home.resolve("libraries"), artifact(library)
							.get("path").getAsString()).toString());
				}
			}
		}
		classpath.add(version(MINECRAFT).resolveSibling(MINECRAFT + ".jar").toString());

		Map<String, String> values = new HashMap<>();
		values.put("auth_player_name", session.username());
		values.put("auth_uuid", session.uuid());
		values.put("auth_access_token", session.accessToken());
		values.put("auth_xuid", session.xuid());
		values.put("clientid", session.clientId());
		values.put("user_type", "msa");
		values.put("version_name", NEOFORGE);
		values.put("version_type", (child.has("type") ? child : parent).get("type").getAsString());
		values.put("game_directory", gameDirectory.toString());
		values.put("assets_root", home.resolve("assets").toString());
		values.put("assets_index_name", parent.getAsJsonObject("assetIndex").get("id").getAsString());
		values.put("natives_directory", version(NEOFORGE).resolveSibling("natives").toString());
		values.put("library_directory", home.resolve("libraries").toString());
		values.put("classpath", String.join(File.pathSeparator, classpath));
		values.put("classpath_separator", File.pathSeparator);
		values.put("launcher_name", "TorleFen");
		values.put("launcher_version", Main.VERSION);
		values.put("quickPlayMultiplayer", MinecraftServerStatus.HOST);
		if (preferences.width() != null) {
			values.put("resolution_width", preferences.width().toString());
			values.put("resolution_height", preferences.height().toString());
		}

		List<String> command = new ArrayList<>();
		command.add(javaPath.toString());
		command.add("-Xmx" + preferences.ramMiB() + "M");
		arguments(parent, "jvm", features, command);
		arguments(child, "jvm", features, command);
		command.add(child.get("mainClass").getAsString());
		arguments(parent, "game", features, command);
		arguments(child, "game", features, command);
		command.replaceAll(argument -> PLACEHOLDER.matcher(argument).replaceAll(placeholder ->
				Matcher.quoteReplacement(values.getOrDefault(placeholder.group(1), placeholder.group()))));
		return command;
	}

	private Path version(String id) {
		return home.resolve("versions").resolve(id).resolve(id + ".json");
	}

	private void fetch(JsonObject download, Path target) throws IOException, InterruptedException {
		files.fetch(download.get("url").getAsString(), target, download.get("size").getAsLong(),
				download.get("sha1").getAsString());
	}

	private static JsonObject read(Path file) throws IOException {
		try {
			return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		} catch (RuntimeException invalid) {
			throw new IOException("Le fichier de version " + file.getFileName() + " est illisible.");
		}
	}

	/**
	 * The allowed libraries that carry a downloadable artifact; native-only entries have none.
	 */
	private static List<JsonObject> libraries(JsonObject version, Map<String, Boolean> features) {
		List<JsonObject> libraries = new ArrayList<>();
		JsonArray all = version.getAsJsonArray("libraries");
		for (JsonElement element : all == null ? new JsonArray() : all) {
			JsonObject library = element.getAsJsonObject();
			if (allowed(library.get("rules"), features) && artifact(library) != null) {
				libraries.add(library);
			}
		}
		return libraries;
	}

	private static JsonObject artifact(JsonObject library) {
		JsonObject downloads = library.getAsJsonObject("downloads");
		return downloads == null ? null : downloads.getAsJsonObject("artifact");
	}

	/**
	 * An entry is a string, or {rules, value} whose value is a string or a list of them.
	 */
	private static void arguments(JsonObject version, String kind, Map<String, Boolean> features,
			List<String> command) {
		JsonObject arguments = version.getAsJsonObject("arguments");
		if (arguments == null || !arguments.has(kind)) {
			return;
		}
		for (JsonElement entry : arguments.getAsJsonArray(kind)) {
			if (entry.isJsonPrimitive()) {
				command.add(entry.getAsString());
			} else if (allowed(entry.getAsJsonObject().get("rules"), features)) {
				JsonElement value = entry.getAsJsonObject().get("value");
				for (JsonElement part : value.isJsonArray() ? value.getAsJsonArray() : List.of(value)) {
					command.add(part.getAsString());
				}
			}
		}
	}

	/**
	 * No rules means allowed; otherwise the last rule that matches decides, and none matching
	 * means refused.
	 */
	private static boolean allowed(JsonElement rules, Map<String, Boolean> features) {
		if (rules == null) {
			return true;
		}
		boolean allowed = false;
		for (JsonElement element : rules.getAsJsonArray()) {
			JsonObject rule = element.getAsJsonObject();
			if (matchesWindows(rule.getAsJsonObject("os")) && matchesFeatures(rule.getAsJsonObject("features"), features)) {
				allowed = "allow".equals(rule.get("action").getAsString());
			}
		}
		return allowed;
	}

	// The game always runs on 64-bit Windows, whatever system the launcher was built on.
	private static boolean matchesWindows(JsonObject os) {
		return os == null
				|| (!os.has("name") || "windows".equals(os.get("name").getAsString()))
				&& (!os.has("arch") || !"x86".equals(os.get("arch").getAsString()))
				&& (!os.has("version") || Pattern.compile(os.get("version").getAsString())
						.matcher(System.getProperty("os.version")).find());
	}

	private static boolean matchesFeatures(JsonObject required, Map<String, Boolean> features) {
		if (required == null) {
			return true;
		}
		for (Map.Entry<String, JsonElement> feature : required.entrySet()) {
			if (feature.getValue().getAsBoolean() != features.getOrDefault(feature.getKey(), false)) {
				return false;
			}
		}
		return true;
	}
}

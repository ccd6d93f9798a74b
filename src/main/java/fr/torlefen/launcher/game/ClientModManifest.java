/*
 * The server's own pin of what the client needs: the NeoForge installer and every mod, each with
 * its address, size and SHA-512 digest. parse reads the JSON that VerifiedFiles.modManifest
 * fetches, {"neoforge": MOD, "mods": [MOD, ...]} with MOD = {"url", "size", "sha512"}, and refuses
 * a missing or mistyped field, a size under 1 or a digest that is not 128 hex digits.
 */
package fr.torlefen.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

record ClientModManifest(Mod neoforge, List<Mod> mods) {
	static final URI URL = URI.create("https://www.mods-host.example/torlefen/client-mods.json");

	record Mod(URI url, long size, String sha512) {
		/**
		 * The last segment of the address's path, so .../sodium-0.6.jar gives sodium-0.6.jar.
		 */
		String fileName() {
			String path = url.getPath();
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	static ClientModManifest parse(byte[] json) throws IOException {
		try {
			JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
			List<Mod> mods = new ArrayList<>();
			for (JsonElement mod : root.get("mods").getAsJsonArray()) {
				mods.add(mod(mod));
			}
			return new ClientModManifest(mod(root.get("neoforge")), List.copyOf(mods));
		} catch (RuntimeException invalid) {
			// Gson's parse and type errors, a missing field (NullPointerException) and a bad URI
			// (IllegalArgumentException) all come here.
			throw new IOException("Le catalogue des mods est invalide.");
		}
	}

	private static Mod mod(JsonElement element) throws IOException {
		JsonObject mod = element.getAsJsonObject();
		JsonPrimitive url = mod.getAsJsonPrimitive("url");
		JsonPrimitive size = mod.getAsJsonPrimitive("size");
		JsonPrimitive sha512 = mod.getAsJsonPrimitive("sha512");
		if (!url.isString() || !size.isNumber() || !sha512.isString() || size.getAsLong() < 1
				|| !sha512.getAsString().matches("[0-9a-fA-F]{128}")) {
			throw new IOException("Le catalogue des mods est invalide.");
		}
		return new Mod(URI.create(url.getAsString()), size.getAsLong(), sha512.getAsString());
	}
}

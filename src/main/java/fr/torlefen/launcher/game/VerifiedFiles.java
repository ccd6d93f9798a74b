/*
 * Downloads files from fixed host lists and accepts them only when their size and hex digest match
 * the expected values. fetch serves game and runtime files through a redirect-following client
 * with retries, writing through store into a temporary file that is moved over the target only
 * after verification. Mod files and the mod manifest go through fetchModBody on a separate client
 * that never follows redirects and caps the body size with bounded. under and move are the shared
 * helpers for turning archive names into contained paths and replacing files.
 */
package fr.torlefen.launcher.game;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class VerifiedFiles {
	/**
	 * Exact host names accepted by fetch; subdomains and other hosts are refused.
	 */
	private static final Set<String> SOURCES = Set.of(
			"github.com",
			"piston-meta.mojang.com",
			"piston-data.mojang.com",
			"resources.download.minecraft.net",
			"libraries.minecraft.net",
			"cdn.modrinth.com",
			"maven.neoforged.net",
			"repo.maven.apache.org");
	/**
	 * Hard cap of 256 MiB on any stored download, applied even when no expected size is given.
	 */
	private static final long FILE_LIMIT = 256L * 1_048_576L;
	private static final Set<String> MOD_SOURCES = Set.of(
			"www.mods-host.example",
			"cdn.modrinth.com");

	/**
	 * Mod downloads never follow redirects, so the host that trustedModSource approved is the only
	 * one contacted.
	 */
	private final HttpClient modClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8))
			.followRedirects(HttpClient.Redirect.NEVER)
			.build();
	private final HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	Path fetch(String address, Path target, long expectedSize, String expectedHash)
			throws IOException, InterruptedException {
		URI uri = URI.create(address);
		if (!"https".equals(uri.getScheme()) || !SOURCES.contains(uri.getHost())) {
			throw new IOException("Une source de téléchargement est hors de la liste de confiance.");
		}
		// An already cached target with the right size and digest is returned without any network
		// request.
		if (matches(target, expectedSize, expectedHash)) {
			return target;
		}
		IOException lastError = null;
		// Up to three attempts; only IOException is retried, while an InterruptedException from
		// send or the pauses leaves at once.
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				HttpRequest request = HttpRequest.newBuilder(uri)
						.timeout(Duration.ofSeconds(90))
						.header("User-Agent", "TorleFen-Java/1.0")
						.GET()
						.build();
				HttpResponse<InputStream> response = client.send(request,
						HttpResponse.BodyHandlers.ofInputStream());
				try (InputStream input = response.body()) {
					if (response.statusCode() != 200) {
						throw new IOException("Le dépôt a renvoyé HTTP " + response.statusCode() + '.');
					}
					// Redirects are followed, so the final URI after them is checked, not just the
					// requested one.
					if (!"https".equals(response.uri().getScheme())) {
						throw new IOException("Le téléchargement a quitté HTTPS.");
					}
					store(input, target, expectedSize, expectedHash);
					return target;
				}
			} catch (IOException error) {
				lastError = error;
				if (attempt < 2) {
					// Pauses of 250 ms and then 500 ms between attempts, with no pause after the
					// last one.
					Thread.sleep(250L * (attempt + 1));
				}
			}
		}
		throw new IOException("Impossible de vérifier le téléchargement " + target.getFileName() + '.',
				lastError);
	}

	/**
	 * The host must equal the raw authority, so any user-info part or explicit port makes the URI
	 * fail; the host comparison ignores case, and fragments, empty paths and ASCII forms over 2048
	 * characters are also refused.
	 */
	static boolean trustedModSource(URI uri) {
		String host = uri.getHost();
		return "https".equalsIgnoreCase(uri.getScheme())
				&& host != null
				&& host.equalsIgnoreCase(uri.getRawAuthority())
				&& MOD_SOURCES.contains(host.toLowerCase(Locale.ROOT))
				&& uri.getRawFragment() == null
				&& !uri.getRawPath().isEmpty()
				&& uri.toASCIIString().length() <= 2048;
	}

	/**
	 * The manifest body is held in memory, capped at 131,072 bytes and 12 seconds.
	 */
	byte[] modManifest() throws IOException, InterruptedException {
		return fetchModBody(ClientModManifest.URL,
				HttpResponse.BodySubscribers.ofByteArray(), 131072L, 12);
	}

	void fetchMod(ClientModManifest.Mod mod, Path target) throws IOException, InterruptedException {
		Files.createDirectories(target.getParent());
		// The temporary file shares the target's directory, which keeps the later move on one file
		// system and leaves the target untouched if verification fails.
		Path temporary = Files.createTempFile(target.getParent(), ".mod-", ".tmp");
		try {
			fetchModBody(mod.url(), HttpResponse.BodySubscribers.ofFile(temporary,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), mod.size(), 90);
			if (!matches(temporary, mod.size(), mod.sha512())) {
				throw new IOException("L’empreinte ou la taille du mod téléchargé est incorrecte.");
			}
			move(temporary, target);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	private <T> T fetchModBody(URI uri, HttpResponse.BodySubscriber<T> subscriber,
			long maximum, int seconds) throws IOException, InterruptedException {
		if (!trustedModSource(uri)) {
			throw new IOException("Ce dépôt de mods n’est pas autorisé.");
		}
		HttpRequest request = HttpRequest.newBuilder(uri)
				.timeout(Duration.ofSeconds(seconds))
				.header("User-Agent", "TorleFen-Java/1.4")
				.GET()
				.build();
		CompletableFuture<HttpResponse<T>> response = modClient.sendAsync(request,
				info -> bounded(subscriber, maximum));
		try {
			// The same seconds value bounds both the request and this wait; a timeout here cancels
			// the future before failing.
			HttpResponse<T> result = response.get(seconds, TimeUnit.SECONDS);
			if (result.statusCode() != 200) {
				throw new IOException("Le dépôt de mods a renvoyé HTTP " + result.statusCode() + '.');
			}
			return result.body();
		} catch (ExecutionException error) {
			throw new IOException("Le téléchargement du catalogue ou d’un mod a échoué.");
		} catch (TimeoutException error) {
			response.cancel(true);
			throw new IOException("Le dépôt de mods n’a pas répondu à temps.");
		} catch (InterruptedException error) {
			response.cancel(true);
			throw error;
		}
	}

	// Wraps a subscriber so that bodies larger than the given size are rejected.
	static <T> HttpResponse.BodySubscriber<T> bounded(HttpResponse.BodySubscriber<T> delegate,
			long maximum) {
		return new HttpResponse.BodySubscriber<>() {
			// Counts down from the allowed maximum as buffers arrive and goes negative once the
			// body is too large.
			private long remaining = maximum;
			private Flow.Subscription subscription;
			private boolean finished;

			@Override
			public CompletionStage<T> getBody() {
				return delegate.getBody();
			}

			@Override
			public void onSubscribe(Flow.Subscription subscription) {
				this.subscription = subscription;
				delegate.onSubscribe(subscription);
			}

			@Override
			public void onNext(List<ByteBuffer> item) {
				// Ignores buffers that arrive after an error was already passed on.
				if (finished) {
					return;
				}
				for (ByteBuffer buffer : item) {
					remaining -= buffer.remaining();
				}
				// With maximum 1000, buffers of 600 and 500 bytes leave -100 after the second one,
				// which cancels the transfer and fails the delegate instead of forwarding it.
				if (remaining < 0) {
					subscription.cancel();
					onError(new IOException("Le transfert dépasse la taille maximale des mods."));
				} else {
					delegate.onNext(item);
				}
			}

			@Override
			public void onError(Throwable error) {
				// The finished flag makes sure the delegate gets at most one terminal signal,
				// error or completion.
				if (!finished) {
					finished = true;
					delegate.onError(error);
				}
			}

			@Override
			public void onComplete() {
				if (!finished) {
					finished = true;
					delegate.onComplete();
				}
			}
		};
	}

	/**
	 * The digest is computed while the bytes are copied, so the file is read only once; the target
	 * is replaced only after size and digest both match.
	 */
	static void store(InputStream input, Path target, long expectedSize, String expectedHash)
			throws IOException {
		Files.createDirectories(target.getParent());
		Path temporary = Files.createTempFile(target.getParent(), ".download-", ".tmp");
		try {
			MessageDigest digest = digest(expectedHash);
			try (InputStream limited = new Limited(new DigestInputStream(input, digest),
					expectedSize >= 0 ? Math.min(expectedSize, FILE_LIMIT) : FILE_LIMIT)) {
				Files.copy(limited, temporary, StandardCopyOption.REPLACE_EXISTING);
			}
			if ((expectedSize >= 0 && Files.size(temporary) != expectedSize)
					|| !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHash)) {
				throw new IOException("L’empreinte ou la taille du fichier téléchargé est incorrecte.");
			}
			move(temporary, target);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * A negative expected size skips the size check and relies on the digest alone; a missing or
	 * non-regular file returns false.
	 */
	static boolean matches(Path file, long expectedSize, String expectedHash) throws IOException {
		if (Files.isRegularFile(file) && (expectedSize < 0 || Files.size(file) == expectedSize)) {
			try (InputStream input = Files.newInputStream(file)) {
				return hash(input, expectedHash).equalsIgnoreCase(expectedHash);
			}
		}
		return false;
	}

	static String hash(InputStream input, String expectedHash) throws IOException {
		MessageDigest digest = digest(expectedHash);
		new DigestInputStream(input, digest).transferTo(OutputStream.nullOutputStream());
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Rejects absolute paths, trailing slashes, colons and empty, "." or ".." segments, so "a//b"
	 * or "x/../y" fail; backslashes count as separators, so "bin\\java.exe" becomes
	 * root/bin/java.exe.
	 */
	static Path under(Path root, String archivePath) throws IOException {
		String normalizedPath = archivePath.replace('\\', '/');
		if (normalizedPath.startsWith("/")
				|| normalizedPath.endsWith("/")
				|| normalizedPath.contains(":")
				|| Arrays.asList(normalizedPath.split("/", -1)).stream().anyMatch(part -> part.isEmpty()
						|| part.equals(".")
						|| part.equals(".."))) {
			throw new IOException("Un chemin de fichier est invalide.");
		}
		Path path = root.resolve(normalizedPath).normalize();
		// A second check after normalization guarantees the result lies strictly below root and is
		// never root itself.
		if (!path.startsWith(root) || path.equals(root)) {
			throw new IOException("Un chemin sort du dossier du profil.");
		}
		return path;
	}

	/**
	 * An atomic replace is tried first; where the file system cannot do it, a plain replacing move
	 * is used instead.
	 */
	static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// The algorithm is chosen from the length of the expected hex digest.
	private static MessageDigest digest(String expected) {
		String algorithm = switch (expected.length()) {
			case 40 -> "SHA-1";
			case 64 -> "SHA-256";
			case 128 -> "SHA-512";
			default -> throw new IllegalArgumentException("Longueur d’empreinte non prise en charge.");
		};
		// Case is ignored, so upper- or lowercase hex both pass, but any other character is
		// rejected before the digest is created.
		if (!expected.toLowerCase(Locale.ROOT).matches("[a-f0-9]+")) {
			throw new IllegalArgumentException("Empreinte invalide.");
		}
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("Empreinte indisponible.", impossible);
		}
	}

	/**
	 * Counts bytes actually returned to the reader and throws once the count passes the limit,
	 * ending the copy partway.
	 */
	private static final class Limited extends FilterInputStream {
		private final long limit;
		private long received;

		Limited(InputStream delegate, long limit) {
			super(delegate);
			this.limit = limit;
		}

		@Override
		public int read() throws IOException {
			int value = super.read();
			if (value >= 0) {
				add(1);
			}
			return value;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int read = super.read(buffer, offset, length);
			// End of stream (-1) and zero-length reads add nothing to the count.
			if (read > 0) {
				add(read);
			}
			return read;
		}

		private void add(int amount) throws IOException {
			received += amount;
			if (received > limit) {
				throw new IOException("Le transfert dépasse la taille indiquée.");
			}
		}
	}
}

/*
 * Keeps one Microsoft refresh token on disk for the game directory, encrypted with DPAPI and bound
 * to the Microsoft application id it was issued for. Every public operation except exists runs
 * inside underLock, which holds a JVM-wide monitor and an exclusive lock on a sibling lock file,
 * so threads and other processes never interleave. The file holds an 8-byte header, the 16-byte
 * application UUID and the DPAPI blob, and the UUID also feeds the encryption entropy. Writes go
 * through a temporary file and an atomic rename, and read reports a missing file or another
 * application's file as null.
 */
package fr.torlefen.launcher.auth;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinCrypt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

/** Stores the latest rotating Microsoft token with Windows user-bound DPAPI encryption. */
public final class RememberedMicrosoftSession {
  static final String FILE_NAME = "microsoft-session.dpapi";
  static final String LOCK_FILE_NAME = FILE_NAME + ".lock";
  /**
   * A JVM that already holds a lock on the file gets OverlappingFileLockException instead of
   * waiting when a second thread locks it, so threads are serialized here first.
   */
  private static final Object LOCAL_LOCK = new Object();

  private static final long HEADER = 6437143941821247537L;
  /**
   * 24 bytes: the header long plus the two longs of the application UUID.
   */
  private static final int HEADER_BYTES = Long.BYTES * 3;
  /**
   * Caps the whole file at 64 KiB, while MAX_TOKEN_BYTES caps the decrypted token at 32 KiB.
   */
  private static final int MAX_FILE_BYTES = 64 * 1024;
  private static final int MAX_TOKEN_BYTES = 32 * 1024;
  private static final String PURPOSE = "TorleFen Microsoft refresh token";

  private final Path file;

  public RememberedMicrosoftSession(Path gameDirectory) {
    file = gameDirectory.toAbsolutePath().normalize().resolve(FILE_NAME);
  }

  public boolean exists() {
    // Runs without the lock and reports only that a file is present, not that it belongs to any
    // application or can be decrypted.
    return Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS);
  }

  public void save(String clientId, String token) throws IOException {
    var boundClient = requireClientId(clientId);
    underLock(() -> {
      write(boundClient, token);
      return null;
    });
  }

  /**
   * Replaces the stored token only if {@code expectedToken} is still the current value, so
   * concurrent refreshes cannot roll the protected store back.
   */
  public boolean replace(String clientId, String expectedToken, String replacementToken)
      throws IOException {
    var boundClient = requireClientId(clientId);
    if (!validToken(expectedToken)) return false;
    return underLock(() -> {
      // A missing file, or one bound to another application, reads as null and never equals the
      // expected token, so the replacement is refused.
      if (!expectedToken.equals(read(boundClient))) return false;
      // When the token did not rotate, the file is left untouched but the call still reports
      // success.
      if (!expectedToken.equals(replacementToken)) write(boundClient, replacementToken);
      return true;
    });
  }

  public String load(String clientId) throws IOException {
    // Unlike the other operations, a malformed application id yields null instead of an exception.
    if (!MicrosoftAuth.isClientId(clientId)) return null;
    var boundClient = UUID.fromString(clientId.trim());
    return underLock(() -> read(boundClient));
  }

  /**
   * Removes the stored token only if it is still the supplied one, so a newer sign-in is never
   * erased.
   */
  public void clearIfCurrent(String clientId, String expectedToken) throws IOException {
    var boundClient = requireClientId(clientId);
    if (!validToken(expectedToken)) return;
    underLock(() -> {
      // A token stored for another application reads as null, so that file is left in place.
      if (expectedToken.equals(read(boundClient))) Files.delete(file);
      return null;
    });
  }

  public void clear() throws IOException {
    underLock(() -> {
      // Deletes whatever is stored regardless of application, and works on any platform because
      // nothing is decrypted.
      Files.deleteIfExists(file);
      return null;
    });
  }

  private void write(UUID clientId, String token) throws IOException {
    if (!validToken(token)) throw new IOException("Le jeton de renouvellement Microsoft est invalide.");
    requireWindows();
    var plain = token.getBytes(StandardCharsets.UTF_8);
    final byte[] encrypted;
    try {
      // The size check sits inside the try so the finally still zeroes the encoded bytes.
      if (plain.length > MAX_TOKEN_BYTES) {
        throw new IOException("Le jeton de renouvellement Microsoft est trop volumineux.");
      }
      // The entropy ties the blob to this application id, so decrypting with a different id in the
      // header fails; UI_FORBIDDEN stops Windows from prompting the user.
      encrypted =
          Crypt32Util.cryptProtectData(
              plain,
              entropy(clientId),
              WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
              PURPOSE,
              null);
    } catch (Win32Exception | LinkageError exception) {
      throw new IOException("Windows ne peut pas protéger la session Microsoft.");
    } finally {
      // Clears the plaintext byte copy whether protection succeeded or failed.
      Arrays.fill(plain, (byte) 0);
    }
    requireProtectedSize(encrypted.length);

    // Layout example: a 200-byte DPAPI blob gives a 224-byte file, with the header first, then the
    // UUID, then the blob.
    var envelope = ByteBuffer.allocate(HEADER_BYTES + encrypted.length);
    envelope.putLong(HEADER).putLong(clientId.getMostSignificantBits()).putLong(clientId.getLeastSignificantBits());
    envelope.put(encrypted).flip();

    var parent = file.getParent();
    // Created in the target's own directory, so the move below stays on one file system and can be
    // atomic.
    var temporary = Files.createTempFile(parent, ".session-", ".dpapi");
    try {
      try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
        while (envelope.hasRemaining()) {
          channel.write(envelope);
        }
        // Forces the bytes to disk before the rename, so the file that gets swapped in is
        // complete.
        channel.force(true);
      }
      Files.move(
          temporary,
          file,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary path is gone and this does nothing; after a failure
      // it removes the partial file.
      Files.deleteIfExists(temporary);
    }
  }

  private String read(UUID expectedClient) throws IOException {
    byte[] data;
    try (var input = Files.newInputStream(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
      // Reading one byte past the cap detects an oversized file without reading all of it: a
      // 70,000-byte file yields 65,537 bytes and is rejected.
      data = input.readNBytes(MAX_FILE_BYTES + 1);
    } catch (NoSuchFileException exception) {
      return null;
    }
    // A file of exactly 24 bytes has a header but no ciphertext and is rejected as well.
    if (data.length <= HEADER_BYTES || data.length > MAX_FILE_BYTES) throw invalidFile();

    var envelope = ByteBuffer.wrap(data);
    if (envelope.getLong() != HEADER) throw invalidFile();
    var clientId = new UUID(envelope.getLong(), envelope.getLong());
    // A token saved for another application is treated as absent, before Windows is even required.
    if (!expectedClient.equals(clientId)) return null;

    requireWindows();
    final byte[] plain;
    try {
      var encrypted = Arrays.copyOfRange(data, HEADER_BYTES, data.length);
      plain =
          Crypt32Util.cryptUnprotectData(
              encrypted, entropy(clientId), WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null);
    } catch (Win32Exception | LinkageError exception) {
      throw new IOException("Windows ne peut pas ouvrir la session Microsoft enregistrée.");
    }
    try {
      // A fresh decoder reports malformed UTF-8 as CharacterCodingException rather than
      // substituting characters, and that turns into invalidFile below.
      var token = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
      if (plain.length > MAX_TOKEN_BYTES || !validToken(token)) throw invalidFile();
      return token;
    } catch (CharacterCodingException exception) {
      throw invalidFile();
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  private <T> T underLock(StateAction<T> action) throws IOException {
    synchronized (LOCAL_LOCK) {
      Files.createDirectories(file.getParent());
      var lockFile = file.resolveSibling(LOCK_FILE_NAME);
      try (var channel =
              FileChannel.open(
                  lockFile,
                  StandardOpenOption.CREATE,
                  StandardOpenOption.WRITE,
                  java.nio.file.LinkOption.NOFOLLOW_LINKS);
          var ignored = channel.lock()) {
        return action.run();
      }
    }
  }

  private static UUID requireClientId(String clientId) throws IOException {
    if (!MicrosoftAuth.isClientId(clientId)) {
      throw new IOException("L’identifiant de l’application Microsoft est invalide.");
    }
    return UUID.fromString(clientId.trim());
  }

  @FunctionalInterface
  private interface StateAction<T> {
    T run() throws IOException;
  }

  private static byte[] entropy(UUID clientId) {
    // For an id u, the entropy is the ASCII bytes of the purpose text, a colon and u's lowercase
    // hyphenated form.
    return (PURPOSE + ':' + clientId).getBytes(StandardCharsets.US_ASCII);
  }

  private static boolean validToken(String token) {
    // Allows only printable ASCII without spaces, code points 33 to 126; each of these is one
    // UTF-8 byte, so the 32,768-character limit is also a byte limit.
    return token != null
        && !token.isBlank()
        && token.length() <= MAX_TOKEN_BYTES
        && token.codePoints().noneMatch(
            character -> Character.isWhitespace(character)
                || Character.isISOControl(character)
                || character > 126);
  }

  private static void requireProtectedSize(int size) throws IOException {
    // The ciphertext must be 1 to 65,512 bytes, so the envelope with its 24-byte header never
    // exceeds the 65,536-byte cap that read enforces.
    if (size == 0 || size > MAX_FILE_BYTES - HEADER_BYTES) {
      throw new IOException("La session chiffrée dépasse la taille autorisée.");
    }
  }

  private static void requireWindows() throws IOException {
    if (!Platform.isWindows()) {
      throw new IOException("La mémorisation du compte Microsoft est réservée à Windows.");
    }
  }

  private static IOException invalidFile() {
    return new IOException("Le fichier de session Microsoft est invalide.");
  }
}

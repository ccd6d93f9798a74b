/*
 * Validates and normalizes a signed-in Minecraft profile as the record is built, so every instance
 * holds a well-formed player name, a lowercase 32-hex profile id, a token-shaped access token, and
 * optional Xbox and Microsoft application ids that are empty when absent.
 */
package fr.torlefen.launcher.auth;

import java.time.Instant;
import java.util.Objects;

public record MinecraftSession(
    String username,
    String uuid,
    String accessToken,
    Instant expiresAt,
    String xuid,
    String clientId
) {
  /**
   * Leaves xuid and clientId empty, which the canonical constructor accepts as absent.
   */
  public MinecraftSession(String username, String uuid, String accessToken, Instant expiresAt) {
    this(username, uuid, accessToken, expiresAt, "", "");
  }

  public MinecraftSession {
    Objects.requireNonNull(expiresAt, "expiresAt");
    if (username == null || !username.matches("[A-Za-z0-9_]{1,16}")) {
      throw new IllegalArgumentException("Pseudo Minecraft invalide.");
    }
    if (uuid == null || !uuid.matches("(?i)[0-9a-f]{32}")) {
      throw new IllegalArgumentException("Identifiant de profil Minecraft invalide.");
    }
    // Stores the id in lowercase so the same profile compares equal whatever case the service
    // sent.
    uuid = uuid.toLowerCase(java.util.Locale.ROOT);
    if (accessToken == null || !accessToken.matches("[A-Za-z0-9._~+/-]+=*")) {
      throw new IllegalArgumentException("Jeton Minecraft invalide.");
    }
    if (xuid == null) xuid = "";
    if (!xuid.isEmpty() && !xuid.matches("[0-9]{1,20}")) {
      throw new IllegalArgumentException("Identifiant Xbox invalide.");
    }
    if (clientId == null) clientId = "";
    clientId = clientId.trim();
    if (!clientId.isEmpty() && !MicrosoftAuth.isClientId(clientId)) {
      throw new IllegalArgumentException("Identifiant d’application Microsoft invalide.");
    }
  }

  public boolean isUsable() {
    // Treats a session ending within the next 30 seconds as already expired: one ending 20 seconds
    // from now returns false, leaving a margin for the request that uses it.
    return expiresAt.isAfter(Instant.now().plusSeconds(30));
  }

  @Override
  public String toString() {
    // Leaves the access token and ids out, so logging a session never prints the token.
    return "MinecraftSession[username=%s, expiresAt=%s]".formatted(username, expiresAt);
  }
}

/*
 * Holds a Minecraft Java login and checks each field against a fixed character pattern when it is
 * built; the three-argument constructor fills xuid and clientId with empty strings, which their
 * patterns accept.
 */
package fr.torlefen.launcher.game;

import java.util.Objects;

/**
 * Minecraft Java session.
 */
public record GameSession(String username, String uuid, String accessToken, String xuid, String clientId) {
	public GameSession(String username, String uuid, String accessToken, String xuid, String clientId) {
		Objects.requireNonNull(username, "username");
		Objects.requireNonNull(uuid, "uuid");
		Objects.requireNonNull(accessToken, "accessToken");
		Objects.requireNonNull(xuid, "xuid");
		Objects.requireNonNull(clientId, "clientId");
		// Dashes are removed before validation and storage, so
		// "123e4567-e89b-12d3-a456-426614174000" is kept as 32 hex digits.
		String dashlessUuid = uuid.replace("-", "");
		if (!username.matches("[A-Za-z0-9_]{1,16}")
				|| !dashlessUuid.matches("[0-9a-fA-F]{32}")
				|| !accessToken.matches("[A-Za-z0-9][A-Za-z0-9._~+%/=-]{0,8191}")
				|| !xuid.matches("[0-9]{0,20}")
				|| !clientId.matches("[0-9a-fA-F-]{0,36}")) {
			throw new IllegalArgumentException("La session Minecraft Java est invalide.");
		}
		this.username = username;
		this.uuid = dashlessUuid;
		this.accessToken = accessToken;
		this.xuid = xuid;
		this.clientId = clientId;
	}

	public GameSession(String username, String uuid, String accessToken) {
		this(username, uuid, accessToken, "", "");
	}

	@Override
	public String toString() {
		// Only the username and uuid are printed, so the access token, xuid and clientId stay out
		// of logs.
		return "GameSession[username=" + username + ", uuid=" + uuid + "]";
	}
}

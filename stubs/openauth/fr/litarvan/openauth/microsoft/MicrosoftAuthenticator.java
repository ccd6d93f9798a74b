/*
 * Stand-in for OpenAuth's MicrosoftAuthenticator (the library is served by no registry here; see
 * README), with only the token exchange that OpenAuthTokenExchange inherits: Xbox Live, then XSTS,
 * then Minecraft Services. Each step is a JSON POST over HttpURLConnection, parsed with Gson; a
 * failed request throws MicrosoftAuthenticationException around HttpURLConnection's IOException.
 */
package fr.litarvan.openauth.microsoft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import fr.litarvan.openauth.microsoft.model.response.MinecraftLoginResponse;
import fr.litarvan.openauth.microsoft.model.response.XboxLoginResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * OpenAuth's real MicrosoftAuthenticator also offers public sign-in methods such as
 * loginWithCredentials, loginWithWebview and loginWithRefreshToken; this stub has none of them and
 * can only run the three protected exchange steps from a ticket a subclass already holds.
 */
public class MicrosoftAuthenticator {
  private static final String XBOX_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate";
  private static final String XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
  private static final String MINECRAFT_AUTH_URL =
      "https://api.minecraftservices.com/authentication/login_with_xbox";

  private final Gson gson = new Gson();

  public MicrosoftAuthenticator() {
  }

  protected XboxLoginResponse xboxLiveLogin(String ticket) throws MicrosoftAuthenticationException {
    var properties = new JsonObject();
    properties.addProperty("AuthMethod", "RPS");
    properties.addProperty("SiteName", "user.auth.xboxlive.com");
    properties.addProperty("RpsTicket", ticket);
    return post(XBOX_AUTH_URL, xboxRequest(properties, "http://auth.xboxlive.com"),
        XboxLoginResponse.class);
  }

  protected XboxLoginResponse xstsLogin(String xboxLiveToken) throws MicrosoftAuthenticationException {
    var tokens = new JsonArray();
    tokens.add(xboxLiveToken);
    var properties = new JsonObject();
    properties.addProperty("SandboxId", "RETAIL");
    properties.add("UserTokens", tokens);
    return post(XSTS_AUTH_URL, xboxRequest(properties, "rp://api.minecraftservices.com/"),
        XboxLoginResponse.class);
  }

  protected MinecraftLoginResponse minecraftLogin(String userHash, String xstsToken)
      throws MicrosoftAuthenticationException {
    var request = new JsonObject();
    request.addProperty("identityToken", "XBL3.0 x=" + userHash + ";" + xstsToken);
    return post(MINECRAFT_AUTH_URL, request, MinecraftLoginResponse.class);
  }

  private static JsonObject xboxRequest(JsonObject properties, String relyingParty) {
    var request = new JsonObject();
    request.add("Properties", properties);
    request.addProperty("RelyingParty", relyingParty);
    request.addProperty("TokenType", "JWT");
    return request;
  }

  private <T> T post(String url, JsonObject request, Class<T> type)
      throws MicrosoftAuthenticationException {
    try {
      var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
      }
      // getInputStream raises the IOException that names the status and URL of a refusal.
      try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        return gson.fromJson(reader, type);
      }
    } catch (IOException exception) {
      throw new MicrosoftAuthenticationException(exception);
    }
  }
}

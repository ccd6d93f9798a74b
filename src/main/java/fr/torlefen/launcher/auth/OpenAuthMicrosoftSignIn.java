/*
 * Signs a player in with a Microsoft account and turns the result into a verified Minecraft
 * session. Three entry points get a Microsoft access token in different ways: an interactive
 * window that ends on a redirect URI, a device-code prompt, or a stored refresh token. Each one
 * then goes through signIn, which checks the token's shape, hands it to the token exchange for a
 * game token, verifies that through MicrosoftAuth with the shared transport, and pairs the session
 * with whatever refresh token is available. The browser, transport, exchange and device
 * authorization are all injected, so the package-private constructors can substitute them.
 */
package fr.torlefen.launcher.auth;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class OpenAuthMicrosoftSignIn {
  private static final String FORM = "application/x-www-form-urlencoded";
  public static final String STORAGE_ID = "800370a6-251a-4586-88af-b92c0bd19415";
  static final URI REDIRECT = URI.create("https://login.live.com/oauth20_desktop.srf");

  @FunctionalInterface
  interface Browser {
    URI authorize(URI authorization) throws IOException, InterruptedException;
  }

  private final Browser browser;
  private final MicrosoftAuth.Transport transport;
  private final MicrosoftAuth.TokenExchange tokenExchange;
  private final LegacyDeviceAuthorization deviceAuthorization;

  public OpenAuthMicrosoftSignIn() {
    // Wires in the sign-in window, the HTTP transport and the legacy path of the OpenAuth exchange
    // as the production collaborators.
    this(
        MicrosoftSignInWindow::authorize,
        MicrosoftAuth.httpTransport(),
        new OpenAuthTokenExchange()::exchangeLegacy);
  }

  OpenAuthMicrosoftSignIn(
      Browser browser, MicrosoftAuth.Transport transport, MicrosoftAuth.TokenExchange tokenExchange) {
    // Builds the device-code helper on the same transport, so both flows send their requests
    // through one transport.
    this(browser, transport, tokenExchange, new LegacyDeviceAuthorization(transport));
  }

  OpenAuthMicrosoftSignIn(
      Browser browser,
      MicrosoftAuth.Transport transport,
      MicrosoftAuth.TokenExchange tokenExchange,
      LegacyDeviceAuthorization deviceAuthorization) {
    this.browser = Objects.requireNonNull(browser);
    this.transport = Objects.requireNonNull(transport);
    this.tokenExchange = Objects.requireNonNull(tokenExchange);
    this.deviceAuthorization = Objects.requireNonNull(deviceAuthorization);
  }

  public MicrosoftAuth.SignIn authenticate() throws IOException, InterruptedException {
    // The random state goes out in the request and must come back unchanged in the fragment,
    // otherwise parseCallback rejects the response.
    var state = MicrosoftAuth.randomValue();
    var parameters = new java.util.HashMap<>(legacyParameters());
    parameters.put("state", state);
    parameters.put("prompt", "select_account");
    // Fragment mode puts the tokens after '#', which is why parseCallback reads the raw fragment
    // rather than the query.
    parameters.put("response_mode", "fragment");
    var authorization =
        URI.create(
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize?"
                + MicrosoftAuth.encode(parameters));
    var callback = parseCallback(browser.authorize(authorization), state);
    return signIn(callback.accessToken(), callback.refreshToken());
  }

  public MicrosoftAuth.SignIn authenticateInBrowser(Consumer<DevicePrompt> prompt)
      throws IOException, InterruptedException {
    var authorization = deviceAuthorization.authenticate(Objects.requireNonNull(prompt));
    return signIn(
        MicrosoftAuth.requiredText(authorization, "access_token", "Microsoft"),
        MicrosoftAuth.refreshTokenFrom(authorization, ""));
  }

  public MicrosoftAuth.SignIn refresh(String refreshToken) throws IOException, InterruptedException {
    // A malformed stored token fails before any network request and signals that the user has to
    // sign in again.
    if (!MicrosoftAuth.isOpaqueToken(refreshToken)) {
      throw new MicrosoftAuth.ReauthenticationRequiredException();
    }
    var parameters = new java.util.HashMap<>(legacyParameters());
    parameters.put("grant_type", "refresh_token");
    parameters.put("refresh_token", refreshToken);
    var token =
        MicrosoftAuth.request(
            transport,
            "Microsoft",
            MicrosoftAuth.LEGACY_TOKEN,
            FORM,
            MicrosoftAuth.encode(parameters),
            null);
    // The current refresh token is supplied to refreshTokenFrom together with the response,
    // whereas authenticateInBrowser supplies an empty string.
    return signIn(
        MicrosoftAuth.requiredText(token, "access_token", "Microsoft"),
        MicrosoftAuth.refreshTokenFrom(token, refreshToken));
  }

  private MicrosoftAuth.SignIn signIn(String legacyToken, String refreshToken)
      throws IOException, InterruptedException {
    // parseCallback passes the window flow's access token through unchecked, so this check covers
    // all three flows.
    if (!MicrosoftAuth.isOpaqueToken(legacyToken)) {
      throw new IOException("Microsoft a renvoyé un jeton de connexion invalide.");
    }
    var gameToken = tokenExchange.exchange(legacyToken);
    var session = MicrosoftAuth.verifyGameToken(gameToken, transport, "");
    return new MicrosoftAuth.SignIn(session, refreshToken);
  }

  private static Map<String, String> legacyParameters() {
    return Map.of(
        "client_id", "MICROSOFT_CLIENT_ID_PLACEHOLDER",
        "redirect_uri", REDIRECT.toString(),
        "scope", "service::user.auth.xboxlive.com::MBI_SSL",
        "response_type", "token");
  }

  static boolean isCallbackLocation(URI location) {
    // Scheme and host are compared case-insensitively, but the path must match exactly, and a null
    // location fails.
    return location != null
        && REDIRECT.getScheme().equalsIgnoreCase(location.getScheme())
        && REDIRECT.getRawAuthority().equalsIgnoreCase(location.getRawAuthority())
        && REDIRECT.getRawPath().equals(location.getRawPath());
  }

  private static Callback parseCallback(URI location, String state) throws IOException {
    // Besides the redirect address itself, only an absent query or a single lc=digits pair, such
    // as lc=1036, is accepted.
    if (!isCallbackLocation(location)
        || (location.getRawQuery() != null && !location.getRawQuery().matches("lc=[0-9]{1,10}"))) {
      throw new IOException("L’adresse de retour Microsoft est invalide.");
    }
    Map<String, String> parameters;
    try {
      // A malformed fragment makes decodeQuery throw IllegalArgumentException, which is rethrown
      // as IOException so callers handle one failure type.
      parameters = MicrosoftAuth.decodeQuery(location.getRawFragment());
    } catch (IllegalArgumentException exception) {
      throw new IOException("Microsoft a renvoyé une réponse de connexion invalide.");
    }
    // A missing state is compared as an empty string, and MessageDigest.isEqual does not stop at
    // the first differing byte.
    var expected = parameters.getOrDefault("state", "").getBytes(StandardCharsets.UTF_8);
    var actual = state.getBytes(StandardCharsets.UTF_8);
    if (!MessageDigest.isEqual(expected, actual)) {
      throw new IOException("Impossible de vérifier la réponse de connexion Microsoft.");
    }
    // Because the state is checked first, an error response that lacks the expected state is
    // reported as unverifiable rather than as a cancellation.
    if (parameters.containsKey("error")) {
      throw new IOException("Microsoft a annulé ou refusé la connexion.");
    }
    if (!"Bearer".equalsIgnoreCase(parameters.get("token_type"))) {
      throw new IOException("Microsoft a renvoyé un type de jeton inattendu.");
    }
    var refresh = parameters.get("refresh_token");
    // An absent or malformed refresh token becomes an empty string, so sign-in still succeeds
    // without one.
    return new Callback(parameters.get("access_token"), MicrosoftAuth.isOpaqueToken(refresh) ? refresh : "");
  }

  public record DevicePrompt(URI verificationUri, String userCode) {
    /**
     * Returns fixed text so that logging the prompt never shows the verification address or the
     * user code.
     */
    @Override
    public String toString() {
      return "OpenAuth Microsoft device prompt";
    }
  }

  private record Callback(String accessToken, String refreshToken) {
    /**
     * Returns fixed text so that logging the callback never shows either token.
     */
    @Override
    public String toString() {
      return "OpenAuth Microsoft callback";
    }
  }
}

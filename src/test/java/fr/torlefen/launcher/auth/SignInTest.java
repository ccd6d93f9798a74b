/*
 * Drives the Microsoft sign-in code through a fake transport that answers by request path, a fake
 * clock and sleeper, and a token exchange that prefixes "game-". The device-code tests fill a
 * queue of poll answers, the browser tests answer with a callback URI, and the license and profile
 * answers can be changed by a test. Each sleep is recorded and moves the clock forward by the same
 * amount, so the polling intervals are checked without any real waiting.
 */
package fr.torlefen.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The window's sign-in paths, over an in-test transport that answers as the services do. */
class SignInTest {
    private static final String PLAYER_ID = "0123456789abcdef0123456789abcdef";

    /**
     * Clock read by the device authorization; only the sleeper below advances it.
     */
    private long now;
    private final List<Long> sleeps = new ArrayList<>();
    /**
     * Answers for the token endpoints, taken one per poll in order; polling with the queue empty
     * makes remove throw NoSuchElementException.
     */
    private final Deque<MicrosoftAuth.Response> polls = new ArrayDeque<>();
    /**
     * Paths of every request sent, so a test can prove that none was made.
     */
    private final List<String> requested = new ArrayList<>();
    private String license = "{\"items\":[{\"name\":\"product_minecraft\"},{\"name\":\"game_minecraft\"}]}";
    private MicrosoftAuth.Response profile = ok("{\"id\":\"" + PLAYER_ID + "\",\"name\":\"Steve_42\"}");

    private final MicrosoftAuth.Transport transport = request -> {
        String path = request.uri().getPath();
        requested.add(path);
        return switch (path) {
            case "/oauth20_connect.srf" -> ok("{\"device_code\":\"device-1\",\"user_code\":\"ABCD1234\","
                    + "\"verification_uri\":\"https://www.microsoft.com/link\",\"expires_in\":900,\"interval\":5}");
            // Both the legacy and the v2.0 token paths draw from the same poll queue.
            case "/oauth20_token.srf", "/consumers/oauth2/v2.0/token" -> polls.remove();
            case "/entitlements/license" -> ok(license);
            case "/minecraft/profile" -> profile;
            // Any other path fails the test, so an unexpected service call shows up at once.
            default -> throw new AssertionError(path);
        };
    };
    private final MicrosoftAuth.TokenExchange exchange =
            token -> new MicrosoftAuth.GameToken("game-" + token, 86_400);

    private static MicrosoftAuth.Response ok(String body) {
        return new MicrosoftAuth.Response(200, body);
    }

    private static MicrosoftAuth.Response error(String code) {
        return new MicrosoftAuth.Response(400, "{\"error\":\"" + code + "\"}");
    }

    private OpenAuthMicrosoftSignIn signIn(OpenAuthMicrosoftSignIn.Browser browser) {
        var device = new LegacyDeviceAuthorization(transport, () -> now, nanos -> {
            sleeps.add(nanos);
            now += nanos;
        });
        return new OpenAuthMicrosoftSignIn(browser, transport, exchange, device);
    }

    /**
     * The browser fails the test if called, so this proves authenticateInBrowser completes by the
     * device code alone, handing each prompt to the list.
     */
    private MicrosoftAuth.SignIn deviceSignIn(List<OpenAuthMicrosoftSignIn.DevicePrompt> prompts)
            throws Exception {
        return signIn(uri -> {
            throw new AssertionError("no browser");
        }).authenticateInBrowser(prompts::add);
    }

    @Test
    void deviceCodeSignInGivesThePlayersSession() throws Exception {
        polls.add(error("authorization_pending"));
        polls.add(ok("{\"access_token\":\"microsoft-token\",\"token_type\":\"bearer\"}"));
        List<OpenAuthMicrosoftSignIn.DevicePrompt> prompts = new ArrayList<>();

        MicrosoftAuth.SignIn result = deviceSignIn(prompts);

        assertEquals("ABCD1234", prompts.get(0).userCode());
        assertEquals("Steve_42", result.session().username());
        assertEquals(PLAYER_ID, result.session().uuid());
        assertEquals("game-microsoft-token", result.session().accessToken());
        // The device-code sign-in gives no refresh token here, only an empty string.
        assertEquals("", result.refreshToken());
        // The 5-second interval is waited once before the pending answer and once before the
        // token, so two polls give two sleeps of 5 seconds.
        assertEquals(List.of(Duration.ofSeconds(5).toNanos(), Duration.ofSeconds(5).toNanos()), sleeps);
    }

    @Test
    void deviceCodeRefusalsExpiryAndSlowDown() throws Exception {
        polls.add(error("authorization_declined"));
        assertEquals("La connexion a été refusée chez Microsoft.",
                assertThrows(IOException.class, () -> deviceSignIn(new ArrayList<>())).getMessage());

        // The expired_token answer leaves the queue empty again before the next scenario, since
        // each sign-in above consumed exactly one answer.
        polls.add(error("expired_token"));
        assertTrue(assertThrows(IOException.class, () -> deviceSignIn(new ArrayList<>()))
                .getMessage().contains("expiré"));

        // Cleared so only the last sign-in's sleeps are compared.
        sleeps.clear();
        polls.add(error("slow_down"));
        polls.add(ok("{\"access_token\":\"microsoft-token\"}"));
        deviceSignIn(new ArrayList<>());
        // After slow_down the wait grows from 5 to 10 seconds before the next poll.
        assertEquals(List.of(Duration.ofSeconds(5).toNanos(), Duration.ofSeconds(10).toNanos()), sleeps);
    }

    @Test
    void browserCallbackNeedsItsStateAndABearerToken() throws Exception {
        var signedIn = signIn(authorization -> callback(authorization, "access_token=microsoft-token&token_type=bearer"))
                .authenticate();
        assertEquals("Steve_42", signedIn.session().username());

        // A state other than the one sent in the authorization URI must be refused.
        assertThrows(IOException.class, () -> signIn(authorization ->
                URI.create(OpenAuthMicrosoftSignIn.REDIRECT + "#access_token=t&token_type=bearer&state=other"))
                .authenticate());
        assertEquals("Microsoft a annulé ou refusé la connexion.", assertThrows(IOException.class,
                () -> signIn(authorization -> callback(authorization, "error=access_denied")).authenticate())
                .getMessage());
    }

    /**
     * Builds the redirect a browser would return, copying the state from the authorization URI's
     * query so the sign-in accepts it.
     */
    private static URI callback(URI authorization, String fragment) {
        String state = MicrosoftAuth.decodeQuery(authorization.getRawQuery()).get("state");
        return URI.create(OpenAuthMicrosoftSignIn.REDIRECT + "#" + fragment + "&state=" + state);
    }

    @Test
    void refreshAndGameTokenChecks() throws Exception {
        var auth = new MicrosoftAuth("800370a6-251a-4586-88af-b92c0bd19415", transport, exchange);
        // The malformed token is refused before any request goes out, which the empty requested
        // list confirms.
        assertThrows(MicrosoftAuth.ReauthenticationRequiredException.class, () -> auth.refresh("bad token"));
        assertTrue(requested.isEmpty());
        polls.add(error("invalid_grant"));
        // A stored token the token endpoint answers with invalid_grant also demands a new sign-in
        // rather than a plain IOException.
        assertThrows(MicrosoftAuth.ReauthenticationRequiredException.class, () -> auth.refresh("stored-token"));

        var token = new MicrosoftAuth.GameToken("game-token", 86_400);
        // A lifetime of 604_801 seconds is refused, while 86_400 gets far enough to reach the
        // service checks below.
        assertThrows(IOException.class, () -> MicrosoftAuth.verifyGameToken(
                new MicrosoftAuth.GameToken("game-token", 604_801), transport, ""));
        profile = new MicrosoftAuth.Response(404, "");
        assertTrue(assertThrows(IOException.class, () -> MicrosoftAuth.verifyGameToken(token, transport, ""))
                .getMessage().startsWith("Ce compte ne possède pas encore de profil Minecraft Java."));
        // The profile still answers 404 here, yet the license message is the one raised, so the
        // license check runs before the profile lookup.
        license = "{\"items\":[{\"name\":\"product_dungeons\"}]}";
        assertEquals("Ce compte ne dispose pas d’une licence active pour Minecraft Java.",
                assertThrows(IOException.class, () -> MicrosoftAuth.verifyGameToken(token, transport, ""))
                        .getMessage());
    }
}

/*
 * Signs a user in to Microsoft with the OAuth authorization-code flow plus PKCE and turns the
 * result into a checked MinecraftSession. An interactive sign-in starts a loopback HttpServer on a
 * free port, passes the authorize URI to the caller's browser callback, waits up to five minutes
 * for the redirect's code, then redeems it at the token endpoint. refresh skips the browser and
 * posts a refresh_token grant instead. Either way, the Microsoft access token goes through the
 * TokenExchange, and the game token must pass a license check and a profile lookup. All HTTP goes
 * through the Transport, whose default never follows redirects and caps body size.
 */
package fr.torlefen.launcher.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Client OAuth/PKCE Microsoft produisant une session Minecraft.
 */
public final class MicrosoftAuth {
    /** URI de redirection enregistrée pour l'application Microsoft. */
    public static final String REGISTERED_REDIRECT_URI = "http://localhost/torlefen/auth";

    /**
     * The redirect URI built in authorizeAndRedeem uses this path, and acceptCallback answers 404
     * to any request whose raw path differs.
     */
    private static final String CALLBACK_PATH = "/torlefen/auth";
    private static final String SCOPE = "XboxLive.signin";
    /**
     * Adding offline_access makes the token response carry a refresh_token; both
     * authenticateRemembered and refresh request this scope.
     */
    private static final String REMEMBERED_SCOPE = SCOPE + " offline_access";
    private static final String IDENTITY_PLATFORM = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final String MINECRAFT_SERVICES = "https://api.minecraftservices.com/";
    private static final URI AUTHORIZE = URI.create(IDENTITY_PLATFORM + "authorize");
    private static final URI TOKEN = URI.create(IDENTITY_PLATFORM + "token");
    /**
     * request() compares URIs against this and TOKEN, so refusals from either endpoint can become
     * ReauthenticationRequiredException.
     */
    static final URI LEGACY_TOKEN = URI.create("https://login.live.com/oauth20_token.srf");
    private static final URI MINECRAFT_PROFILE = URI.create(
            MINECRAFT_SERVICES + "minecraft/profile");
    /**
     * A case-insensitive GUID shape of 8-4-4-4-12 hex digits, matched against the whole trimmed
     * value.
     */
    private static final Pattern CLIENT_ID = Pattern.compile(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";
    /**
     * 262,144 is both the byte cap on any response body in boundedBody and the character cap on
     * tokens in isOpaqueToken.
     */
    private static final int MAX_RESPONSE = 256 * 1024;
    /** Source des valeurs state et verifier PKCE. */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Stored trimmed, so surrounding spaces in the configured id never reach Microsoft.
     */
    private final String clientId;
    private final Transport transport;
    private final TokenExchange tokenExchange;

    /** Session Minecraft accompagnée du refresh token Microsoft. */
    public record SignIn(MinecraftSession session, String refreshToken) {
        /**
         * Only nulls are rejected, so an empty refreshToken is accepted here when Microsoft
         * returned none at first sign-in.
         */
        public SignIn {
            Objects.requireNonNull(session, "session");
            Objects.requireNonNull(refreshToken, "refreshToken");
        }

        /**
         * The refresh token is left out so printing or logging a SignIn does not expose it.
         */
        @Override public String toString() { return "SignIn[session=" + session + "]"; }
    }

    /** Le compte Microsoft exige une nouvelle autorisation interactive. */
    public static final class ReauthenticationRequiredException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Extends IOException so callers that already catch IOException still handle it; the
         * message tells the user to sign in again.
         */
        public ReauthenticationRequiredException() {
            super("La connexion Microsoft enregistrée a expiré ou demande une confirmation. Reconnecte-toi.");
        }
    }

    /** Échange le jeton Microsoft contre le jeton accepté par Minecraft. */
    @FunctionalInterface
    interface TokenExchange {
        /**
         * Any implementation can be given to the package-private constructor; the public one uses
         * OpenAuthTokenExchange.
         */
        GameToken exchange(String microsoftToken) throws IOException, InterruptedException;
    }

    /**
     * expiresIn is in seconds; verifyGameToken accepts 1 to 604,800 (seven days) and adds it to
     * the current instant.
     */
    record GameToken(String accessToken, long expiresIn) {
        /**
         * Omits accessToken so the game token never appears in printed output.
         */
        @Override public String toString() { return "GameToken[expiresIn=" + expiresIn + "]"; }
    }

    public MicrosoftAuth(String clientId) {
        this(clientId, httpTransport(), new OpenAuthTokenExchange());
    }

    MicrosoftAuth(String clientId, Transport transport, TokenExchange tokenExchange) {
        // isClientId trims before matching, so " <guid> " passes and is stored trimmed on the next
        // line.
        if (!isClientId(clientId)) throw new IllegalArgumentException(
                "Renseigne l’ID public de l’application Microsoft approuvée par Minecraft.");
        this.clientId = clientId.trim();
        this.transport = Objects.requireNonNull(transport, "transport");
        this.tokenExchange = Objects.requireNonNull(tokenExchange, "tokenExchange");
    }

    /**
     * Returns false for null instead of throwing, so it can also validate user input before
     * construction.
     */
    public static boolean isClientId(String value) {
        return value != null && CLIENT_ID.matcher(value.trim()).matches()
                && !value.trim().equals("00000000-0000-0000-0000-000000000000");
    }

    /** Ouvre le navigateur, attend le retour Microsoft puis vérifie la licence Minecraft. */
    public MinecraftSession authenticate(Consumer<URI> openBrowser)
            throws IOException, InterruptedException {
        // Uses the scope without offline_access, so any refresh token in the response is ignored.
        return minecraftSession(authorizeAndRedeem(openBrowser, SCOPE));
    }

    /** Connexion avec offline_access pour obtenir un refresh token. */
    public SignIn authenticateRemembered(Consumer<URI> openBrowser)
            throws IOException, InterruptedException {
        JsonObject response = authorizeAndRedeem(openBrowser, REMEMBERED_SCOPE);
        // With "" as fallback, a response lacking a usable refresh_token yields a SignIn whose
        // token is empty; a later refresh("") then throws ReauthenticationRequiredException
        // without any network call.
        return new SignIn(minecraftSession(response), refreshTokenFrom(response, ""));
    }

    /** Renouvelle sans navigateur. */
    public SignIn refresh(String refreshToken) throws IOException, InterruptedException {
        // A malformed or empty stored token cannot succeed, so the user is sent back to
        // interactive sign-in without contacting Microsoft.
        if (!isOpaqueToken(refreshToken)) throw new ReauthenticationRequiredException();
        JsonObject response = request(transport, "Microsoft", TOKEN, FORM,
                encode(Map.of("grant_type", "refresh_token", "client_id", clientId,
                        "refresh_token", refreshToken, "scope", REMEMBERED_SCOPE)), null);
        // The old token is the fallback, so it stays in use when the response omits a rotated one.
        return new SignIn(minecraftSession(response), refreshTokenFrom(response, refreshToken));
    }

    private JsonObject authorizeAndRedeem(Consumer<URI> openBrowser, String scope)
            throws IOException, InterruptedException {
        Objects.requireNonNull(openBrowser, "openBrowser");
        // Each value is 32 random bytes in unpadded base64url, 43 characters; the state is
        // compared in acceptCallback and the verifier is sent only at redemption.
        String verifier = randomValue();
        String state = randomValue();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        URI redirectUri = URI.create("http://localhost:" + port + CALLBACK_PATH);
        CompletableFuture<String> code = new CompletableFuture<>();
        // The handler runs on the server's own thread and settles the future that this thread
        // waits on.
        server.createContext(CALLBACK_PATH, exchange -> acceptCallback(exchange, port, state, code));
        String authorizationCode;
        try {
            server.start();
            openBrowser.accept(authorizeUri(redirectUri, state, verifier, scope));
            // Blocks the caller; an InterruptedException propagates unchanged, and the finally
            // block still stops the server.
            authorizationCode = code.get(5, TimeUnit.MINUTES);
        } catch (TimeoutException exception) {
            throw new IOException("La connexion Microsoft a expiré. Réessaie.");
        } catch (ExecutionException exception) {
            // Raised when acceptCallback completes the future exceptionally after an error or
            // missing code in the redirect.
            throw new IOException("Microsoft a annulé ou refusé la connexion.");
        } finally {
            // Runs on success, timeout, failure and interrupt, so the loopback port is freed
            // immediately in every case.
            server.stop(0);
        }
        // The token endpoint hashes code_verifier and compares it with the challenge sent in the
        // authorize URI, so the code is useless without this verifier.
        return request(transport, "Microsoft", TOKEN, FORM,
                encode(Map.of("grant_type", "authorization_code", "client_id", clientId,
                        "code", authorizationCode, "redirect_uri", redirectUri.toString(),
                        "code_verifier", verifier, "scope", scope)), null);
    }

    private URI authorizeUri(URI redirectUri, String state, String verifier, String scope) {
        // Map.ofEntries has no defined iteration order, so the parameter order in the query may
        // vary; form decoding does not depend on it.
        return URI.create(AUTHORIZE + "?" + encode(Map.ofEntries(Map.entry("client_id", clientId),
                Map.entry("response_type", "code"), Map.entry("response_mode", "query"),
                Map.entry("redirect_uri", redirectUri.toString()), Map.entry("scope", scope),
                Map.entry("code_challenge", challenge(verifier)),
                Map.entry("code_challenge_method", "S256"), Map.entry("state", state),
                Map.entry("prompt", "select_account"))));
    }

    private MinecraftSession minecraftSession(JsonObject microsoftResponse)
            throws IOException, InterruptedException {
        String microsoftToken = requiredText(microsoftResponse, "access_token", "Microsoft");
        // The Microsoft token is only exchanged here; the session is built from the game token
        // after verifyGameToken checks it.
        return verifyGameToken(tokenExchange.exchange(microsoftToken), transport, clientId);
    }

    /** Valide la licence avec le jeton exact cédé à Minecraft, puis le profil de jeu public. */
    static MinecraftSession verifyGameToken(
            GameToken token, Transport transport, String clientId) throws IOException, InterruptedException {
        String gameToken = token.accessToken();
        long expiresIn = token.expiresIn();
        // Rejette une durée ou un jeton hors du format attendu.
        if (expiresIn < 1 || expiresIn > 604_800 || gameToken == null
                || !gameToken.matches("[A-Za-z0-9._~+/-]+=*")) throw new IOException("Minecraft a renvoyé une session invalide.");
        // The expiry is fixed before the license and profile requests, so it ends slightly before
        // the real one; for example expiresIn 86,400 gives now plus one day.
        Instant expiration = Instant.now().plusSeconds(expiresIn);
        // Checked before the profile so an account without a license fails with the license
        // message, not a profile error.
        verifyEntitlement(transport, gameToken);
        JsonObject profile = request(transport, "Profil Minecraft", MINECRAFT_PROFILE, null,
                null, gameToken);
        String username = requiredText(profile, "name", "Minecraft");
        String uuid = requiredText(profile, "id", "Minecraft");
        try {
            // A MinecraftSession constructor that rejects the name or id with
            // IllegalArgumentException is reported as an invalid profile IOException.
            return new MinecraftSession(username, uuid, gameToken, expiration, "", clientId);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Minecraft a renvoyé un profil de jeu invalide.");
        }
    }

    /** Accepte uniquement une rotation opaque ; l'ancien reste utilisable en cas d'omission Microsoft. */
    static String refreshTokenFrom(JsonObject response, String fallback) {
        JsonElement value = response.get("refresh_token");
        // A missing field, a non-string value such as a number, or JSON null all become "", which
        // isOpaqueToken rejects, so the fallback is returned.
        String returned = value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
        return isOpaqueToken(returned) ? returned : fallback;
    }

    /** Jeton non vide, de taille bornée, en ASCII imprimable sans espace. */
    static boolean isOpaqueToken(String token) {
        // Accepts only characters 0x21 to 0x7E; for example "ab cd" fails on the space, and a
        // 262,145-character token fails on length.
        return token != null && !token.isEmpty() && token.length() <= MAX_RESPONSE
                && token.chars().allMatch(character -> character > 0x20 && character < 0x7f);
    }

    private static void verifyEntitlement(Transport transport, String gameToken)
            throws IOException, InterruptedException {
        // A fresh random requestId is added to every license query.
        URI uri = URI.create(MINECRAFT_SERVICES + "entitlements/license?requestId=" + UUID.randomUUID());
        // A non-200 status throws inside request(), so only a parsed object reaches the items
        // check.
        JsonElement items = request(transport, "Licence Minecraft", uri, null, null, gameToken).get("items");
        if (items == null || !items.isJsonArray()) {
            throw new IOException("Minecraft n’a pas confirmé le droit de jouer.");
        }
        // The first object item named game_minecraft or product_minecraft is enough; non-object
        // items are skipped, and an empty array falls through to the error.
        for (JsonElement item : items.getAsJsonArray()) {
            if (item.isJsonObject()) {
                String licenseType = optionalText(item.getAsJsonObject(), "name");
                if (licenseType.equals("game_minecraft") || licenseType.equals("product_minecraft")) {
                    return;
                }
            }
        }
        throw new IOException("Ce compte ne dispose pas d’une licence active pour Minecraft Java.");
    }

    static JsonObject request(Transport transport, String service, URI uri,
                              String contentType, String body, String authorization)
            throws IOException, InterruptedException {
        Response response = send(transport, uri, contentType, body, authorization);
        int status = response.statusCode();
        if (status != 200) {
            // Only token-endpoint refusals can mean the account must sign in again; a 401 from the
            // license or profile services stays an ordinary error.
            if ((uri.equals(TOKEN) || uri.equals(LEGACY_TOKEN)) && requiresInteraction(response)) {
                throw new ReauthenticationRequiredException();
            }
            throw new IOException(errorMessage(service, uri, status));
        }
        // Even a 200 body must parse as a JSON object, or the call fails as unreadable.
        return parseObject(response.body(), service);
    }

    /** Envoie une requête sans convertir un 401/403 en exception. */
    static Response send(Transport transport, URI uri, String contentType, String body,
            String authorization) throws IOException, InterruptedException {
        // 25 seconds per request; the default transport also stops waiting after 30 seconds.
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(25))
                .header("Accept", JSON);
        if (authorization != null) builder.header("Authorization", "Bearer " + authorization);
        // A non-null body makes the request a POST with the given content type; a null body leaves
        // a GET and ignores contentType.
        if (body != null) builder.header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        return transport.send(builder.build());
    }

    /** `invalid_grant` et équivalents signalent un compte à reconfirmer, pas une panne réseau. */
    private static boolean requiresInteraction(Response response) {
        // Only 4xx answers are inspected; for example 400 with error invalid_grant returns true,
        // while any 5xx returns false at once.
        if (response.statusCode() < 400 || response.statusCode() >= 500) return false;
        try {
            // A body that is not a JSON object is treated as an ordinary failure, not a reason to
            // sign in again.
            String error = optionalText(parseObject(response.body(), "Microsoft"), "error");
            return error.equals("invalid_grant") || error.equals("interaction_required")
                    || error.equals("consent_required");
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String errorMessage(String service, URI uri, int status) {
        // A 404 from the profile endpoint means the account has no Java profile, so it gets its
        // own message.
        if (uri.equals(MINECRAFT_PROFILE) && status == 404) {
            return "Ce compte ne possède pas encore de profil Minecraft Java. "
                    + "Crée son profil Minecraft avant de continuer.";
        }
        return service + " a refusé la connexion (HTTP " + status + ").";
    }

    static JsonObject parseObject(String body, String service) throws IOException {
        try {
            // Catches JsonSyntaxException for bad text and IllegalStateException when the root is
            // an array or primitive.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException(service + " a renvoyé une réponse illisible.");
        }
    }

    static String requiredText(JsonObject object, String field, String service)
            throws IOException {
        String value = optionalText(object, field);
        if (value.isBlank()) {
            throw new IOException(service + " a renvoyé une réponse incomplète.");
        }
        return value;
    }

    static String optionalText(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // getAsString turns numbers and booleans into text; JsonNull is not a primitive, so it
        // yields "".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    static Transport httpTransport() {
        // Since redirects are never followed, a 3xx reaches request() as a non-200 status and is
        // rejected.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(12))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return request -> {
            // Every response body is read through boundedBody, so an oversize answer is cut off
            // before it is fully buffered.
            CompletableFuture<HttpResponse<byte[]>> pending = client.sendAsync(
                    request, responseInfo -> boundedBody());
            try {
                HttpResponse<byte[]> response = pending.get(30, TimeUnit.SECONDS);
                return new Response(response.statusCode(),
                        new String(response.body(), StandardCharsets.UTF_8));
            } catch (InterruptedException exception) {
                // Cancels the pending exchange so it does not continue after the caller is
                // interrupted, then rethrows.
                pending.cancel(true);
                throw exception;
            } catch (TimeoutException exception) {
                pending.cancel(true);
                throw new IOException("Le service d’authentification ne répond pas.");
            } catch (ExecutionException exception) {
                // This also covers the oversize error raised by boundedBody.
                throw new IOException("Impossible de lire la réponse du service d’authentification.");
            }
        };
    }

    private static HttpResponse.BodySubscriber<byte[]> boundedBody() {
        HttpResponse.BodySubscriber<byte[]> downstream = HttpResponse.BodySubscribers.ofByteArray();
        return new HttpResponse.BodySubscriber<>() {
            private Flow.Subscription subscription;
            // A running total across every onNext call for this one response.
            private long received;

            @Override public CompletableFuture<byte[]> getBody() {
                return downstream.getBody().toCompletableFuture();
            }

            @Override public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                downstream.onSubscribe(subscription);
            }

            @Override public void onNext(List<ByteBuffer> item) {
                // For example, chunks of 200,000 and then 100,000 bytes make 300,000, over
                // 262,144, so the second chunk is dropped.
                received += item.stream().mapToLong(Buffer::remaining).sum();
                if (received > MAX_RESPONSE) {
                    // Cancelling upstream stops delivery, and failing downstream completes getBody
                    // exceptionally, which the transport sees as ExecutionException.
                    subscription.cancel();
                    downstream.onError(new IOException("Réponse d’authentification trop volumineuse."));
                } else {
                    downstream.onNext(item);
                }
            }

            @Override public void onError(Throwable throwable) {
                downstream.onError(throwable);
            }

            @Override public void onComplete() {
                downstream.onComplete();
            }
        };
    }

    private static void acceptCallback(HttpExchange exchange, int port, String state,
                                CompletableFuture<String> code) throws IOException {
        try (exchange) {
            // getFirst returns null when Host is absent, and equalsIgnoreCase(null) is false, so
            // such a request gets the 404.
            if (!"GET".equals(exchange.getRequestMethod())
                    || !CALLBACK_PATH.equals(exchange.getRequestURI().getRawPath())
                    || !("localhost:" + port).equalsIgnoreCase(
                    exchange.getRequestHeaders().getFirst("Host"))) {
                respond(exchange, 404, "Adresse inconnue.");
                return;
            }
            Map<String, String> query;
            try {
                // decodeQuery rejects a missing, too long, malformed or duplicated query with
                // IllegalArgumentException, answered here with 400.
                query = decodeQuery(exchange.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException exception) {
                respond(exchange, 400, "Retour de connexion invalide.");
                return;
            }
            // Comparaison à temps constant de l'état attendu.
            if (!MessageDigest.isEqual(bytes(query.getOrDefault("state", "")), bytes(state))) {
                respond(exchange, 400, "Retour de connexion invalide.");
                return;
            }
            String authorizationCode = query.get("code");
            // An error parameter wins even when a code is also present; only this branch and the
            // success branch settle the future.
            if (query.containsKey("error") || authorizationCode == null
                    || authorizationCode.isBlank()) {
                try {
                    respond(exchange, 400,
                            "Connexion annulée ou refusée. Tu peux revenir dans TorleFen.");
                } finally {
                    // In finally so the waiting thread sees the failure even if writing the page
                    // throws.
                    code.completeExceptionally(new IOException("Retour Microsoft sans autorisation."));
                }
                return;
            }
            try {
                respond(exchange, 200, "Retour Microsoft reçu. Tu peux revenir dans TorleFen.");
            } finally {
                // Le code est transmis même si la réponse au navigateur échoue.
                code.complete(authorizationCode);
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, String message)
            throws IOException {
        // Encoded as UTF-8 to match the charset declared in the meta tag and the Content-Type
        // header.
        byte[] body = bytes("<!doctype html><html lang=\"fr\"><meta charset=\"utf-8\">"
                + "<title>TorleFen</title><h1>TorleFen</h1><p>" + message + "</p></html>");
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; charset=UTF-8");
        headers.set("Cache-Control", "no-store");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("Content-Security-Policy",
                "default-src 'none'; frame-ancestors 'none'; base-uri 'none'");
        // Passing the exact length sends a fixed-length body; the try-with-resources in
        // acceptCallback closes the exchange after the write.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static Map<String, String> decodeQuery(String query) {
        // Requête absente ou trop longue.
        if (query == null || query.length() > 8192) {
            throw new IllegalArgumentException("Paramètres de retour absents ou trop longs.");
        }
        Map<String, String> values = new HashMap<>();
        for (String part : query.split("&")) {
            // The limit of 2 keeps any further '=' in the value: "a=b=c" gives key a and value
            // b=c, while "flag" or an empty query gives one piece and is rejected.
            String[] pair = part.split("=", 2);
            // Rejeter les doublons évite qu’un second code/état masque celui présenté à ce port.
            if (pair.length != 2 || values.putIfAbsent(
                    URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(pair[1], StandardCharsets.UTF_8)) != null) {
                throw new IllegalArgumentException("Paramètres de retour ambigus.");
            }
        }
        return values;
    }

    static String encode(Map<String, String> values) {
        // Uses form encoding, where a space becomes '+'; the order of pairs follows the map's
        // iteration order.
        return values.entrySet().stream().map(entry ->
                URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static String randomValue() {
        // 32 bytes give a 43-character unpadded base64url string.
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * The S256 challenge is the unpadded base64url SHA-256 of the verifier's UTF-8 bytes, 43
     * characters for a 32-byte digest.
     */
    static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(bytes(verifier)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(exception);
        }
    }

    @FunctionalInterface
    interface Transport {
        /**
         * httpTransport supplies the default; whatever is given to the package constructor serves
         * token, license and profile calls.
         */
        Response send(HttpRequest request) throws IOException, InterruptedException;
    }

    record Response(int statusCode, String body) {
        /**
         * Omits the body so printed responses do not expose tokens.
         */
        @Override public String toString() { return "Response[statusCode=" + statusCode + "]"; }
    }
}

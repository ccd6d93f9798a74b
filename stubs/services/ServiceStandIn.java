/*
 * Stand-in for the Microsoft, Xbox Live and Minecraft Services sign-in services and for the game
 * server's status (see README): none of them can be reached from this machine. It listens on
 * 127.0.0.1 only: HTTPS on port 443 with the keystore given, answering what the launcher sends,
 * and the Minecraft status protocol on port 25565. Tokens are random and only those it issued are
 * accepted. A device code approves itself on the second poll, since nobody can type it anywhere.
 *
 * java stubs/services/ServiceStandIn.java KEYSTORE PASSWORD [PLAYER [ONLINE [MAX]]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServiceStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Device codes and how often each was polled. */
    private final Map<String, Integer> deviceCodes = new ConcurrentHashMap<>();
    /** Authorization codes and the scope they were asked with. */
    private final Map<String, String> authorizationCodes = new ConcurrentHashMap<>();
    private final Set<String> microsoftTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** Xbox Live and XSTS tokens, each with its user hash. */
    private final Map<String, String> xboxTokens = new ConcurrentHashMap<>();
    private final Map<String, String> xstsTokens = new ConcurrentHashMap<>();
    private final Set<String> minecraftTokens = ConcurrentHashMap.newKeySet();
    private final String player;
    private final int online;
    private final int max;

    private ServiceStandIn(String player, int online, int max) {
        this.player = player;
        this.online = online;
        this.max = max;
    }

    public static void main(String[] arguments) throws Exception {
        var standIn = new ServiceStandIn(arguments.length > 2 ? arguments[2] : "Joueur",
                arguments.length > 3 ? Integer.parseInt(arguments[3]) : 3,
                arguments.length > 4 ? Integer.parseInt(arguments[4]) : 20);
        char[] password = arguments[1].toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(arguments[0])) {
            keys.load(input, password);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        var https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", standIn::handle);
        var status = new ServerSocket(25565, 50, java.net.InetAddress.getByName("127.0.0.1"));
        https.start();
        System.out.println("Stand-in listening on 127.0.0.1:443 and 127.0.0.1:25565");
        while (true) {
            Socket client = status.accept();
            Thread.ofVirtual().start(() -> standIn.answerStatus(client));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getRawPath();
            String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                    .replaceFirst("^Bearer ", "");
            switch (path) {
                case "/oauth20_connect.srf" -> deviceCode(exchange);
                case "/oauth20_token.srf", "/consumers/oauth2/v2.0/token" -> token(exchange, form(body));
                case "/consumers/oauth2/v2.0/authorize" -> authorize(exchange,
                        form(exchange.getRequestURI().getRawQuery()));
                case "/user/authenticate" -> xbox(exchange,
                        microsoftTokens.contains(field(body, "RpsTicket").replaceFirst("^d=", "")), null);
                case "/xsts/authorize" -> xbox(exchange, false, xboxTokens.get(field(body, "UserTokens")));
                case "/authentication/login_with_xbox" -> minecraftLogin(exchange, field(body, "identityToken"));
                case "/entitlements/license" -> answer(exchange, minecraftTokens.contains(bearer) ? 200 : 401,
                        "{\"items\":[{\"name\":\"product_minecraft\",\"signature\":\"stand-in\"},"
                                + "{\"name\":\"game_minecraft\",\"signature\":\"stand-in\"}]}");
                // The id is a name-based (MD5) UUID of the player name without dashes, so one name
                // always gives one id. The real profile gives the account's own id and also lists
                // skins and capes.
                case "/minecraft/profile" -> answer(exchange, minecraftTokens.contains(bearer) ? 200 : 401,
                        "{\"id\":\"" + UUID.nameUUIDFromBytes(player.getBytes(StandardCharsets.UTF_8))
                                .toString().replace("-", "") + "\",\"name\":\"" + player + "\"}");
                default -> answer(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private void deviceCode(HttpExchange exchange) throws IOException {
        String deviceCode = token();
        deviceCodes.put(deviceCode, 0);
        var userCode = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            userCode.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        }
        answer(exchange, 200, "{\"device_code\":\"" + deviceCode + "\",\"user_code\":\"" + userCode
                + "\",\"verification_uri\":\"https://www.microsoft.com/link\",\"expires_in\":900,\"interval\":1}");
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String scope = form.getOrDefault("scope", "");
        switch (form.getOrDefault("grant_type", "")) {
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                Integer polls = deviceCodes.computeIfPresent(form.get("device_code"), (code, count) -> count + 1);
                if (polls == null) {
                    answer(exchange, 400, "{\"error\":\"expired_token\"}");
                } else if (polls == 1) {
                    answer(exchange, 400, "{\"error\":\"authorization_pending\"}");
                } else {
                    deviceCodes.remove(form.get("device_code"));
                    answer(exchange, 200, tokens(scope));
                }
            }
            case "refresh_token" -> {
                boolean known = refreshTokens.contains(String.valueOf(form.get("refresh_token")));
                answer(exchange, known ? 200 : 400, tokensOrInvalid(known, scope));
            }
            case "authorization_code" -> {
                String asked = authorizationCodes.remove(String.valueOf(form.get("code")));
                answer(exchange, asked == null ? 400 : 200, tokensOrInvalid(asked != null, asked));
            }
            default -> answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        }
    }

    private String tokensOrInvalid(boolean valid, String scope) {
        return valid ? tokens(scope) : "{\"error\":\"invalid_grant\"}";
    }

    /** A new Microsoft access token, and a refresh token only where the scope asks for one. */
    private String tokens(String scope) {
        String access = token();
        microsoftTokens.add(access);
        String answer = "{\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"" + scope
                + "\",\"access_token\":\"" + access + "\"";
        if (scope.contains("offline_access")) {
            String refresh = token();
            refreshTokens.add(refresh);
            answer += ",\"refresh_token\":\"" + refresh + "\"";
        }
        return answer + "}";
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String state = URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        String location;
        if ("fragment".equals(query.get("response_mode"))) {
            String access = token();
            microsoftTokens.add(access);
            location = query.get("redirect_uri") + "#access_token=" + access
                    + "&token_type=bearer&expires_in=3600&state=" + state;
        } else {
            String code = token();
            authorizationCodes.put(code, query.getOrDefault("scope", ""));
            location = query.get("redirect_uri") + "?code=" + code + "&state=" + state;
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /** Xbox Live (known Microsoft token) or XSTS (user hash of a known Xbox Live token). */
    private void xbox(HttpExchange exchange, boolean liveTicket, String xstsHash) throws IOException {
        if (!liveTicket && xstsHash == null) {
            answer(exchange, 401, "");
            return;
        }
        String token = token();
        String hash = liveTicket ? token().substring(0, 16) : xstsHash;
        (liveTicket ? xboxTokens : xstsTokens).put(token, hash);
        answer(exchange, 200, "{\"Token\":\"" + token + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"" + hash + "\"}]}}");
    }

    private void minecraftLogin(HttpExchange exchange, String identity) throws IOException {
        Matcher parts = Pattern.compile("XBL3\\.0 x=([^;]+);(.+)").matcher(identity);
        if (!parts.matches() || !parts.group(1).equals(xstsTokens.get(parts.group(2)))) {
            answer(exchange, 401, "");
            return;
        }
        String token = token();
        minecraftTokens.add(token);
        answer(exchange, 200, "{\"username\":\"" + UUID.randomUUID() + "\",\"access_token\":\"" + token
                + "\",\"token_type\":\"Bearer\",\"expires_in\":86400}");
    }

    /** Reads the handshake and the status request, then answers one status packet. */
    private void answerStatus(Socket client) {
        // Only one status packet is sent before the socket closes. A real server also answers the
        // ping packet that may follow, but this one never does.
        try (client) {
            var input = new DataInputStream(client.getInputStream());
            input.readNBytes(readVarInt(input));
            input.readNBytes(readVarInt(input));
            // Only the player counts come from the arguments. Version, protocol and description
            // are fixed, and there is no favicon or player sample as a real server may send.
            byte[] json = ("{\"version\":{\"name\":\"1.21.1\",\"protocol\":767},\"players\":{\"max\":" + max
                    + ",\"online\":" + online + "},\"description\":{\"text\":\"MoonfieldCraft\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            var body = new ByteArrayOutputStream();
            writeVarInt(body, 0);
            writeVarInt(body, json.length);
            body.writeBytes(json);
            var packet = new ByteArrayOutputStream();
            writeVarInt(packet, body.size());
            body.writeTo(packet);
            packet.writeTo(client.getOutputStream());
        } catch (IOException ignored) {
            // A probe that connects and leaves gets no answer.
        }
    }

    private static int readVarInt(InputStream input) throws IOException {
        int value = 0;
        for (int position = 0; position < 35; position += 7) {
            int read = input.read();
            if (read < 0) {
                throw new IOException("end of stream");
            }
            value |= (read & 0x7f) << position;
            if ((read & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        while ((value & ~0x7f) != 0) {
            output.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** The first string value of a JSON field, also inside an array, with its Unicode escapes decoded. */
    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(value.group(1)).replaceAll(escape ->
                Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16)))) : "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}

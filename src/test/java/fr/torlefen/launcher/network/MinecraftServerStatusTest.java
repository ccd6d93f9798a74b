/*
 * Checks the status client against a one-shot fake server on the loopback interface. The fake
 * server reads the handshake and status request, each framed by a VarInt length, then writes a
 * prepared answer. The status helper frames a JSON text into such an answer. Tests check that
 * player counts are read, and that duplicate keys, negative counts and truncated packets raise
 * IOException.
 */
package fr.torlefen.launcher.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MinecraftServerStatusTest {
    /** Answers one status query with the given bytes, after reading the client's two packets. */
    private static MinecraftServerStatus.Result query(byte[] answer) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // query. The socket closes when query returns.
        try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The fake server reads exactly two length-prefixed packets before answering. The
            // client's two writes must therefore arrive complete before the answer is sent.
            Thread.ofVirtual().start(() -> {
                try (var client = server.accept()) {
                    InputStream input = client.getInputStream();
                    input.readNBytes(varInt(input));
                    input.readNBytes(varInt(input));
                    client.getOutputStream().write(answer);
                } catch (IOException ignored) {
                    // The client's assertion reports the failure.
                }
            });
            return MinecraftServerStatus.query("127.0.0.1", server.getLocalPort(), 2_000);
        }
    }

    /**
     * Decodes a VarInt: 7 bits per byte, lowest group first, and a set high bit means another byte
     * follows. For example 0xAC 0x02 gives 0x2C | (2 << 7) = 44 + 256 = 300.
     */
    private static int varInt(InputStream input) throws IOException {
        int value = 0;
        for (int position = 0; ; position += 7) {
            int read = input.read();
            value |= (read & 0x7f) << position;
            if ((read & 0x80) == 0) {
                return value;
            }
        }
    }

    /** A status packet; both lengths are written as two-byte VarInts, which the reader accepts. */
    private static byte[] status(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        var body = new ByteArrayOutputStream();
        // Packet id 0 is the status response.
        body.write(0);
        // A length of 50 is written as 0xB2 0x00, which is longer than needed but still a valid
        // VarInt. Two bytes only hold lengths below 16384.
        body.write(text.length & 0x7f | 0x80);
        body.write(text.length >> 7);
        body.writeBytes(text);
        var packet = new ByteArrayOutputStream();
        packet.write(body.size() & 0x7f | 0x80);
        packet.write(body.size() >> 7);
        packet.writeBytes(body.toByteArray());
        return packet.toByteArray();
    }

    @Test
    void countersAreRead() throws IOException {
        var result = query(status("{\"version\":{\"name\":\"1.21.1\"},\"players\":{\"max\":50,\"online\":7},"
                + "\"description\":{\"text\":\"MoonfieldCraft\"}}"));
        // Result takes online first, then max: 7 players online out of 50.
        assertEquals(new MinecraftServerStatus.Result(7, 50), result);
    }

    @Test
    void malformedAnswersAreRefused() {
        assertThrows(IOException.class, () -> query(status(
                "{\"players\":{\"max\":5,\"online\":1},\"players\":{\"max\":5,\"online\":1}}")));
        assertThrows(IOException.class, () -> query(status("{\"players\":{\"max\":5,\"online\":-1}}")));
        byte[] whole = status("{\"players\":{\"max\":5,\"online\":1}}");
        // Dropping the last 4 bytes cuts the JSON text short, so the client sees fewer bytes than
        // the lengths promise.
        byte[] truncated = new byte[whole.length - 4];
        System.arraycopy(whole, 0, truncated, 0, truncated.length);
        assertThrows(IOException.class, () -> query(truncated));
    }
}

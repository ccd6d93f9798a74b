/*
 * Queries a Minecraft server's status over a raw TCP socket and extracts the online and maximum
 * player counts. query opens the socket, sends a handshake and a status request in one write, then
 * reads one length-prefixed response packet, with connect and every read bounded by a single
 * deadline that remainingMillis turns into per-call timeouts. readStatus checks the packet id and
 * the inner string length, decodes the UTF-8 JSON and walks it with a streaming JsonReader,
 * handing the players object to readPlayers and each counter to readCount. readVarInt and
 * writeVarInt handle the 7-bit variable-length integers used for lengths and ids. Every malformed,
 * truncated or late response ends in an IOException.
 */
package fr.torlefen.launcher.network;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class MinecraftServerStatus {
    public static final String HOST = "play.server.example";
    private static final int PORT = 25_565;
    private static final int PROTOCOL = 767;
    private static final int TIMEOUT_MILLIS = 2_500;
    /**
     * Caps the declared response length so a large length prefix cannot make readNBytes allocate
     * or wait for an oversized buffer.
     */
    private static final int MAX_PACKET_BYTES = 98_311;

    /**
     * Both counters are non-negative, since readCount rejects negative values before a Result is
     * built.
     */
    public record Result(int playersOnline, int maxPlayers) {
    }

    private MinecraftServerStatus() {
    }

    public static Result query() throws IOException {
        return query(HOST, PORT, TIMEOUT_MILLIS);
    }

    /**
     * The timeout covers connecting and every read; writing the request is not bounded by it.
     */
    static Result query(String host, int port, int timeoutMillis) throws IOException {
        var address = new InetSocketAddress(host, port);
        // The deadline is computed once, so connect and all reads share the same 2500 ms budget
        // instead of each getting the full timeout.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try (var socket = new Socket()) {
            socket.connect(address, remainingMillis(deadline));

            sendStatusRequest(socket, host, port);

            // Each read gets only the time left before the overall deadline.
            var input = new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read() throws IOException {
                    // readVarInt uses this single-byte read, while readNBytes goes through the
                    // array read below, so both paths reset the socket timeout.
                    socket.setSoTimeout(remainingMillis(deadline));
                    return in.read();
                }

                @Override
                public int read(byte[] target, int offset, int length) throws IOException {
                    socket.setSoTimeout(remainingMillis(deadline));
                    return in.read(target, offset, length);
                }
            };
            // The first VarInt counts the packet id plus body; fewer than 2 bytes cannot hold the
            // id and the string length that readStatus expects.
            int packetLength = readVarInt(input);
            if (packetLength < 2 || packetLength > MAX_PACKET_BYTES) {
                throw new IOException("Taille de réponse Minecraft invalide");
            }
            // readNBytes keeps reading until packetLength bytes or end of stream, so a shorter
            // array means the server closed the connection early.
            var payload = input.readNBytes(packetLength);
            if (payload.length != packetLength) {
                throw new EOFException("Réponse Minecraft incomplète");
            }
            return readStatus(payload);
        }
    }

    /**
     * Both packets go into one buffer and leave in a single write. The handshake body is, in
     * order: id, protocol, host length and bytes, port, next state.
     */
    private static void sendStatusRequest(Socket socket, String host, int port) throws IOException {
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        // Handshake packet (id 0) asking for the status state (1).
        var data = new ByteArrayOutputStream();
        writeVarInt(data, 0);
        writeVarInt(data, PROTOCOL);
        writeVarInt(data, hostBytes.length);
        data.writeBytes(hostBytes);
        // writeShort emits the low 16 bits big-endian, so port 25565 becomes the bytes 0x63 0xDD.
        new DataOutputStream(data).writeShort(port);
        writeVarInt(data, 1);

        var packet = new ByteArrayOutputStream();
        // The length prefix counts only the handshake body, so it can be written only after the
        // body is complete.
        writeVarInt(packet, data.size());
        data.writeTo(packet);
        // Status request packet: length 1, id 0.
        packet.write(1);
        packet.write(0);
        packet.writeTo(socket.getOutputStream());
    }

    private static Result readStatus(byte[] payload) throws IOException {
        var packet = new ByteArrayInputStream(payload);
        // Operands run left to right and || stops early, so the string length is read only after
        // an id of 0, and available() is measured after that length's own bytes are consumed;
        // trailing or missing bytes both fail.
        if (readVarInt(packet) != 0 || readVarInt(packet) != packet.available()) {
            throw new IOException("Paquet de statut Minecraft invalide");
        }

        // A fresh CharsetDecoder reports malformed UTF-8 by throwing CharacterCodingException, an
        // IOException, instead of silently inserting replacement characters.
        String json = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(packet.readAllBytes()))
                .toString();
        // The limit counts decoded chars, not bytes: at most 32767.
        if (json.length() > Short.MAX_VALUE) {
            throw new IOException("Réponse JSON Minecraft trop longue");
        }

        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            Result result = null;
            reader.beginObject();
            while (reader.hasNext()) {
                // Only the top-level "players" key is read and other values are skipped whole; a
                // second "players" key is rejected rather than overwriting the first.
                if (!reader.nextName().equals("players")) {
                    reader.skipValue();
                } else if (result == null) {
                    result = readPlayers(reader);
                } else {
                    throw new IOException("Compteurs Minecraft en double");
                }
            }
            reader.endObject();
            // After the object closes, peek must see END_DOCUMENT, so content after the object is
            // rejected just like a missing players entry.
            if (result == null || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Compteurs Minecraft indisponibles");
            }
            return result;
        } catch (IllegalStateException | NumberFormatException e) {
            throw new IOException("Statut Minecraft invalide", e);
        }
    }

    private static Result readPlayers(JsonReader reader) throws IOException {
        // -1 means "not seen yet"; readCount relies on it to detect a repeated key.
        int online = -1;
        int maximum = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "online" -> online = readCount(reader, online);
                case "max" -> maximum = readCount(reader, maximum);
                default -> reader.skipValue();
            }
        }
        reader.endObject();
        if (online < 0 || maximum < 0) {
            throw new IOException("Compteurs Minecraft incomplets");
        }
        return new Result(online, maximum);
    }

    private static int readCount(JsonReader reader, int current) throws IOException {
        // A current value of 0 or more means the key already appeared once; strings, booleans and
        // nulls fail the NUMBER check.
        if (current >= 0 || reader.peek() != JsonToken.NUMBER) {
            throw new IOException("Compteur Minecraft invalide");
        }
        // nextString returns the number's literal text, so "5.0" or a value beyond int range
        // throws NumberFormatException, which readStatus converts.
        int value = Integer.parseInt(reader.nextString());
        if (value < 0) {
            throw new IOException("Compteur Minecraft négatif");
        }
        return value;
    }

    /**
     * connect and setSoTimeout treat 0 as "wait forever", so the result is clamped to at least 1:
     * 400000 ns left gives 1 ms, not 0. The int cast cannot overflow because the remainder never
     * exceeds the original timeout.
     */
    private static int remainingMillis(long deadline) throws SocketTimeoutException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            throw new SocketTimeoutException("Délai de réponse Minecraft dépassé");
        }
        return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    private static int readVarInt(InputStream input) throws IOException {
        int value = 0;
        // At most five bytes are read, at bit positions 0, 7, 14, 21 and 28.
        for (int position = 0; position < 32; position += 7) {
            int read = input.read();
            if (read < 0) {
                throw new EOFException("Paquet Minecraft interrompu");
            }
            // Only the low 4 bits of the fifth byte fit in 32 bits, so higher bits or a
            // continuation flag end in the error; FF FF FF FF 0F decodes to -1.
            if (position == 28 && (read & 0xf0) != 0) {
                break;
            }
            // Groups are little-endian: the first byte supplies the lowest 7 bits.
            value |= (read & 0x7f) << position;
            if ((read & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt Minecraft invalide");
    }

    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        // The unsigned shift makes negative values end after five bytes instead of looping
        // forever; 300 is written as 0xAC 0x02.
        while ((value & ~0x7f) != 0) {
            output.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }
}

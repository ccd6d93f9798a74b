/*
 * Outside Windows the remembered session store keeps nothing: load gives null, even for a file
 * with the right header, save fails with a message, and clear and exists still work on the folder.
 */
package fr.torlefen.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * Skipped on Windows, since the test expects the refusal that save gives on other systems.
 */
@DisabledOnOs(OS.WINDOWS)
class RememberedMicrosoftSessionTest {
    private static final String CLIENT = OpenAuthMicrosoftSignIn.STORAGE_ID;

    @TempDir
    Path directory;

    @Test
    void outsideWindowsNothingIsRememberedAndClearStillWorks() throws IOException {
        var remembered = new RememberedMicrosoftSession(directory);
        assertNull(remembered.load(CLIENT));

        // A file written for another application, with the store's header.
        var other = UUID.randomUUID();
        // The buffer is 40 bytes, of which the three longs fill the first 24 and the last 16 stay
        // zero, so the file carries the store's header but another client's identifier.
        Files.write(directory.resolve(RememberedMicrosoftSession.FILE_NAME), ByteBuffer.allocate(40)
                .putLong(6437143941821247537L).putLong(other.getMostSignificantBits())
                .putLong(other.getLeastSignificantBits()).array());
        assertNull(remembered.load(CLIENT));

        assertEquals("La mémorisation du compte Microsoft est réservée à Windows.",
                assertThrows(IOException.class, () -> remembered.save(CLIENT, "refresh-token")).getMessage());
        // clear removes the file written above even though save failed, so exists turns false.
        remembered.clear();
        assertFalse(remembered.exists());
    }
}

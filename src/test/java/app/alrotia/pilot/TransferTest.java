/*
 * Checks the limits that Transfer and Beta enforce on outside input: photo size in copy, line
 * length and byte content in readLine, and the exact layout validate demands of a session line.
 * Each case runs on in-memory streams, and a refusal is recognised by the message of the
 * IOException it throws.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class TransferTest {
    /** A source of that many zero bytes. */
    static Transfer.Source zeros(long size) {
        // Each call to the source opens a fresh stream with its own count, so large sizes can be
        // fed to copy without allocating them.
        return () -> new InputStream() {
            long left = size;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                // The cast cannot overflow because the minimum is at most length, which is an int.
                int count = (int) Math.min(length, left);
                left -= count;
                return count;
            }
        };
    }

    @Test public void copyRefusesEmptyAndOversizedPhotos() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // 100L << 20 is 104,857,600 bytes; copy accepts exactly that and returns the count, so the
        // limit is inclusive and one byte more is refused.
        assertEquals(100L << 20, Transfer.copy(zeros(100L << 20), null, digest));
        assertEquals("Photo exceeds 100 MB", assertThrows(IOException.class,
                () -> Transfer.copy(zeros((100L << 20) + 1), null, digest)).getMessage());
        assertEquals("Empty photo", assertThrows(IOException.class, () -> Transfer.copy(zeros(0), null, digest)).getMessage());
    }

    static InputStream text(String value) { return new ByteArrayInputStream(value.getBytes(StandardCharsets.ISO_8859_1)); }

    @Test public void readLineRefusesControlBytesEndOfStreamAndLongLines() throws Exception {
        // 119 characters plus the newline pass while 120 fail, which pins the length limit between
        // them.
        assertEquals("x".repeat(119), Transfer.readLine(text("x".repeat(119) + "\n")));
        assertEquals("Invalid PC response", assertThrows(IOException.class, () -> Transfer.readLine(text("a\tb\n"))).getMessage());
        assertEquals("Invalid PC response", assertThrows(IOException.class, () -> Transfer.readLine(text("abc"))).getMessage());
        assertEquals("Invalid header", assertThrows(IOException.class, () -> Transfer.readLine(text("x".repeat(120) + "\n"))).getMessage());
    }

    @Test public void validateRefusesMalformedAndUnsignedLines() {
        String hash = "a".repeat(64), serial = "b".repeat(32), sig = Base64.getEncoder().encodeToString(new byte[256]);
        String good = "flow3 " + hash + " " + serial + " 1700000000 1700086400 open " + sig + " " + sig + " " + sig;
        for (String line : new String[] {
                good, good + " ", good.replace("flow3", "flow2"), good.replace(" open ", " shut "),
                good.replace(hash, "A".repeat(64)), good.replace(serial, "b".repeat(31)),
                good.replace("1700000000", "170000000"), good.replace("open ", "open  ")})
            assertEquals(Beta.ERROR, assertThrows(IOException.class, () -> Beta.validate(line, "nonce", 1700000000)).getMessage());
    }
}

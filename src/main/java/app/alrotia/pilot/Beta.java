/*
 * Runs a signed handshake over a byte stream: handshake sends a random nonce, reads one reply line
 * and passes it to validate. validate checks the line's layout, a signature by the configured key,
 * a time window, that field 1 is the SHA-256 of an embedded second key, and that second key's
 * signature over the nonce. Any failure after the nonce is sent raises IOException with ERROR, and
 * success returns that digest.
 */
package app.alrotia.pilot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/** Signed session handshake and its signature checks. */
final class Beta {
    static final String ERROR = "请检查电脑测试资格并更新两端软件。";

    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.US_ASCII); }

    /**
     * Accepts only a 256-byte key whose top bit is set, which is a 2048-bit RSA modulus read as
     * unsigned, pairs it with exponent 65537 and checks a SHA256withRSA signature over the
     * message's ASCII bytes.
     */
    static void verify(byte[] key, String message, String signature) throws Exception {
        if (key.length != 256 || (key[0] & 0x80) == 0) throw new IOException(ERROR);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new RSAPublicKeySpec(new BigInteger(1, key), BigInteger.valueOf(65537)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(bytes(message));
        if (!verifier.verify(Base64.getDecoder().decode(signature))) throw new IOException(ERROR);
    }

    static void validate(String challenge, String nonce, long now) throws Exception {
        String[] fields = challenge.split(" ", -1);
        // Nine space-separated fields are required, and the -1 limit keeps empty fields, so
        // doubled or trailing spaces change the count and fail. Fields 0 to 5 form the payload
        // signed in field 6, field 7 is a second Base64 key and field 8 is that key's signature.
        if (fields.length != 9 || !fields[0].equals("flow3") || !fields[5].equals("open") ||
            !fields[1].matches("[a-f0-9]{64}") || !fields[2].matches("[a-f0-9]{32}") ||
            !fields[3].matches("[0-9]{10}") || !fields[4].matches("[0-9]{10}")) throw new IOException(ERROR);
        String payload = String.join(" ", Arrays.copyOf(fields, 6));
        verify(Base64.getDecoder().decode(FlowConfig.KEY), payload, fields[6]);
        long rotation = Long.parseLong(fields[3]);
        long expiration = Long.parseLong(fields[4]);
        // Times are in seconds. The window opens 300 seconds before rotation, closes at expiration
        // (exclusive) and may span at most 604800 seconds; rotation 1000 and expiration 2000
        // accept now from 700 to 1999.
        if (now < rotation - 300 || now >= expiration || expiration <= rotation ||
            expiration - rotation > 7 * 24 * 60 * 60) throw new IOException(ERROR);
        String computing = String.format(Locale.ROOT, "%064x",
            new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(fields[7]))));
        if (!fields[1].equals(computing)) throw new IOException(ERROR);
        // The second key must sign this session's nonce together with the signed payload and its
        // signature.
        verify(Base64.getDecoder().decode(fields[7]), "proof3 " + nonce + " " + payload + " " + fields[6], fields[8]);
    }

    static String handshake(InputStream input, OutputStream output) throws IOException {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Transfer.line(output, "FLOW3 " + nonce);
        try {
            StringBuilder line = new StringBuilder();
            // Reading byte by byte consumes nothing past the newline; 1600 bytes without one, end
            // of stream or any byte outside printable ASCII fails.
            while (line.length() < 1600) {
                int value = input.read();
                if (value == '\n') {
                    validate(line.toString(), nonce, System.currentTimeMillis() / 1000);
                    return line.toString().split(" ")[1];
                }
                if (value < 32 || value > 126) break;
                line.append((char) value);
            }
        } catch (Exception error) { throw new IOException(ERROR, error); }
        throw new IOException(ERROR);
    }
}

/*
 * Stand-in for the computer program that PhotoDesk Flow talks to; the real one is not available
 * here. It answers the discovery datagram "FLOW3?" on UDP port 42731 with "FLOW3!" and takes TCP
 * connections on port 42732, where it reads the "FLOW3 <nonce>" line of Beta.handshake and answers
 * with one line of the expected layout. It holds no signing key, so that line carries no valid
 * signature and the app's beta-eligibility check refuses it. It listens on 127.0.0.1 only.
 * Start: java stubs/Computer.java
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

public class Computer {
    public static void main(String[] args) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, 42731));
        ServerSocket tcp = new ServerSocket(42732, 50, local);
        new Thread(() -> {
            byte[] buffer = new byte[64];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    udp.receive(request);
                    if (!"FLOW3?".equals(new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII))) continue;
                    byte[] reply = "FLOW3!".getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    System.out.println("discovery from " + request.getAddress().getHostAddress());
                } catch (Exception error) { System.out.println("discovery failed: " + error); }
            }
        }).start();
        System.out.println("computer stand-in ready on 127.0.0.1:42731/udp and :42732/tcp");
        while (true) {
            try (Socket client = tcp.accept()) {
                client.setSoTimeout(10_000);
                String hello = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                System.out.println("handshake: " + hello);
                if (hello == null || !hello.startsWith("FLOW3 ")) continue;
                OutputStream out = client.getOutputStream();
                out.write((unsigned() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception error) { System.out.println("connection failed: " + error); }
        }
    }

    /** A session line in the expected layout whose two signatures are random bytes. */
    static String unsigned() throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] session = new byte[256], signature = new byte[256], proof = new byte[256], id = new byte[16];
        random.nextBytes(session); random.nextBytes(signature); random.nextBytes(proof); random.nextBytes(id);
        StringBuilder digest = new StringBuilder(), serial = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(session)) digest.append(String.format("%02x", b));
        for (byte b : id) serial.append(String.format("%02x", b));
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder base64 = Base64.getEncoder();
        return "flow3 " + digest + " " + serial + " " + now + " " + (now + 86_400) + " open " +
            base64.encodeToString(signature) + " " + base64.encodeToString(session) + " " + base64.encodeToString(proof);
    }
}

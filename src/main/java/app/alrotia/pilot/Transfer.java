/*
 * Moves photos between the phone and a computer over TCP port 42732, after finding computers by
 * UDP broadcast on port 42731. send, link, sync and receive each open one socket and run
 * Beta.handshake. They then exchange newline-terminated ASCII lines and single status bytes: 1
 * accepts, 3 means the computer already has a photo, and 2 closes a batch. Outgoing photos go
 * through copy twice, once to hash and size them and once to stream them. link returns the
 * identity and credential that sync later takes as its binding string.
 */
package app.alrotia.pilot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Transfer {
    /**
     * A Source must be reopenable, because copy opens it once per pass.
     */
    interface Source { InputStream open() throws IOException; }
    static final int LIMIT = 10000;
    static class Photo { Source source; int group; String type; Photo(Source s, int g, String t) { source = s; group = g; type = t; } }
    interface Reporter { void show(String text); }
    /**
     * open is called for each received photo, and finish follows each one with its success flag.
     */
    interface Sink { OutputStream open(int ordinal, int group, String type) throws IOException; void finish(boolean ok) throws IOException; }

    /**
     * Probes base and, unless base is loopback, every interface broadcast address, then collects
     * answering addresses for about 1.4 seconds. The 400 ms receive timeout only lets the loop
     * recheck the deadline. The LinkedHashSet drops duplicate replies and keeps arrival order.
     */
    static Set<String> discover(InetAddress base) throws IOException {
        Set<String> found = new LinkedHashSet<>(); try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true); Set<InetAddress> targets = new HashSet<>(); targets.add(base);
            if (!base.isLoopbackAddress()) for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InterfaceAddress a : net.getInterfaceAddresses()) if (a.getBroadcast() != null) targets.add(a.getBroadcast());
            byte[] request = "FLOW3?".getBytes(StandardCharsets.US_ASCII);
            // A failed send to one target is ignored so the others are still probed.
            for (InetAddress target : targets) try { socket.send(new DatagramPacket(request, request.length, target, 42731)); } catch (IOException ignored) { }
            socket.setSoTimeout(400); long deadline = System.nanoTime() + 1_400_000_000L;
            while (System.nanoTime() < deadline) {
                DatagramPacket reply = new DatagramPacket(new byte[32], 32);
                try { socket.receive(reply); } catch (SocketTimeoutException ignored) { continue; }
                if ("FLOW3!".equals(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII)))
                    found.add(reply.getAddress().getHostAddress());
            }
        } return found;
    }

    /**
     * With out null it only hashes, otherwise it only writes; either way it returns the byte
     * count. 100L << 20 is 104,857,600 bytes, and going past it or reading nothing throws.
     */
    static long copy(Source source, OutputStream out, MessageDigest digest) throws IOException {
        long total = 0; try (InputStream in = source.open()) { if (in == null) throw new IOException("Cannot open photo");
            byte[] buffer = new byte[65536]; int n;
            while ((n = in.read(buffer)) != -1) { total += n; if (total > 100L << 20) throw new IOException("Photo exceeds 100 MB");
                if (out != null) out.write(buffer, 0, n); else digest.update(buffer, 0, n); }
        } if (total == 0) throw new IOException("Empty photo"); return total;
    }

    static void send(String host, List<Photo> photos, Reporter reporter, String sessionToken) throws Exception {
        if (photos.isEmpty() || photos.size() > LIMIT) throw new IOException("请选择 1 到 10,000 张照片");
        // The pattern checks shape only: four dot-separated groups of one to three digits.
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("Enter the computer IPv4 address");
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, 42732), 5000); s.setSoTimeout(90000);
            OutputStream out = new BufferedOutputStream(s.getOutputStream()); InputStream in = s.getInputStream();
            // The pin ranges from 100000 to 999999 and is shown so the user can match it on the
            // computer before the header is accepted.
            Beta.handshake(in, out); int pin = new SecureRandom().nextInt(900000) + 100000;
            reporter.show("请在电脑确认 " + pin + " ");
            line(out, "ALROTIA2 " + photos.size() + " " + pin + " " + sessionToken);
            if (in.read() != 1) throw new IOException("Not accepted"); int index = 0, skipped = 0;
            for (Photo photo : photos) { index++; reporter.show("发送中 " + index + " / " + photos.size());
                // The first pass hashes and sizes the photo without sending it. The header then
                // gives size and SHA-256, so the computer can answer 3 for a photo it already
                // holds.
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); long size = copy(photo.source, null, digest);
                line(out, photo.group + " " + photo.type + " " + size + " " + hex(digest.digest())); int decision = in.read();
                if (decision == 3) { skipped++; continue; } // already received
                if (decision != 1) throw new IOException("Could not resume. Check the PC.");
                // The second pass streams the bytes, and a length that differs from the first pass
                // aborts. The flush is needed because out is buffered and the reply comes only
                // after the full photo.
                if (copy(photo.source, out, null) != size) throw new IOException("Photo changed"); out.flush();
                if (in.read() != 1) throw new IOException("Photo verification failed"); }
            // After the last photo, the computer must close the batch with 2.
            if (in.read() != 2) throw new IOException("Check the batch on your PC"); reporter.show("Verified on PC • " + photos.size() + " 张照片 · " + skipped + " resumed"); } }

    /**
     * Writes two lowercase digits per byte; for example, bytes 0x0a and 0xff give "0aff".
     */
    static String hex(byte[] value) { StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.US, "%02x", item)); return out.toString(); }

    /**
     * Returns "identity credential", the binding that sync splits on a space; the credential must
     * be exactly 32 lowercase hex characters.
     */
    static String link(String host, String pairingCode, Reporter reporter) throws Exception {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, 42732), 5000); s.setSoTimeout(90000);
            InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
            String computer = Beta.handshake(in, out); int pin = new SecureRandom().nextInt(900000) + 100000;
            reporter.show("请在电脑确认 " + pin + " "); line(out, "LINK8 " + pairingCode + " " + pin);
            String credential = readLine(in); if (!credential.matches("[a-f0-9]{32}")) throw new IOException("Not accepted");
            return computer + " " + credential; } }

    /**
     * Hashes every photo before connecting, always tagging it group 1. It then proves the pairing
     * by answering the computer's challenge with HMAC-SHA256 keyed by the stored credential.
     */
    static void sync(String host, String clientId, String binding, List<Photo> photos, Reporter reporter) throws Exception {
        List<String> entries = new ArrayList<>(); StringBuilder listBuilder = new StringBuilder();
        for (Photo photo : photos) { MessageDigest d = MessageDigest.getInstance("SHA-256");
            long size = copy(photo.source, null, d); String entry = "1 " + photo.type + " " + size + " " + hex(d.digest());
            entries.add(entry); listBuilder.append(entry).append('\n'); }
        // listDigest covers every entry line, including its newline, so a change in order, type,
        // size or hash changes it. snapshot is the first 32 hex characters of SHA-256 over
        // clientId followed by listDigest, so it stays the same for the same client and list.
        String listDigest = hex(MessageDigest.getInstance("SHA-256")
                .digest(listBuilder.toString().getBytes(StandardCharsets.US_ASCII)));
        String snapshot = hex(MessageDigest.getInstance("SHA-256").digest((clientId + listDigest)
                .getBytes(StandardCharsets.US_ASCII))).substring(0, 32);
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, 42732), 5000); s.setSoTimeout(90000);
            InputStream in = s.getInputStream(); OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] pairing = binding.split(" "); String computer = Beta.handshake(in, out);
            // Stops before authenticating if the handshake identity differs from the one saved at
            // link time.
            if (!computer.equals(pairing[0])) throw new IOException("电脑身份不匹配，已停止传输。");
            line(out, "SYNC8"); String challenge = readLine(in);
            String metadata = snapshot + " " + photos.size() + " " + listDigest;
            Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(
                    pairing[1].getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            // The MAC covers challenge, a space and metadata, while clientId and metadata
            // themselves travel alongside it.
            line(out, clientId + " " + metadata + " " + hex(mac.doFinal((challenge + " " + metadata)
                    .getBytes(StandardCharsets.US_ASCII))));
            if (in.read() != 1) throw new IOException("授权已失效，请移除设备后重新配对。");
            for (int index = 0; index < photos.size(); index++) {
                reporter.show("发送中 " + (index + 1) + " / " + photos.size()); line(out, entries.get(index));
                int decision = in.read(); if (decision == 3) continue; // already received
                if (decision != 1) throw new IOException("Could not resume. Check the PC.");
                if (copy(photos.get(index).source, out, null) != Long.parseLong(entries.get(index).split(" ")[2]))
                    throw new IOException("Photo changed"); out.flush();
                if (in.read() != 1) throw new IOException("Photo verification failed"); }
            if (in.read() != 2) throw new IOException("Check the batch on your PC"); } }

    /**
     * Accepts up to 120 printable ASCII characters before the newline. End of stream reads as -1
     * and fails the printable check, and a longer line fails as an invalid header.
     */
    static String readLine(InputStream in) throws IOException { StringBuilder out = new StringBuilder();
        while (out.length() < 120) { int value = in.read(); if (value == '\n') return out.toString();
            if (value < 32 || value > 126) throw new IOException("Invalid PC response"); out.append((char) value); }
        throw new IOException("Invalid header"); }

    static void receive(String host, Sink sink, Reporter reporter) throws Exception {
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("Enter the computer IPv4 address");
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, 42732), 5000); s.setSoTimeout(90000);
            // Buffered because readLine and the raw byte reads interleave, so every read must go
            // through this one stream.
            InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream();
            Beta.handshake(in, out); int pin = new SecureRandom().nextInt(900000) + 100000;
            reporter.show("请在电脑确认 " + pin + " "); line(out, "RETURN2 " + pin);
            if (in.read() != 1) throw new IOException("请在电脑上选图并确认"); int total = Integer.parseInt(readLine(in));
            if (total < 1 || total > LIMIT) throw new IOException("Invalid batch size"); byte[] buffer = new byte[65536];
            for (int i = 1; i <= total; i++) { reporter.show("正在接收 " + i + " / " + total); String head = readLine(in);
                // Header format: group 1 to 99999 without a leading zero, one of five types, a
                // size of up to nine digits, and a 64-digit SHA-256.
                if (!head.matches("[1-9][0-9]{0,4} (jpg|png|webp|heic|heif) [1-9][0-9]{0,8} [0-9a-f]{64}"))
                    throw new IOException("Invalid photo");
                String[] part = head.split(" "); int size = Integer.parseInt(part[2]), limit = 104857600;
                // 104,857,600 bytes is the same 100 MB cap that copy enforces on outgoing photos.
                if (size > limit) throw new IOException("Photo exceeds 100 MB"); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                boolean ok = false; try { try (OutputStream file = sink.open(i, Integer.parseInt(part[0]), part[1])) {
                    while (size > 0) { int n = in.read(buffer, 0, Math.min(size, buffer.length));
                        if (n < 0) throw new EOFException("Transfer interrupted"); file.write(buffer, 0, n); digest.update(buffer, 0, n); size -= n; } }
                    if (!hex(digest.digest()).equals(part[3]))
                        throw new IOException("Photo verification failed");
                    ok = true;
                } finally { sink.finish(ok); } out.write(1); }
            if (in.read() != 2) throw new IOException("Check your gallery"); reporter.show("已保存 " + total + " 张照片至 Pictures/AlroTia"); } }

    /**
     * Flushes each line so it reaches the computer before the caller blocks waiting for the reply.
     */
    static void line(OutputStream out, String text) throws IOException { out.write((text + "\n").getBytes(StandardCharsets.US_ASCII)); out.flush(); }
}

/*
 * Starts a stand-in from stubs/ the way the README does (java stubs/NAME.java), waits for its
 * ready line, collects what it prints and stops it by its process when the test class ends.
 */
package app.alrotia.pilot;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class StandIn extends ExternalResource {
    final String name;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Process process;

    StandIn(String name) { this.name = name; }

    @Override protected void before() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        String ready = lines.poll(60, TimeUnit.SECONDS);
        if (ready == null || !ready.contains("ready")) throw new IllegalStateException(name + " did not start: " + ready);
    }

    @Override protected void after() {
        process.destroy();
        try { process.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }
}

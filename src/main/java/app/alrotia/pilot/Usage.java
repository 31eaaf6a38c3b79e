/*
 * Counts per-day app runtime and active time in SharedPreferences while collection is on, and
 * posts the totals as JSON to a usage endpoint. A main-thread Runnable samples every five seconds
 * while running, adds the elapsed seconds to the day's counters and starts a flush at most once a
 * minute. A flush prunes old day keys, then a background thread uploads today and up to seven past
 * days and deletes past days once they are accepted. Turning collection on creates a random id;
 * turning it off drops the id and clears every stored preference.
 */
package app.alrotia.pilot;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;

final class Usage {
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Random id, and null means collection is off; it is volatile because the upload thread
     * rechecks it to stop when the id changes or is cleared.
     */
    private volatile String key;
    /**
     * last is the previous sample time, touch the last user interaction and next the earliest time
     * a flush may run, all in elapsedRealtime milliseconds.
     */
    private long last, touch, next;
    private boolean running, sending;
    private final Runnable sample = new Runnable() {
        public void run() {
            if (!running || !enabled()) return;
            long now = SystemClock.elapsedRealtime();
            // Caps each interval at five seconds, so a 12-second gap between samples adds only 5.
            int seconds = (int) Math.min(5, (now - last) / 1000);
            last = now;
            String day = day(0);
            int runtime = Math.min(86_400, prefs.getInt(day, 0) + seconds);
            // Counts the interval as active only if touch() was called within the last minute.
            int active = prefs.getInt(day + "a", 0) + (now - touch < 60_000 ? seconds : 0);
            prefs.edit().putInt(day, runtime).putInt(day + "a", Math.min(active, runtime)).apply();
            if (now >= next) flush();
            main.postDelayed(this, 5_000);
        }
    };

    Usage(SharedPreferences prefs) {
        this.prefs = prefs;
        this.key = prefs.getString("key", null);
    }

    /**
     * Returns the ISO yyyy-MM-dd date in UTC+8, shifted by offset days; these ten-character
     * strings are the day keys and sort in date order.
     */
    static String day(int offset) {
        return LocalDate.now(ZoneOffset.ofHours(8)).plusDays(offset).toString();
    }

    boolean enabled() {
        return key != null;
    }

    void touch() {
        touch = SystemClock.elapsedRealtime();
    }

    void set(boolean on) {
        if (on == enabled()) return;
        if (on) {
            key = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("key", key).putString("first", day(0)).apply();
            resume();
        } else {
            key = null;
            main.removeCallbacks(sample);
            prefs.edit().clear().apply();
        }
    }

    void resume() {
        running = true;
        touch();
        last = touch;
        // Resetting last keeps paused time from being counted, and next = 0 makes this first
        // sample flush.
        next = 0;
        main.removeCallbacks(sample);
        sample.run();
    }

    void pause() {
        if (enabled() && running) {
            main.removeCallbacks(sample);
            // Records the partial interval before pausing; the run reposts itself, so the
            // callbacks are removed again below.
            sample.run();
            flush();
        }
        running = false;
        main.removeCallbacks(sample);
    }

    static byte[] payload(String id, String day, int fresh, int runtime, int active) {
        String body = "{\"os\":\"Android\",\"version\":\"1.0.3\",\"day\":\"" + day + "\",\"id\":\"" + id +
                "\",\"fresh\":" + fresh + ",\"runtime\":" + runtime + ",\"active\":" + active +
                ",\"busy\":0,\"ok\":0,\"failed\":0,\"photos\":0}";
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private void flush() {
        next = SystemClock.elapsedRealtime() + 60_000;
        if (!enabled() || sending) return;
        String id = key;
        // Drop day entries older than a week.
        for (String k : prefs.getAll().keySet()) {
            // The short keys "key" and "first" are kept; day and day+"a" keys dated before seven
            // days ago compare lower and are removed.
            if (k.length() >= 10 && k.compareTo(day(-7)) < 0) {
                prefs.edit().remove(k).apply();
            }
        }
        sending = true;
        new Thread(() -> {
            try {
                // Stops early if collection was turned off or given a new id in the meantime.
                for (int i = 0; i <= 7 && id.equals(key); i++) {
                    String day = day(-i);
                    if (!prefs.contains(day)) continue;
                    int runtime = prefs.getInt(day, 0);
                    byte[] body = payload(id, day, day.equals(prefs.getString("first", "")) ? 1 : 0,
                            runtime, prefs.getInt(day + "a", 0));
                    HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("alrotia.usage", "https://telemetry.example/api/usage")).openConnection();
                    try {
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(7000);
                        c.setReadTimeout(7000);
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setFixedLengthStreamingMode(body.length);
                        c.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = c.getOutputStream()) {
                            out.write(body);
                        }
                        // Any reply other than 200 ends the loop, and the remaining days are sent
                        // on a later flush.
                        if (c.getResponseCode() != 200) break;
                        // Today is never removed, and a past day is kept if its runtime changed
                        // after it was read.
                        if (i > 0 && id.equals(key) && prefs.getInt(day, 0) == runtime) {
                            prefs.edit().remove(day).remove(day + "a").apply();
                        }
                    } finally {
                        c.disconnect();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared on the main thread, where flush reads it.
                main.post(() -> sending = false);
            }
        }, "optional-usage").start();
    }
}

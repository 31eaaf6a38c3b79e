package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    @ClassRule public static final StandIn COLLECTOR = new StandIn("Collector");
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("analytics", 0);

    /** Waits for the upload thread, then lets the main thread see that it ended. */
    static void uploaded() throws InterruptedException {
        // Each such thread is joined for up to ten seconds; the looper is idled afterwards so
        // results posted back to the main thread are applied.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("optional-usage")) thread.join(10_000);
        Ui.idle();
    }

    static String received(String part) throws InterruptedException {
        // Lines without part are consumed and skipped; it gives up only after ten seconds pass
        // with no new line.
        for (String line; (line = COLLECTOR.lines.poll(10, TimeUnit.SECONDS)) != null; )
            if (line.contains(part)) return line;
        throw new AssertionError("the collector received nothing with " + part);
    }

    @Test public void sharingCountsUploadsAndClearsWhenTurnedOff() throws Exception {
        Main main = Ui.launch();
        Ui.click(main, "分享使用统计（可选）");
        // Declining the prompt leaves sharing off; accepting it stores a 32-character hex id under
        // key.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.usage.enabled());
        Ui.click(main, "分享使用统计（可选）");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        String id = prefs.getString("key", "");
        assertTrue(id.matches("[0-9a-f]{32}"));
        uploaded();
        // Advancing the looper clock by sixty seconds gives the next upload a runtime of 60, the
        // value the expected payload carries.
        Ui.idle(Duration.ofSeconds(60));
        uploaded();
        assertEquals(new String(Usage.payload(id, Usage.day(0), 1, 60, 55), StandardCharsets.UTF_8),
                received("\"runtime\":60,"));
        Ui.click(main, "分享使用统计（可选）");
        assertFalse(main.usage.enabled());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test public void refusedUploadsKeepPastDaysAndDaysOlderThanSevenAreDropped() throws Exception {
        prefs.edit().putString("key", "k").putInt(Usage.day(-2), 30).putInt(Usage.day(-7), 20)
                .putInt(Usage.day(-8), 40).putInt(Usage.day(-8) + "a", 10).apply();
        Usage usage = new Usage(prefs);
        String collector = System.getProperty("alrotia.usage");
        // The socket is bound and closed before use, so its port refuses connections and the
        // upload fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("alrotia.usage", "http://127.0.0.1:" + closed.getLocalPort() + "/api/usage");
        }
        try {
            usage.resume();
            uploaded();
        } finally { System.setProperty("alrotia.usage", collector); }
        // After the failed upload, the days two and seven back keep their counts, while both
        // entries for the day eight back are gone.
        assertEquals(30, prefs.getInt(Usage.day(-2), 0));
        assertEquals(20, prefs.getInt(Usage.day(-7), 0));
        assertFalse(prefs.contains(Usage.day(-8)) || prefs.contains(Usage.day(-8) + "a"));
        usage.pause();
        uploaded();
        // With the collector address restored, pausing sends the kept day and then removes it from
        // the preferences.
        received("\"day\":\"" + Usage.day(-2) + "\"");
        assertFalse(prefs.contains(Usage.day(-2)));
    }

    @Test public void activeTimeNeverExceedsRuntime() throws Exception {
        prefs.edit().putString("key", "k").putInt(Usage.day(0), 86_400).putInt(Usage.day(0) + "a", 86_400).apply();
        new Usage(prefs).resume();
        uploaded();
        Ui.idle(Duration.ofSeconds(5));
        // Five more seconds of running leave the active count at 86,400, the value it started
        // with.
        assertEquals(86_400, prefs.getInt(Usage.day(0) + "a", 0));
    }
}

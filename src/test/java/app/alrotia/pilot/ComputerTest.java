/*
 * Drives Main through each feature that talks to the computer: finding it, sending, receiving,
 * linking a sync folder and a stored pairing. The Computer StandIn process runs for the whole
 * class, and Store.install registers a fresh provider before each test. Each test checks the
 * refusal text the job ends with. It also checks what is left behind in the preferences, the
 * persisted grants and the address field.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Set;

/** Every job that reaches the stand-in computer ends at the beta-eligibility check. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {
    @ClassRule public static final StandIn COMPUTER = new StandIn("Computer");
    /**
     * Built from Beta.ERROR behind the retry prefix, so the expected refusal follows that constant
     * rather than a copied string.
     */
    static final String REFUSED = "请重试 · " + Beta.ERROR;
    Store store;

    @Before public void install() { store = Store.install(); }

    String host(Main main) { return main.host.getText().toString(); }

    @Test public void findComputerFillsTheAddressOrAsksForIt() throws Exception {
        Main main = Ui.launch();
        Ui.click(main, "查找电脑");
        assertEquals("发送前请核对 IP 地址。", Ui.settle(main));
        assertEquals("127.0.0.1", host(main));
        // With the alrotia.broadcast property pointed elsewhere, the search is expected to find
        // nothing. The finally block restores the property so later tests in the same JVM still
        // find the computer.
        System.setProperty("alrotia.broadcast", "127.0.0.2");
        try {
            Ui.click(main, "查找电脑");
            assertEquals("未找到电脑，请输入电脑上显示的 IP 地址。", Ui.settle(main));
        } finally { System.setProperty("alrotia.broadcast", "127.0.0.1"); }
    }

    @Test public void sendChecksTheAddressThenIsRefused() throws Exception {
        Main main = Ui.launch();
        Ui.pick(main, store.add("a.jpg", "image/jpeg", 1, "DCIM", new byte[] {1}));
        // A three-part address is malformed, so the send must fail on the IPv4 prompt. The photo
        // picked first gives the send something to carry.
        main.host.setText("10.0.0");
        Ui.click(main, "发送 / 续传");
        assertEquals("请重试 · Enter the computer IPv4 address", Ui.settle(main));
        main.host.setText("127.0.0.1");
        Ui.click(main, "发送 / 续传");
        assertEquals(REFUSED, Ui.settle(main));
        // A refused send must not remember the address under the prefs key host.
        assertFalse(main.prefs.contains("host"));
    }

    @Test public void receiveWithoutAnAddressDiscoversFirst() throws Exception {
        Main main = Ui.launch();
        // No address is typed here, so the host field is expected to be filled by discovery before
        // the refusal arrives.
        Ui.click(main, "接收电脑照片  ↓");
        assertEquals(REFUSED, Ui.settle(main));
        assertEquals("127.0.0.1", host(main));
    }

    @Test public void linkingAFolderIsRefusedAndReleasesItsGrant() throws Exception {
        store.add("old.jpg", "image/jpeg", 1, "Sync", new byte[] {1});
        Main main = Ui.launch();
        Ui.click(main, "自动同步");
        Ui.settle(main);
        assertEquals("127.0.0.1", host(main));
        // Confirming leads to the folder picker, which is answered with the Sync tree. The request
        // must be the tree picker under request code 81.
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = Ui.answer(main, new Intent().setData(Store.tree("Sync")));
        assertEquals(81, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(REFUSED, Ui.settle(main));
        // After the refusal, neither a persisted URI grant nor a key preference may remain.
        assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(main.prefs.contains("key"));
    }

    @Test public void aPairingPausesResumesPollsAndIsRemoved() throws Exception {
        store.add("new.jpg", "image/jpeg", 1, "Sync", new byte[] {1});
        // Seeds sync8 as a saved, enabled pairing. It holds a 32-character hex id, a key of 64 hex
        // characters plus a space and the id, the host, the Sync tree and an empty seen set.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sync8", 0);
        prefs.edit().putString("id", "0123456789abcdef0123456789abcdef").putString("key", "e".repeat(64) + " 0123456789abcdef0123456789abcdef")
                .putString("host", "127.0.0.1").putString("tree", Store.tree("Sync").toString())
                .putStringSet("seen", Set.of()).putBoolean("enabled", true).apply();
        Main main = Ui.launch();
        // With a pairing stored, the sync line shows the host and the last 8 characters of the id.
        // From 0123456789abcdef0123456789abcdef that is 89abcdef.
        assertEquals("127.0.0.1  /  89abcdef  ·  请保持应用在前台", main.syncState.getText().toString());
        // Advancing the clock in two steps gives the pairing time to poll. The expected refusal
        // and the still-empty seen set show that no image was recorded.
        Ui.idle(Duration.ofMillis(2500));
        Ui.settle(main);
        Ui.idle(Duration.ofSeconds(10));
        assertEquals(REFUSED, Ui.settle(main));
        assertEquals(Set.of(), prefs.getStringSet("seen", null));
        // The positive button in the enabled-state dialog pauses sync: enabled turns false, the
        // button loses its suffix and the state line ends in the paused marker. The same steps on
        // the plain button then resume it.
        Ui.click(main, "自动同步  ·  已开启");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals("自动同步", main.syncButton.getText().toString());
        assertTrue(main.syncState.getText().toString().endsWith("已暂停"));
        Ui.click(main, "自动同步");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("enabled", false));
        Ui.click(main, "自动同步  ·  已开启");
        // The neutral button removes the pairing, clearing every sync8 preference and emptying the
        // address field.
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("", host(main));
    }
}

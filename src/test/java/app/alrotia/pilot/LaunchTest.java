/*
 * Launches a fresh Main and checks the first screen: item 1 with zero photos in the title, the
 * trusted Wi-Fi warning in the status line, and send disabled.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherActivityShowsTheFirstScreen() throws Exception {
        Main main = Ui.launch();
        assertEquals("商品 1   ·   0 张照片", main.title.getText().toString());
        assertEquals("仅在可信 Wi-Fi 下使用，传输未加密。", main.status.getText().toString());
        assertFalse(main.send.isEnabled());
    }
}

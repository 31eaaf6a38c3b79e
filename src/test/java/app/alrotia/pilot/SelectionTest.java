/*
 * Covers selecting photos in Main: the system photo picker, removing, splitting and reordering
 * thumbnails, paging the strip, moving to the next item, clearing, and restoring after a relaunch.
 * It also covers the camera and web links. main.photos holds the URIs in order, and main.groups
 * holds, at the same index, the item number of each photo. main.group is the current item, and
 * most tests assert on these fields after each action.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends Launched {
    Uri[] photos(int count) throws Exception {
        Uri[] uris = new Uri[count];
        // Each image gets date added 100 plus its index, so ordering by date matches array order.
        for (int i = 0; i < count; i++) uris[i] = store.add(i + ".jpg", "image/jpeg", 100 + i, "DCIM", new byte[] {1});
        return uris;
    }

    String status() { return main.status.getText().toString(); }

    @Test public void cameraScanOpensTheCameraOrPointsToTheBuiltInScanner() {
        Ui.click(main, "打开相机扫码");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(main).getNextStartedActivity().getAction());
        // With checkActivities on, Robolectric fails starts that resolve to no activity, which is
        // what leads to the fallback toast here.
        shadowOf(main.getApplication()).checkActivities(true);
        Ui.click(main, "打开相机扫码");
        assertEquals("请使用手机自带的扫码工具。", ShadowToast.getTextOfLatestToast());
    }

    @Test public void addPhotosKeepsSupportedPicksAndCountsTheRest() throws Exception {
        Uri[] uris = photos(3);
        Uri note = store.add("note.txt", "text/plain", 1, "Documents", new byte[] {1});
        Ui.click(main, "添加照片");
        // The answer mixes two images with a text file, and the text file must be skipped and
        // counted in the status.
        ShadowActivity.IntentForResult request = Ui.answer(main, Ui.clip(uris[0], note, uris[1]));
        assertEquals(1, request.requestCode);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        // The picker must ask for the platform maximum and for ordered picking.
        assertEquals(MediaStore.getPickImagesMaxLimit(), request.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        assertTrue(request.intent.getBooleanExtra("android.provider.extra.PICK_IMAGES_IN_ORDER", false));
        assertEquals("1 skipped (unsupported format or 10,000 limit)", status());
        // The third photo goes into item 2, giving groups 1, 1, 2 and a title of item 2 with 3
        // photos.
        Ui.click(main, "下一件商品");
        Ui.click(main, "添加照片");
        Ui.answer(main, new Intent().setData(uris[2]));
        assertEquals(Arrays.asList(uris), main.photos);
        assertEquals(List.of(1, 1, 2), main.groups);
        assertEquals("商品 2   ·   3 张照片", main.title.getText().toString());
    }

    @Test public void thumbnailsRemoveSplitAndReverse() throws Exception {
        Uri[] uris = photos(4);
        Ui.pick(main, uris);
        // Clicking the first thumbnail removes that photo.
        main.strip.getChildAt(0).performClick();
        assertEquals(List.of(uris[1], uris[2], uris[3]), main.photos);
        String batch = main.batchId;
        // Option 0 on thumbnail 1 starts a new item at that photo: groups become 1, 2, 2, the
        // current item moves to 2 and batchId changes. Repeating it on that photo changes nothing
        // and reports why.
        longPress(1, 0);
        assertEquals(List.of(1, 2, 2), main.groups);
        assertEquals(2, main.group);
        assertFalse(batch.equals(main.batchId));
        longPress(1, 0);
        assertEquals("This photo already starts an item.", status());
        assertEquals(List.of(1, 2, 2), main.groups);
        // Option 1 on thumbnail 2 turns u1, u2, u3 into u1, u3, u2.
        longPress(2, 1);
        assertEquals(List.of(uris[1], uris[3], uris[2]), main.photos);
    }

    void longPress(int thumbnail, int option) {
        main.strip.getChildAt(thumbnail).performLongClick();
        Ui.idle();
        shadowOf(Ui.dialog()).clickOnItem(option);
        Ui.idle();
    }

    @Test public void morePhotosThanOnePageArePagedBy24() throws Exception {
        // 25 photos are 24 plus 1, so the strip opens on the last page showing only the 25th photo
        // with forward disabled. Going back shows 24 thumbnails and disables back.
        Ui.pick(main, photos(25));
        assertEquals(1, main.strip.getChildCount());
        assertFalse(main.forward.isEnabled());
        Ui.click(main, "上 24 张");
        assertEquals(24, main.strip.getChildCount());
        assertFalse(main.back.isEnabled());
        Ui.click(main, "下 24 张");
        assertEquals(1, main.strip.getChildCount());
    }

    @Test public void nextItemNeedsAPhotoInTheCurrentOne() throws Exception {
        // Next item is disabled while the current item is empty, and it is disabled again once the
        // move to item 2 leaves a new empty item.
        assertFalse(main.next.isEnabled());
        Ui.pick(main, photos(1));
        Ui.click(main, "下一件商品");
        assertEquals(2, main.group);
        assertFalse(main.next.isEnabled());
    }

    @Test public void clearingKeepsOnlyTheSyncFolderGrant() throws Exception {
        Ui.pick(main, photos(2));
        Ui.click(main, "下一件商品");
        Uri tree = Store.tree("Sync");
        // A persisted read grant on the Sync tree, recorded under the prefs key tree, must be the
        // only grant left after clearing. The capture preferences are wiped and the current item
        // returns to 1.
        main.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        main.prefs.edit().putString("tree", tree.toString()).apply();
        main.getSharedPreferences("capture", 0).edit().putStringSet("seen", Set.of("1-100")).apply();
        Ui.click(main, "清空选择");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.photos.isEmpty() && main.groups.isEmpty());
        assertEquals(1, main.group);
        assertTrue(main.getSharedPreferences("capture", 0).getAll().isEmpty());
        assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(tree, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("就绪", status());
    }

    @Test public void aNewMainRestoresTheSavedSelection() throws Exception {
        Uri[] uris = photos(3);
        Ui.pick(main, uris[0], uris[1]);
        Ui.click(main, "下一件商品");
        Ui.pick(main, uris[2]);
        // A second Main must read back the photos, groups, batchId and current item, and warn that
        // photo permission should be checked.
        Main again = Ui.launch();
        assertEquals(main.photos, again.photos);
        assertEquals(List.of(1, 1, 2), again.groups);
        assertEquals(main.batchId, again.batchId);
        assertEquals(2, again.group);
        assertEquals("选择已恢复，继续前请检查照片权限。", again.status.getText().toString());
    }

    @Test public void webLinksOpenInABrowserOrShowTheAddress() {
        // The first link opens in a browser. With activity checks on, the feedback and privacy
        // links instead show their address in the status line.
        Ui.click(main, "云端图床 · 邀请测试");
        assertEquals(Uri.parse("https://photodesk.example/cloud?lang=cn"), shadowOf(main).getNextStartedActivity().getData());
        shadowOf(main.getApplication()).checkActivities(true);
        Ui.click(main, "反馈问题 / 建议功能");
        assertEquals("Open photodesk.example/feedback?os=Android&v=1.0.3 in a browser.", status());
        Ui.click(main, "分享使用统计（可选）");
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Open photodesk.example/privacy in a browser.", status());
    }
}

/*
 * Exercises the recent-photos dialog and the starting-point feature against Store images in DCIM,
 * granting gallery permission per test. Recent.rows holds image URIs, and Recent.selected holds
 * row positions. Confirming copies the chosen rows into main.photos and main.groups. The starting
 * point lives in the capture preferences as a seen set, and recording a new item offers only
 * images outside that set.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecentTest extends Launched {
    void grant() { shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES); }

    Uri image(String name, long added) throws Exception { return store.add(name, "image/jpeg", added, "DCIM", new byte[] {1}); }

    /**
     * Returns null until a starting point is stored, since null is the default passed here.
     */
    Set<String> baseline() { return main.getSharedPreferences("capture", 0).getStringSet("seen", null); }

    /** Waits for Recent to load and returns the grid it shows. */
    Recent shown() throws Exception {
        Ui.settle(main);
        return (Recent) grid().getAdapter();
    }

    /**
     * The grid is the third child of the layout that holds the reverse checkbox, so rearranging
     * that layout breaks this lookup.
     */
    GridView grid() { return (GridView) ((LinearLayout) Ui.find(main, "反转商品内顺序").getParent()).getChildAt(2); }

    @Test public void withoutGalleryAccessItAsksThenPointsToAddPhotos() throws Exception {
        Ui.click(main, "最近照片 · 长按选择范围");
        // Permission is requested under code 7. An empty result points to Add photos, while a
        // grant on a store with no images reports none accessible.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("Gallery access unavailable. Use Add photos instead.", main.status.getText().toString());
        grant();
        main.onRequestPermissionsResult(7, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("No accessible photos. Try Add photos.", Ui.settle(main));
    }

    @Test public void recentListsNewestFirstAndAddsTheSortedSelection() throws Exception {
        grant();
        Uri b = image("b.jpg", 100), c = image("C.jpg", 300), a = image("a.jpg", 200);
        Ui.click(main, "最近照片 · 长按选择范围");
        Recent recent = shown();
        AlertDialog list = Ui.dialog();
        GridView grid = grid();
        CheckBox reverse = (CheckBox) Ui.find(main, "反转商品内顺序");
        // Rows run by date added, newest first: C at 300, a at 200, b at 100.
        assertEquals(List.of(c, a, b), recent.rows);
        grid.performItemClick(null, 2, 2);
        assertEquals(Set.of(2), recent.selected);
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(recent.selected.isEmpty());
        // A long press on row 1, once confirmed, selects rows 0 and 1, every row from the top down
        // to the pressed one.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.of(0, 1), recent.selected);
        grid.performItemClick(null, 2, 2);
        ((Spinner) ((LinearLayout) reverse.getParent()).getChildAt(0)).setSelection(5, false);
        reverse.setChecked(true);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(c, b, a), main.photos);
        assertEquals(List.of(1, 1, 1), main.groups);
    }

    @Test public void markStartingPointStoresTheCurrentImages() throws Exception {
        grant();
        Uri first = image("a.jpg", 100);
        Ui.click(main, "标记起点");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The seen entry joins the image id and its date added with a dash, here id-100.
        assertTrue(Ui.settle(main).startsWith("Starting point saved."));
        assertEquals(Set.of(first.getLastPathSegment() + "-100"), baseline());
    }

    @Test public void recordNewItemAddsOnlyImagesSinceTheStartingPoint() throws Exception {
        grant();
        Uri old = image("a.jpg", 100);
        Ui.click(main, "记录新商品");
        // Recording before any mark fails with the retry prefix.
        assertEquals("请重试 · Mark a starting point first.", Ui.settle(main));
        Ui.click(main, "标记起点");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.settle(main);
        Ui.pick(main, old);
        // old is already picked and in the seen set, so only fresh is listed and it comes
        // preselected. Confirming puts fresh into a new item 2, and the seen set grows to two
        // entries.
        Uri fresh = image("b.jpg", 200);
        Ui.click(main, "记录新商品");
        Recent recent = shown();
        assertEquals(List.of(fresh), recent.rows);
        assertEquals(Set.of(0), recent.selected);
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(old, fresh), main.photos);
        assertEquals(List.of(1, 2), main.groups);
        assertEquals(2, baseline().size());
    }
}

/*
 * Tests the image workshop end to end. Five picks arrive under request code 82, the review dialog
 * marks exact duplicates and similar pictures, and export writes new Store rows. The files behind
 * those rows are decoded with BitmapFactory to check their format and size. Native graphics mode
 * makes Bitmap encode and decode real images. The class also covers the 100-pick cap, the refusal
 * when nothing is ticked, and the thresholds of ImageStudio.similar.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioTest extends Launched {
    /** A gradient picture, encoded; shift changes its colours. */
    static byte[] picture(int width, int height, int shift, Bitmap.CompressFormat format) {
        // Red rises with x and green with y plus shift, wrapped to 0..255, while blue equals
        // shift. For example, with shift 128 and height 900, row 450 gets green (127 + 128) & 255
        // = 255.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            pixels[y * width + x] = 0xff000000 | (x * 255 / width) << 16 | (y * 255 / height + shift & 255) << 8 | shift;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 matters only for JPEG, because Android ignores it for lossless PNG.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 95, out);
        return out.toByteArray();
    }

    /** Picks a PNG, its exact copy, a larger JPEG of the same picture, another JPEG and a broken file. */
    void review() throws Exception {
        // a.png and b.png share bytes, and c.jpg is the same gradient at double size. d.jpg has
        // other proportions and colours, and e.png is three bytes that cannot decode.
        byte[] png = picture(600, 400, 0, Bitmap.CompressFormat.PNG);
        Uri[] picks = {
                store.add("a.png", "image/png", 1, "DCIM", png),
                store.add("b.png", "image/png", 2, "DCIM", png),
                store.add("c.jpg", "image/jpeg", 3, "DCIM", picture(1200, 800, 0, Bitmap.CompressFormat.JPEG)),
                store.add("d.jpg", "image/jpeg", 4, "DCIM", picture(500, 900, 128, Bitmap.CompressFormat.JPEG)),
                store.add("e.png", "image/png", 5, "DCIM", new byte[] {1, 2, 3})};
        Ui.click(main, "图片工坊");
        assertEquals(82, Ui.answer(main, Ui.clip(picks)).requestCode);
        Ui.settle(main);
    }

    Spinner spinner(int index) {
        // Spinners come back in view-tree order, so the index follows their layout order in the
        // dialog.
        return (Spinner) Ui.views(Ui.dialog().getWindow().getDecorView(), Spinner.class::isInstance).get(index);
    }

    /** The longer side of each exported file in that folder, checked to be of that format. */
    List<Integer> exported(String folder, String type) throws Exception {
        List<Integer> sides = new ArrayList<>();
        // Reads rows straight from Store's SQLite table. Each must carry the expected mime type
        // and is_pending 0, and the decoded file must report the same type.
        try (Cursor c = store.db.rawQuery("SELECT _data, mime_type, is_pending FROM images WHERE relative_path = ?", new String[] {folder})) {
            while (c.moveToNext()) {
                assertEquals(type, c.getString(1));
                assertEquals(0, c.getInt(2));
                BitmapFactory.Options options = new BitmapFactory.Options();
                byte[] bytes = Files.readAllBytes(new java.io.File(c.getString(0)).toPath());
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                assertEquals(type, options.outMimeType);
                sides.add(Math.max(bitmap.getWidth(), bitmap.getHeight()));
            }
        }
        // Sorting the longer sides makes the comparison independent of export order.
        sides.sort(null);
        return sides;
    }

    @Test public void duplicatesAreMarkedAndCopiesExportToPictures() throws Exception {
        review();
        // #2 is an exact duplicate of #1 and starts unticked, #3 is similar to #1 and stays
        // ticked, and the broken e.png is counted as unusable.
        assertFalse(((CheckBox) Ui.find(main, "#2  ·  完全重复 #1")).isChecked());
        assertTrue(((CheckBox) Ui.find(main, "#3  ·  画面相似 #1")).isChecked());
        Ui.find(main, "1 张不可用");
        // With both spinners at position 3, the PNG copies of #1, #3 and #4 come out at 600, 800
        // and 800. The 1200 and 900 sides are cut to 800, while 600 is kept.
        spinner(0).setSelection(3, false);
        spinner(1).setSelection(3, false);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已导出   3 / 3   ·   Pictures/FromSight", Ui.settle(main));
        assertEquals(List.of(600, 800, 800), exported("Pictures/FromSight", "image/png"));
    }

    @Test public void copiesExportToAPickedFolder() throws Exception {
        review();
        // Spinner 2 at position 1 sends the output to a picked folder. The tree picker is answered
        // with Export under code 83, and the JPEG copies keep their sides of 600, 900 and 1200.
        spinner(2).setSelection(1, false);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = Ui.answer(main, new Intent().setData(Store.tree("Export")));
        assertEquals(83, request.requestCode);
        assertEquals("已导出   3 / 3   ·   所选目录", Ui.settle(main));
        assertEquals(List.of(600, 900, 1200), exported("Export", "image/jpeg"));
    }

    @Test public void tooManyPicksAndNothingTickedAreRefused() throws Exception {
        // 101 copies of one URI exceed the cap and are refused with a toast. A single pick then
        // reaches review, and unticking it makes confirm report that nothing is selected.
        Uri[] many = new Uri[101];
        Arrays.fill(many, store.add("a.png", "image/png", 1, "DCIM", picture(20, 20, 0, Bitmap.CompressFormat.PNG)));
        Ui.click(main, "图片工坊");
        Ui.answer(main, Ui.clip(many));
        assertEquals("每次最多选择 100 张照片", ShadowToast.getTextOfLatestToast());
        Ui.click(main, "图片工坊");
        Ui.answer(main, new Intent().setData(many[0]));
        Ui.settle(main);
        ((CheckBox) Ui.find(main, "#1")).setChecked(false);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请选择照片或等待传输完成", main.status.getText().toString());
    }

    /**
     * Pads the given pixels with zeros up to 400 values, so row(1f, v) differs from row(1f) only
     * in its first pixel.
     */
    static ImageStudio.Row row(float aspect, int... pixels) {
        ImageStudio.Row row = new ImageStudio.Row();
        row.aspect = aspect;
        row.pixels = Arrays.copyOf(pixels, 400);
        return row;
    }

    @Test public void similarLimitsAspectEachChannelAndTheTotal() {
        // An aspect gap of 0.025 passes and 0.03 fails. For one pixel, 68 in bits 24 to 31 passes,
        // while 69 in bits 8 to 15 fails.
        assertTrue(ImageStudio.similar(row(1f), row(1.025f)));
        assertFalse(ImageStudio.similar(row(1f), row(1.03f)));
        assertTrue(ImageStudio.similar(row(1f), row(1f, 68 << 24)));
        assertFalse(ImageStudio.similar(row(1f), row(1f, 69 << 8)));
        // 400 values of 18 sum to 7200 and pass. Raising one value to 19 sums to 7201 and fails,
        // so the total is accepted at 7200 and rejected at 7201.
        int[] spread = new int[400];
        Arrays.fill(spread, 18);
        assertTrue(ImageStudio.similar(row(1f), row(1f, spread)));
        spread[0] = 19;
        assertFalse(ImageStudio.similar(row(1f), row(1f, spread)));
    }
}

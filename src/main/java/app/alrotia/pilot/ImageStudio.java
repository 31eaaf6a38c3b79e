/*
 * Takes up to 100 picked images, finds exact and visual duplicates, lets the user tick which to
 * keep, and re-encodes the ticked ones as new files. start scans on a background thread and
 * appends to rows in pick order. review then runs on the UI thread and sets chosen, mode and
 * limit, which writeCopies reads on a background thread while calling save for each row. save
 * writes either into MediaStore under Pictures/FromSight or into a user-picked document tree. Each
 * match value is an index into rows, so it stays valid only while rows is appended to and never
 * reordered.
 */
package app.alrotia.pilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/** 导出工坊：重复检测、格式尺寸选择与纯本地导出。 */
final class ImageStudio {
    /**
     * Per-image scan result: digest is the content SHA-256 hex, thumb a preview at most 144 px on
     * its longer side, and pixels a 20x20 ARGB sample. match is the index in rows of the earlier
     * duplicate, or -1, and exact says whether that match is byte-identical.
     */
    static final class Row {
        Uri uri; String digest; Bitmap thumb; float aspect; int[] pixels; int match = -1; boolean exact; CheckBox check;
    }

    final Main ui;
    final ContentResolver resolver;
    final ArrayList<Row> rows = new ArrayList<>();
    final ArrayList<Row> chosen = new ArrayList<>();
    /**
     * Quality index 0 to 4 and the longest-side pixel cap, both set in review's confirm handler
     * before writeCopies reads them.
     */
    int mode, limit;

    ImageStudio(Main ui) { this.ui = ui; resolver = ui.getContentResolver(); }

    void start(Intent intent) {
        ClipData clip = intent.getClipData();
        // Without clip data only the intent's single data URI is scanned.
        int count = clip == null ? 1 : clip.getItemCount();
        if (count > 100) { Toast.makeText(ui, "每次最多选择 100 张照片", Toast.LENGTH_LONG).show(); return; }
        ui.background(() -> {
            HashMap<String, Integer> seen = new HashMap<>();
            int failed = 0;
            for (int i = 0; i < count; i++) {
                ui.report("正在识别重复图片… " + (i + 1) + " / " + count);
                try {
                    Row row = new Row();
                    row.uri = clip == null ? intent.getData() : clip.getItemAt(i).getUri();
                    row.digest = hash(row.uri);
                    row.thumb = decode(row.uri, 144);
                    row.aspect = row.thumb.getWidth() / (float) row.thumb.getHeight();
                    Bitmap small = Bitmap.createScaledBitmap(row.thumb, 20, 20, true);
                    row.pixels = new int[400];
                    small.getPixels(row.pixels, 0, 20, 0, 0, 20, 20);
                    // createScaledBitmap returns the source itself when no scaling is needed, so
                    // only a separate copy is recycled.
                    if (small != row.thumb) small.recycle();
                    // A digest already seen marks an exact duplicate of the first row with that
                    // content. Otherwise the digest is recorded with the index this row is about
                    // to take, and earlier rows are searched for the first similar one.
                    if (seen.containsKey(row.digest)) { row.exact = true; row.match = seen.get(row.digest); }
                    else {
                        seen.put(row.digest, rows.size());
                        for (int j = 0; j < rows.size(); j++) if (similar(rows.get(j), row)) { row.match = j; break; }
                    }
                    // Failed images are only counted, never added, which keeps every stored match
                    // index aligned with rows.
                    rows.add(row);
                } catch (Exception ignored) { failed++; }
            }
            int finalFailed = failed;
            // The review dialog is shown only if the activity is still alive when the scan ends.
            ui.runOnUiThread(() -> { if (!ui.isFinishing() && !ui.isDestroyed()) review(finalFailed); });
        });
    }

    /**
     * Streams the content through Transfer.copy into a SHA-256 digest with no output target; save
     * recomputes this value to catch content changed after the scan.
     */
    String hash(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Transfer.copy(() -> resolver.openInputStream(uri), null, digest);
        return Transfer.hex(digest.digest());
    }

    /**
     * Scales the longer side down to at most target and never up: 4000x3000 with target 144 gives
     * scale 0.036 and 144x108, while 100x80 stays 100x80.
     */
    Bitmap decode(Uri uri, int target) throws Exception {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), (decoder, info, source) -> {
            // Throwing from the header listener aborts the decode, so animated images, other MIME
            // types and images over 64 million pixels fail before any pixels are allocated.
            if (info.isAnimated() || !info.getMimeType().matches("image/(jpeg|png|heic|heif|webp|bmp)")) throw new IllegalArgumentException();
            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
            if ((long) width * height > 64_000_000L) throw new IllegalArgumentException();
            float scale = Math.min(1f, target / (float) Math.max(width, height));
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
            // Software allocation keeps the pixels in ordinary memory, where getPixels and Canvas
            // drawing can read them.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
    }

    /**
     * Rejects aspect ratios more than 2.5% apart. It then compares all four 8-bit channels of each
     * of the 400 sampled pixels, alpha included: one channel differing by more than 68 fails at
     * once, and the sum over all 1600 channel values must stay within 7200, an average of 4.5.
     */
    static boolean similar(Row left, Row right) {
        if (Math.abs(left.aspect / right.aspect - 1) > 0.025) return false;
        long diff = 0;
        for (int i = 0; i < 400; i++) for (int shift = 0; shift < 32; shift += 8) {
            int distance = Math.abs(((left.pixels[i] >> shift) & 255) - ((right.pixels[i] >> shift) & 255));
            if (distance > 68) return false;
            diff += distance;
        }
        return diff <= 7_200;
    }

    /**
     * Adds a full-width dropdown 48 dp tall; review later reads its selected position.
     */
    Spinner options(LinearLayout root, String... values) {
        Spinner spinner = new Spinner(ui);
        spinner.setAdapter(new ArrayAdapter<>(ui, android.R.layout.simple_spinner_dropdown_item, values));
        root.addView(spinner, MATCH_PARENT, ui.dp(48));
        return spinner;
    }

    void review(int failed) {
        if (rows.isEmpty()) { Toast.makeText(ui, "没有可处理的照片", Toast.LENGTH_LONG).show(); return; }
        ScrollView scroll = new ScrollView(ui);
        LinearLayout root = new LinearLayout(ui);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(18), ui.dp(6), ui.dp(18), ui.dp(12));
        scroll.addView(root);
        root.setBackgroundColor(0xfff4f6f4);
        LinearLayout head = new LinearLayout(ui); head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        GradientDrawable headBg = new GradientDrawable();
        headBg.setCornerRadius(ui.dp(18)); headBg.setColor(0xff1f2225); head.setBackground(headBg);
        ui.label(head, "FromSight   /   STUDIO", 13).setTextColor(0xffc1f589);
        ui.label(head, "图片工坊", 23).setTextColor(0xffffffff);
        ui.label(head, "自选存储目录或保存至 Pictures/FromSight，保留原图。", 13).setTextColor(0xffdbdfdd);
        root.addView(head, MATCH_PARENT, WRAP_CONTENT);
        ui.label(root, "导出设置", 17).setTypeface(Typeface.DEFAULT_BOLD);
        Spinner format = options(root, "JPG  ·  82%", "JPG  ·  92%", "JPG  ·  65%", "PNG", "WebP  ·  82%");
        Spinner size = options(root, "2048 px", "1600 px", "1080 px", "800 px");
        Spinner target = options(root, "Pictures/FromSight", "选择存储目录…");
        ui.label(root, "JPG 使用白色背景。导出会移除元数据，文件体积可能增大。", 13);
        ui.label(root, "重复检查", 17).setTypeface(Typeface.DEFAULT_BOLD);
        ui.label(root, "勾选需要导出的图片，相似图片默认保留。", 14);
        if (failed > 0) ui.label(root, failed + " 张不可用", 15);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i); LinearLayout line = new LinearLayout(ui);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(ui.dp(6), 0, 0, 0);
            line.setBackgroundColor(i % 2 == 0 ? 0xffffffff : 0xffeff2ef);
            root.addView(line, MATCH_PARENT, ui.dp(74));
            ImageView preview = new ImageView(ui); preview.setImageBitmap(row.thumb);
            line.addView(preview, ui.dp(62), ui.dp(62));
            if (row.match >= 0) {
                ImageView match = new ImageView(ui); match.setImageBitmap(rows.get(row.match).thumb);
                line.addView(match, ui.dp(62), ui.dp(62));
            }
            // Exact duplicates start unticked; similar ones stay ticked but get a distinct text
            // color, and labels are 1-based.
            row.check = new CheckBox(ui); row.check.setChecked(!row.exact);
            row.check.setButtonTintList(ColorStateList.valueOf(0xff155d4e));
            row.check.setTextColor(row.match >= 0 && !row.exact ? 0xff975416 : 0xff1f342e);
            row.check.setText("#" + (i + 1) + (row.match < 0 ? "" : "  ·  " + (row.exact ? "完全重复" : "画面相似") + " #" + (row.match + 1)));
            line.addView(row.check);
        }
        new AlertDialog.Builder(ui).setView(scroll).setNegativeButton("取消", null)
            .setPositiveButton("导出副本", (dialog, button) -> {
                for (Row row : rows) if (row.check.isChecked()) chosen.add(row);
                // The dialog closes regardless, so an empty selection or a busy ui ends here with
                // only a status message.
                if (chosen.isEmpty() || ui.busy) { ui.report("请选择照片或等待传输完成"); return; }
                // Format positions become mode directly: three JPG qualities, then PNG, then WebP.
                // Size positions pick 2048, 1600, 1080 or 800 px.
                mode = format.getSelectedItemPosition(); limit = new int[]{2048, 1600, 1080, 800}[size.getSelectedItemPosition()];
                // Position 1 opens the folder picker with request code 83 and keeps this instance
                // in ui.exportStudio meanwhile; if no picker exists, the reference is cleared
                // again.
                if (target.getSelectedItemPosition() == 1) {
                    ui.exportStudio = this;
                    try { ui.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 83); }
                    catch (ActivityNotFoundException error) { ui.exportStudio = null; ui.report("无法读取文件夹"); }
                } else writeCopies(null);
            }).show();
    }

    /**
     * A null tree means MediaStore output. Failed rows are skipped silently and show up only as
     * done falling below chosen.size().
     */
    void writeCopies(Uri tree) {
        ui.background(() -> {
            int done = 0, attempt = 0;
            for (Row row : chosen) {
                ui.report("正在导出… " + (++attempt) + " / " + chosen.size());
                try { save(row, mode, limit, tree); ++done; } catch (Exception ignored) {}
            }
            String message = "已导出   " + done + " / " + chosen.size() + "   ·   " + (tree == null ? "Pictures/FromSight" : "所选目录");
            ui.report(message);
            ui.runOnUiThread(() -> Toast.makeText(ui, message, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Re-hashes first so a source changed since the scan is refused, then decodes with the longer
     * side capped at size.
     */
    void save(Row row, int mode, int size, Uri tree) throws Exception {
        if (!hash(row.uri).equals(row.digest)) throw new IOException();
        Bitmap bitmap = decode(row.uri, size); boolean jpeg = mode < 3; Uri output = null;
        // Any failure from here recycles the bitmap, deletes the partly written entry or document
        // and rethrows, so writeCopies counts only complete files.
        try {
            // JPEG has no alpha channel, so a transparent image is first drawn over opaque white
            // into a new ARGB_8888 bitmap.
            if (jpeg && bitmap.hasAlpha()) {
                Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(background); canvas.drawColor(0xffffffff);
                canvas.drawBitmap(bitmap, 0, 0, null); bitmap.recycle(); bitmap = background;
            }
            String extension = jpeg ? "jpg" : mode == 3 ? "png" : "webp";
            ContentValues values = new ContentValues();
            // Names are Flow- plus the first 12 characters of a random UUID, for example
            // Flow-1b4e28ba-2fa.jpg.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Flow-" + UUID.randomUUID().toString().substring(0, 12) + "." + extension);
            values.put(MediaStore.MediaColumns.MIME_TYPE, jpeg ? "image/jpeg" : "image/" + extension);
            if (tree == null) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/FromSight");
                // IS_PENDING keeps the new entry hidden from other apps until it is cleared after
                // the write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                output = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else output = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), values.getAsString(MediaStore.MediaColumns.MIME_TYPE), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            if (output == null) throw new IOException();
            try (OutputStream stream = resolver.openOutputStream(output)) {
                // Quality follows the same mode index: 82, 92 or 65 for JPG, 100 for PNG, which is
                // lossless and ignores it, and 82 for WebP.
                if (stream == null || !bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : mode == 3 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP,
                        new int[]{82, 92, 65, 100, 82}[mode], stream)) throw new IOException();
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing must update exactly one row; the pending flag applies only to MediaStore
            // output.
            if (tree == null && resolver.update(output, values, null, null) != 1) throw new IOException();
        } catch (Throwable error) { bitmap.recycle(); if (output != null) { if (tree == null) resolver.delete(output, null, null); else DocumentsContract.deleteDocument(resolver, output); } throw error; }
        bitmap.recycle();
    }
}

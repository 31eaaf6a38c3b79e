/*
 * Lists recent gallery images from MediaStore in a three-column picker dialog and appends the
 * chosen ones to the owner's photo batch. load queries newest first and fills the parallel rows
 * and meta lists plus a snapshot of seen keys. In mode 1 it stores that snapshot as a baseline;
 * otherwise it posts show to the UI thread. In mode 2 only images absent from the stored baseline
 * are listed, and adding them saves the new snapshot as the next baseline. selected holds grid
 * positions, shared by taps, long-press ranges, badge rendering and the final Range.sort call.
 */
package app.alrotia.pilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Recent extends BaseAdapter {
    /**
     * remaining is fixed at construction from the owner's current batch size and caps every
     * selection path; for example, 9,990 photos already queued leaves 10 slots.
     */
    final int mode, remaining;
    /**
     * rows and meta are filled under the same condition in the same loop, so index i in one
     * matches index i in the other; Range.sort and the add loop rely on that.
     */
    final List<Uri> rows = new ArrayList<>();
    /**
     * Holds positions in rows, not media ids, so it only has meaning against this adapter's list.
     */
    final Set<Integer> selected = new HashSet<>();
    final ExecutorService pool = Executors.newFixedThreadPool(2);
    final List<Range.Entry> meta = new ArrayList<>();
    /**
     * Holds the key of every scanned image, filtered or not, so it can become the next baseline.
     */
    final Set<String> snapshot = new HashSet<>();
    AlertDialog dialog; final Main owner;

    Recent(Main owner, int mode) { this.mode = mode; this.owner = owner; remaining = Transfer.LIMIT - owner.photos.size(); }

    void load() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Newest additions come first; generation_added exists only from API 30, and _id breaks
        // the remaining ties so the order is stable.
        String order = "date_added DESC, " + (Build.VERSION.SDK_INT >= 30 ? "generation_added DESC, " : "") + "_id DESC";
        // Column positions matter: the loop reads 0 as id, 1 as date added, 2 as date modified, 3
        // as name and, on API 30+, 4 as generation.
        String[] columns = Build.VERSION.SDK_INT >= 30
                ? new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.GENERATION_ADDED}
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor c = owner.getContentResolver().query(uri, columns,
                MediaStore.Images.Media.MIME_TYPE + " IN ('image/jpeg','image/png','image/heic','image/heif','image/webp')",
                null, order)) {
            if (c == null) throw new IllegalStateException("Gallery unavailable");
            Set<String> baseline = owner.getSharedPreferences("capture", Context.MODE_PRIVATE)
                    .getStringSet("seen", Collections.emptySet());
            // Mode 2 needs a baseline. A missing key fails here, whereas a saved but empty set is
            // accepted and treats every image as new.
            if (mode == 2 && baseline.size() == 0
                    && !owner.getSharedPreferences("capture", Context.MODE_PRIVATE).contains("seen"))
                throw new IllegalStateException("Mark a starting point first.");
            // Scanning stops once snapshot holds LIMIT keys, so at most 10,000 images are read
            // regardless of how many are listed.
            while (snapshot.size() < Transfer.LIMIT && c.moveToNext()) {
                long id = c.getLong(0);
                // The key pairs id with date added; for example, id 42 added at 1000 gives
                // "42-1000", so a reused id with a new date counts as new.
                String seen = id + "-" + c.getLong(1);
                snapshot.add(seen);
                // Mode 1 lists nothing, mode 2 lists only images missing from the baseline, and
                // other modes list everything scanned.
                if (mode != 1 && (mode != 2 || !baseline.contains(seen)))
                    rows.add(ContentUris.withAppendedId(uri, id));
                if (mode != 1 && (mode != 2 || !baseline.contains(seen)))
                    meta.add(new Range.Entry(id, c.getLong(1), Build.VERSION.SDK_INT >= 30 ? c.getLong(4) : 0,
                            c.getLong(2), c.getString(3)));
            }
        }
        // Mode 1 only records the starting point and returns without showing any dialog.
        if (mode == 1) {
            owner.getSharedPreferences("capture", Context.MODE_PRIVATE).edit().putStringSet("seen", snapshot).apply();
            owner.report("Starting point saved. Take photos of one item, then tap Record new item."); return;
        } else if (mode == 2 && rows.size() <= remaining) for (int i = 0; i < rows.size(); i++) selected.add(i);
        // show builds views, so it is posted to the UI thread.
        owner.runOnUiThread(this::show);
    }

    void redraw() { dialog.setTitle(selected.size() + " selected • " + remaining + " slots"); notifyDataSetChanged(); }

    void show() {
        // Skipped when the activity is closing, since the dialog could not attach to it.
        if (owner.isFinishing() || owner.isDestroyed()) return;
        if (rows.isEmpty()) { owner.report(mode == 2 ? "No new photos visible. Check gallery access." : "No accessible photos. Try Add photos."); return; }
        GridView grid = new GridView(owner); grid.setNumColumns(3); grid.setFastScrollEnabled(true); grid.setAdapter(this);
        LinearLayout panel = new LinearLayout(owner); panel.setOrientation(LinearLayout.VERTICAL);
        final Spinner sort = new Spinner(owner);
        sort.setAdapter(new ArrayAdapter<>(owner, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Added → generation → ID", "添加日期", "Generation (Android 11+)", "Media ID", "修改时间", "文件名"}));
        final CheckBox reverse = new CheckBox(owner); reverse.setText("反转商品内顺序");
        panel.addView(sort); panel.addView(reverse);
        // Zero height with weight 1 lets the grid take all space left below the spinner and
        // checkbox.
        panel.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        dialog = new AlertDialog.Builder(owner).setTitle("最近照片")
                .setMessage(mode == 2 ? "Newly visible photos. Remove private images before recording one new item." : "最新照片在前。长按选择范围，在下方选择添加方式。").setView(panel).setNeutralButton("清空", null)
                .setNegativeButton("取消", null).setPositiveButton("添加", null).show();
        // Stops thumbnail work on dismissal; getView checks isShutdown, so no loads are queued
        // afterwards.
        dialog.setOnDismissListener(d -> pool.shutdownNow());
        // Listeners set on the buttons after show replace the default handlers, so Clear and Add
        // do not close the dialog by themselves.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { selected.clear(); redraw(); });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (selected.isEmpty()) return;
            // Option 2 sorts by generation, which older releases stored as 0 for every entry, so
            // that option is refused there.
            if (sort.getSelectedItemPosition() == 2 && Build.VERSION.SDK_INT < 30) {
                Toast.makeText(owner, "Generation metadata requires Android 11 or newer.", Toast.LENGTH_LONG).show();
                return;
            }
            // In mode 2, a fresh group number is used when the current one already has photos. The
            // snapshot becomes the next baseline only when photos are actually added.
            if (mode == 2) { if (owner.groups.contains(owner.group)) owner.group++; owner.getSharedPreferences("capture", Context.MODE_PRIVATE)
                    .edit().putStringSet("seen", snapshot).apply(); }
            List<Integer> ordered = Range.sort(selected, meta, sort.getSelectedItemPosition(), reverse.isChecked());
            // Each position is appended together with the current group, which keeps owner.photos
            // and owner.groups the same length.
            for (int i : ordered) { owner.photos.add(rows.get(i)); owner.groups.add(owner.group); }
            owner.changed(); dialog.dismiss();
        });
        // The dialog takes 90% of screen height; for example, a 2,000 px screen gives 1,800 px.
        dialog.getWindow().setLayout(MATCH_PARENT, (int) (owner.getResources().getDisplayMetrics().heightPixels * .90));
        // A tap removes a selected position, or adds it only while fewer than remaining positions
        // are selected.
        grid.setOnItemClickListener((p, v, i, id) -> { if (!selected.remove(i)) { if (selected.size() >= remaining) { full(); return; } selected.add(i); } redraw(); });
        // Positions at or past remaining are refused; for example, with 5 slots a long press on
        // the sixth cell (index 5) only shows the toast.
        grid.setOnItemLongClickListener((p, v, i, id) -> { if (i >= remaining) { full(); return true; }
            new AlertDialog.Builder(owner).setTitle("Select " + (i + 1) + " 张照片？").setMessage("Replace this pick with all visible photos from here to the newest. Review for private photos before adding.")
                    .setPositiveButton("选择范围", (d, w) -> { Range.latest(selected, i, rows.size(), remaining); redraw(); })
                    .setNegativeButton("取消", null).show(); return true; });
        redraw();
    }

    void full() { Toast.makeText(owner, "Only " + remaining + " slots left in this batch", Toast.LENGTH_LONG).show(); }
    @Override public int getCount() { return rows.size(); }
    @Override public Uri getItem(int i) { return rows.get(i); }
    @Override public long getItemId(int i) { return i; }

    /**
     * Cells are built once, with the image at child 0 and the badge at child 1; recycled cells are
     * read back by those indices.
     */
    @Override public View getView(int pos, View view, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) view;
        if (cell == null) {
            cell = new FrameLayout(owner);
            cell.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, owner.dp(106)));
            ImageView image = new ImageView(owner); image.setScaleType(ImageView.ScaleType.CENTER_CROP); cell.addView(image, MATCH_PARENT, MATCH_PARENT);
            TextView badge = new TextView(owner); badge.setTextColor(Color.WHITE); badge.setPadding(8, 4, 8, 4); cell.addView(badge, WRAP_CONTENT, WRAP_CONTENT);
        }
        TextView badge = (TextView) cell.getChildAt(1); boolean on = selected.contains(pos);
        // The badge shows the 1-based position and a check mark when selected.
        badge.setBackgroundColor(on ? 0xff006655 : 0x99000000); badge.setText((on ? "✓ " : "") + (pos + 1));
        ImageView image = (ImageView) cell.getChildAt(0); Uri uri = rows.get(pos);
        // A cell already tagged with this uri keeps its bitmap. Otherwise the placeholder is shown
        // and a 240x240 thumbnail load is queued.
        if (!uri.equals(image.getTag()) && !pool.isShutdown()) {
            image.setTag(uri); image.setImageResource(android.R.drawable.ic_menu_gallery);
            pool.submit(() -> {
                // Identity checks on the tag, before and after loading, discard results for cells
                // rebound to another row meanwhile. Load failures leave the placeholder.
                if (image.getTag() != uri) return; try { Bitmap bitmap = owner.getContentResolver().loadThumbnail(uri, new Size(240, 240), null);
                owner.runOnUiThread(() -> { if (image.getTag() == uri) image.setImageBitmap(bitmap); }); } catch (Exception ignored) { }
            });
        }
        return cell;
    }
}

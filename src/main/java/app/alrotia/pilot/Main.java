/*
 * Runs a single-screen photo tool that builds an ordered list of image URIs, each tagged with an
 * item number, and exchanges photos with a computer on the local network. The lists `photos` and
 * `groups` run in parallel, and `saveSelection` writes them to the private file "selection"
 * together with `batchId` and `group`; `onCreate` reads them back. Photos come from the system
 * picker, from `Recent`, or from `ImageStudio`, and the thumbnail strip lets the user remove,
 * split or reverse them. `send` and `receive` go through `Transfer`. While the activity is in the
 * foreground, `poll` scans a linked folder every 10 seconds and uploads new images. Every network
 * or disk job runs through `background`, which sets `busy` so that `refresh` disables editing
 * controls until the job ends.
 */
package app.alrotia.pilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Main extends Activity {
    EditText host;
    TextView status, title;
    Button add, recent, next, reset, send, scan, back, forward, receive;
    Button mark, record;
    Button syncButton, studioButton;
    TextView syncState;
    LinearLayout strip;
    /**
     * Parallel to `groups`: entry i of `groups` is the item number of photo i, so every add,
     * remove or restore changes both lists together.
     */
    final ArrayList<Uri> photos = new ArrayList<>();
    final ArrayList<Integer> groups = new ArrayList<>();
    /**
     * A single worker, so thumbnails load one at a time in submission order; `onDestroy` shuts it
     * down.
     */
    final java.util.concurrent.ExecutorService previews =
            Executors.newSingleThreadExecutor();
    /**
     * Holds the studio waiting for an export destination; `onActivityResult` takes it and clears
     * it for request code 83.
     */
    ImageStudio exportStudio;
    /**
     * `group` is the item number given to newly added photos and starts at 1. `pageStart` is the
     * index of the first thumbnail shown. `pendingGallery` keeps the `gallery` mode across a
     * permission request.
     */
    int group = 1, pageStart, pendingGallery;
    SharedPreferences prefs;
    /**
     * Passed to `Transfer.send`. It is replaced with a new token whenever the selection or its
     * grouping changes, and it is persisted with the selection.
     */
    String batchId;
    /**
     * Set and cleared on the UI thread by `background`; `refresh` reads it to enable or disable
     * controls.
     */
    boolean busy;
    /**
     * Volatile because the poll job reads it on a worker thread to stop work after `onPause`.
     */
    volatile boolean foreground;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The folder listing from the last successful poll scan, keyed by document id. It is cleared
     * when the device is removed.
     */
    java.util.Map<String, Uri> previous = new java.util.TreeMap<>();
    /**
     * Reposts itself while the activity is in the foreground. Each tick hands one scan-and-upload
     * job to `background`.
     */
    final Runnable poll = new Runnable() {
        public void run() {
            if (!foreground) return;
            // The next tick is queued before the busy and enabled checks, so the loop keeps
            // running while a job is active or sync is paused.
            handler.postDelayed(this, 10_000);
            if (busy || !prefs.getBoolean("enabled", false)) return;
            background(() -> {
                Uri tree = Uri.parse(prefs.getString("tree", ""));
                java.util.Map<String, Uri> current = scanFolder(tree);
                java.util.Set<String> seen = new java.util.HashSet<>(
                        prefs.getStringSet("seen", Collections.emptySet()));
                ArrayList<Transfer.Photo> items = new ArrayList<>();
                ArrayList<String> ids = new ArrayList<>();
                // Only files that were already present in the previous scan are synced.
                for (String id : current.keySet()) {
                    // `seen` holds ids already uploaded or already present when the folder was
                    // linked. Example: a file first listed at one tick is skipped, then sent at
                    // the next tick 10 seconds later if it is still there.
                    if (seen.contains(id) || !previous.containsKey(id)) continue;
                    Uri photo = current.get(id); String ext = extension(photo);
                    // An unsupported type is skipped but not added to `seen`, so it is checked
                    // again on later polls.
                    if (ext == null) continue;
                    // The stream opens only when `Transfer` reads the photo. All synced photos use
                    // item number 1.
                    items.add(new Transfer.Photo(() -> getContentResolver()
                            .openInputStream(photo), 1, ext));
                    ids.add(id);
                    // At most 50 uploads per tick; the rest stay unseen and are still in the new
                    // `previous`, so following ticks pick them up.
                    if (items.size() == 50) break;
                }
                // Runs even when nothing will be sent, so the next tick compares against this
                // scan. If `scanFolder` throws, this line is not reached and the old snapshot
                // stays.
                previous = current;
                // Checked again because the user may have left the app during the scan.
                if (!foreground || items.isEmpty()) return;
                String address = prefs.getString("host", "");
                try {
                    Transfer.sync(address, prefs.getString("id", ""),
                            prefs.getString("key", ""), items, Main.this::report);
                } catch (java.net.ConnectException | java.net.NoRouteToHostException e) {
                    java.util.Set<String> hosts = Transfer.discover(
                            java.net.InetAddress.getByName(System.getProperty("alrotia.broadcast", "255.255.255.255")));
                    if (hosts.size() != 1 || !foreground) throw e;
                    address = hosts.iterator().next();
                    Transfer.sync(address, prefs.getString("id", ""),
                            prefs.getString("key", ""), items, Main.this::report);
                    final String found = address;
                    // The discovered address is saved so the following ticks use it directly.
                    prefs.edit().putString("host", found).apply();
                    runOnUiThread(() -> {
                        host.setText(found); syncLabels();
                    });
                }
                // Ids are marked seen only after `sync` returns without throwing, so a failed
                // upload is retried on a later tick.
                seen.addAll(ids);
                prefs.edit().putStringSet("seen", seen).apply();
                report("已同步照片数：" + items.size());
            });
        }
    };
    Usage usage;

    /**
     * Builds the whole view tree in code, then restores the saved selection and draws the first
     * page.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView root = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xfff5f8f5);
        page.setPadding(dp(22), dp(42), dp(22), dp(54));
        root.addView(page);
        setContentView(root);
        TextView header = label(page, "PhotoDesk   /   Flow", 25);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout camera = new LinearLayout(this);
        camera.setOrientation(LinearLayout.VERTICAL);
        camera.setPadding(dp(18), dp(10), dp(18), dp(16));
        GradientDrawable cards = new GradientDrawable();
        cards.setColor(0xff0c4036);
        cards.setCornerRadius(dp(22)); camera.setBackground(cards);
        page.addView(camera, MATCH_PARENT, WRAP_CONTENT);
        label(camera, "文件、视频和文字", 22).setTextColor(0xffffffff);
        label(camera, "用手机相机扫描电脑上的二维码，在浏览器中打开。", 15)
                .setTextColor(0xffdbede5);
        Button cameraScan = action(camera, "打开相机扫码", () -> {
            try {
                startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "请使用手机自带的扫码工具。",
                        Toast.LENGTH_LONG).show();
            }
        });
        cameraScan.setTextColor(0xff103c33);
        cameraScan.setBackgroundTintList(ColorStateList.valueOf(0xffc4f795));

        // Holds the auto-sync pairing ("id", "key", "host", "tree", "seen", "enabled") and the
        // last host used by `send`.
        prefs = getSharedPreferences("sync8", MODE_PRIVATE);
        // Request code 82 is passed on to `ImageStudio` in `onActivityResult`.
        studioButton = action(page, "图片工坊", () -> {
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(request, 82);
            } catch (android.content.ActivityNotFoundException e) {
                report("Gallery access unavailable. Use Add photos instead.");
            }
        });
        studioButton.setTextColor(0xff103c33);
        studioButton.setBackgroundTintList(ColorStateList.valueOf(0xffc4f795));
        syncButton = action(page, "自动同步", this::syncOptions);
        syncState = label(page, "", 14);
        syncLabels();
        label(page, "相册传输", 21).setTypeface(Typeface.DEFAULT_BOLD);
        label(page, "免注册，电脑每 7 天联网验证一次测试资格。", 14);
        receive = action(page, "接收电脑照片  ↓", this::receive);
        label(page, "电脑点「发送到手机」选图，收到的照片将存入 Pictures/AlroTia。", 14);
        status = label(page, "仅在可信 Wi-Fi 下使用，传输未加密。", 15);
        title = label(page, "", 26);
        label(page, "一次添加一件商品。核对下方顺序，点按移除，长按图片分组或反转组内顺序。", 15);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        strip = new LinearLayout(this);
        scroll.addView(strip); page.addView(scroll, MATCH_PARENT, dp(119));
        LinearLayout pager = new LinearLayout(this);
        page.addView(pager, MATCH_PARENT, WRAP_CONTENT);
        // Steps of 24 match the page size in `render`. `refresh` disables each button at its end
        // of the list, so `pageStart` stays within range.
        back = action(pager, "上 24 张", () -> { pageStart -= 24; render(); });
        forward = action(pager, "下 24 张", () -> { pageStart += 24; render(); });
        for (Button pageButton : new Button[] {back, forward}){
            pageButton.setLayoutParams(new LinearLayout.LayoutParams(
                    0, dp(46), 1f));
        }
        add = action(page, "添加照片", this::pick);
        recent = action(page, "最近照片 · 长按选择范围", this::recent);
        // Moves to a new item number. `refresh` enables this button only when the current item
        // already has a photo, so empty item numbers cannot be skipped over.
        next = action(page, "下一件商品", () -> {
            group++; saveSelection(); refresh(); });
        LinearLayout periods = new LinearLayout(this);
        page.addView(periods, MATCH_PARENT, WRAP_CONTENT);
        // Mode 1 marks a starting point and mode 2 records photos taken since then; `Recent`
        // interprets both modes.
        mark = action(periods, "标记起点", () -> new AlertDialog.Builder(this)
            .setTitle("开始拍摄？")
            .setMessage("标记当前相册。拍好一件商品后，返回记录。新增照片可能包含私人图片，请务必先复核。")
            .setPositiveButton("标记起点", (d, w) -> gallery(1))
            .setNegativeButton("取消", null).show());
        record = action(periods, "记录新商品", () -> gallery(2));
        for (Button period : new Button[] {mark, record}) {
            period.setLayoutParams(new LinearLayout.LayoutParams(
                    0, dp(60), 1f));
        }
        label(page, "发送到电脑", 21);
        host = new EditText(this);
        host.setHint("电脑 IPv4 地址");
        host.setSingleLine();
        host.setText(prefs.getString("host", ""));
        page.addView(host);
        scan = action(page, "查找电脑", this::discover);
        send = action(page, "发送 / 续传", this::send);
        usage = new Usage(getSharedPreferences("analytics", MODE_PRIVATE));
        action(page, "云端图床 · 邀请测试", () -> web("cloud?lang=cn"));
        action(page, "反馈问题 / 建议功能", () -> web(
                "feedback?os=Android&v=1.0.3"));
        CheckBox usageShare = new CheckBox(this);
        usageShare.setText("分享使用统计（可选）");
        usageShare.setChecked(usage.enabled());
        page.addView(usageShare);
        // Unchecking turns sharing off at once. Checking is undone here and set again only if the
        // user confirms in the dialog.
        usageShare.setOnClickListener(v -> {
            if (!usageShare.isChecked()) { usage.set(false); return; }
            usageShare.setChecked(false);
            new AlertDialog.Builder(this)
                    .setTitle("分享使用统计？")
                    .setMessage("仅发送随机安装编号、版本和每日运行及活跃时长。不含照片、文件名或 SKU，可随时关闭并清除待发送数据。")
                    .setPositiveButton("分享", (d, w) -> {
                        usage.set(true); usageShare.setChecked(true);
                    })
                    .setNegativeButton("取消", null)
                    .setNeutralButton("隐私", (d, w) -> web("privacy"))
                    .show();
        });

        // Clears the selection and the "capture" preferences, and releases persisted read grants
        // taken for picked photos.
        reset = action(page, "清空选择", () -> new AlertDialog.Builder(this)
            .setMessage("清空选择？手机相册中的原图会保留。")
            .setPositiveButton("清空", (d, w) -> {
                photos.clear(); groups.clear(); strip.removeAllViews();
                group = 1;
                getSharedPreferences("capture", MODE_PRIVATE).edit()
                    .clear().apply();
                // A copy, since releasing a grant may change the resolver's own list.
                for (android.content.UriPermission permission : new ArrayList<>(getContentResolver()
                        .getPersistedUriPermissions())) {
                    // The linked sync folder keeps its grant; without it, polling could no longer
                    // list the folder.
                    if (permission.getUri().toString().equals(
                                prefs.getString("tree", ""))) continue;
                    try { getContentResolver().releasePersistableUriPermission(
                            permission.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) { }
                }
                // With an empty list, `changed` computes `pageStart` as max(0, (-1/24)*24) = 0,
                // because integer division truncates toward zero.
                status.setText("就绪"); changed();
            })
            .setNegativeButton("取消", null).show());

        // A fresh id is the default; a saved selection replaces it below.
        batchId = UUID.randomUUID().toString().replace("-", "");
        // Reads the same layout `saveSelection` writes: batch id, current group, count, then count
        // pairs of URI string and item number.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                openFileInput("selection")))) {
            batchId = in.readUTF(); group = in.readInt();
            for (int i = 0, n = in.readInt(); i < n; i++) {
                photos.add(Uri.parse(in.readUTF()));
                groups.add(in.readInt());
            }
            if (!photos.isEmpty())
                status.setText("选择已恢复，继续前请检查照片权限。");
        } catch (IOException ignored) { photos.clear(); groups.clear(); group = 1;
            batchId = UUID.randomUUID().toString().replace("-", ""); }
        render();
    }

    String token() {
        // Gives a 32-character hex string: a random UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Example: at density 2.75, dp(22) = round(60.5) = 61 pixels.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds the text view to `parent` and returns it, so callers can restyle it.
     */
    TextView label(LinearLayout parent, String text, int size) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(size);
        view.setTextColor(0xff183b39);
        view.setPadding(0, dp(9), 0, dp(9));
        parent.addView(view); return view;
    }

    /**
     * Adds a full-width button 52 dp high; callers such as the pager rows replace the layout
     * params afterwards.
     */
    Button action(LinearLayout page, String text, Runnable click) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xffffffff);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff09695c));
        button.setOnClickListener(view -> click.run());
        page.addView(button, MATCH_PARENT, dp(52));
        return button;
    }

    void syncLabels() {
        syncButton.setText(prefs.getBoolean("enabled", false) ? "自动同步  ·  已开启" : "自动同步");
        // A pairing exists only when "key" is set. The id saved with it is a 32-character token,
        // so `substring(24)` shows its last 8 characters.
        syncState.setText(prefs.contains("key")
                ? prefs.getString("host", "") + "  /  "
                        + prefs.getString("id", "").substring(24)
                        + "  ·  " + (prefs.getBoolean("enabled", false)
                                ? "请保持应用在前台" : "已暂停")
                : "在应用前台运行时，同步所选文件夹内新增的照片。");
    }

    /**
     * Errors are ignored, for example when no grant is held for `tree`.
     */
    void release(Uri tree) {
        try { getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) { }
    }

    /**
     * Follows one of three paths. An existing pairing gets a pause/resume and remove dialog. An
     * empty host field starts discovery and then re-enters this method. Otherwise the user
     * confirms and picks a folder with request code 81.
     */
    void syncOptions() {
        if (prefs.contains("key")) {
            boolean enabled = prefs.getBoolean("enabled", false);
            new AlertDialog.Builder(this).setTitle("自动同步")
                    .setMessage(Uri.decode(prefs.getString("tree", "")))
                    .setPositiveButton(enabled ? "暂停" : "继续", (d, i) -> {
                        prefs.edit().putBoolean("enabled", !enabled).apply(); syncLabels();
                    })
                    .setNeutralButton("移除设备", (d, i) -> {
                        release(Uri.parse(prefs.getString("tree", "")));
                        // Clears the whole "sync8" store, including the host that `send` saved.
                        prefs.edit().clear().apply();
                        previous.clear(); host.setText(""); syncLabels();
                    }).setNegativeButton("取消", null).show();
            return;
        }
        if (host.getText().toString().trim().isEmpty()) {
            report("正在查找电脑…");
            background(() -> {
                String[] found = Transfer.discover(
                        java.net.InetAddress.getByName(System.getProperty("alrotia.broadcast", "255.255.255.255")))
                        .toArray(new String[0]);
                runOnUiThread(() -> {
                    if (found.length == 0) { report("未找到电脑，请输入电脑上显示的 IP 地址。"); return; }
                    // Re-entering with the host field filled leads to the folder confirmation
                    // below.
                    if (found.length == 1) { host.setText(found[0]); syncOptions(); return; }
                    new AlertDialog.Builder(this).setTitle("选择电脑").setItems(found,
                            (d, i) -> { host.setText(found[i]); syncOptions(); }).show();
                });
            });
            return;
        }
        new AlertDialog.Builder(this).setTitle("自动同步")
                .setMessage(host.getText() + "\n仅同步所选目录下新增的照片，不含子目录。仅前台运行，传输未加密。是否信任此电脑 30 天？")
                .setPositiveButton("选择文件夹", (d, i) -> startActivityForResult(new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 81))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Lists only the direct children of the tree and returns document id → document URI, sorted by
     * id. A child is kept only if its MIME type is one of five image types and its size is between
     * 1 byte and 100 MiB (104,857,600 = 100 × 1,048,576).
     */
    java.util.Map<String, Uri> scanFolder(Uri tree) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        java.util.Map<String, Uri> found = new java.util.TreeMap<>();
        try (Cursor cursor = getContentResolver().query(children,
                new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED },
                null, null, null)) {
            // A provider that is still loading counts as a failure, so a partial listing never
            // becomes the snapshot.
            if (cursor == null || cursor.getExtras().getBoolean(
                    DocumentsContract.EXTRA_LOADING, false))
                throw new IOException("无法读取文件夹");
            while (cursor.moveToNext()) {
                // Columns are read by projection position: 0 is id, 1 is MIME type, 2 is size.
                if (cursor.getString(1) == null || !cursor.getString(1).matches(
                        "image/(jpeg|png|webp|heic|heif)")
                        || cursor.getLong(2) <= 0 || cursor.getLong(2) > 104_857_600)
                    continue;
                String id = cursor.getString(0);
                found.put(id, DocumentsContract.buildDocumentUriUsingTree(tree, id));
            }
        }
        return found;
    }

    /**
     * Opens a page of the app's website in a browser. If no app can handle the link, the address
     * is shown in `status` instead.
     */
    void web(String path) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://photodesk.example/" + path))); }
        catch (android.content.ActivityNotFoundException e) {
            status.setText("Open photodesk.example/" + path + " in a browser.");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // The first poll runs 2.5 seconds after resuming, and then every 10 seconds.
        handler.postDelayed(poll, 2500);
        if (usage != null) usage.resume();
    }

    @Override protected void onPause() {
        // Stops future ticks; a job already running sees `foreground` false and returns before
        // uploading.
        foreground = false;
        handler.removeCallbacks(poll);
        if (usage != null) usage.pause();
        super.onPause();
    }

    @Override public void onUserInteraction() {
        super.onUserInteraction();
        if (usage != null) usage.touch();
    }

    /**
     * Starts a new batch and jumps to the last page. Example: 49 photos gives (48/24)*24 = 48, and
     * 48 photos gives (47/24)*24 = 24.
     */
    void changed() {
        batchId = token();
        pageStart = Math.max(0, ((photos.size() - 1) / 24) * 24);
        saveSelection(); render();
    }

    /**
     * Overwrites the whole file each time; a failure is only shown in `status`, and the in-memory
     * selection stays as it is.
     */
    void saveSelection() {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput("selection", MODE_PRIVATE)))) {
            out.writeUTF(batchId); out.writeInt(group); out.writeInt(photos.size());
            for (int i = 0; i < photos.size(); i++) {
                out.writeUTF(photos.get(i).toString()); out.writeInt(groups.get(i));
            }
        } catch (IOException e) { report("Could not save selection"); }
    }

    /**
     * Shows at most 24 thumbnails starting at `pageStart`, scrolls the strip back to its start,
     * and updates the controls.
     */
    void render() {
        strip.removeAllViews();
        for (int i = pageStart; i < Math.min(pageStart + 24, photos.size()); i++)
            preview(i);
        ((HorizontalScrollView) strip.getParent()).scrollTo(0, 0);
        refresh();
    }

    String permission() {
        // API 33 and later use the image-only media permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    boolean allowed() {
        // On API 34 and later, access limited to photos the user selected also counts as allowed.
        return checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= 34 && checkSelfPermission(
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                        == PackageManager.PERMISSION_GRANTED;
    }

    void recent() {
        gallery(0);
    }

    void gallery(int mode) {
        // Saved first so that `onRequestPermissionsResult` can run the same mode once access is
        // granted.
        pendingGallery = mode;
        if (allowed()) background(() -> new Recent(this, mode).load());
        else requestPermissions(Build.VERSION.SDK_INT >= 34 ? new String[] {
                permission(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        } : new String[] { permission() }, 7);
    }

    @Override public void onRequestPermissionsResult(int code, String[] names,
            int[] grants) {
        super.onRequestPermissionsResult(code, names, grants);
        // Request code 7 is the one `gallery` uses.
        if (code != 7) return;
        if (allowed()) {
            gallery(pendingGallery);
            return;
        }
        report("Gallery access unavailable. Use Add photos instead.");
    }

    @Override protected void onDestroy() {
        // `shutdownNow` interrupts pending and running thumbnail loads.
        previews.shutdownNow(); super.onDestroy();
    }

    /**
     * Sets every control's enabled state from `busy`, the photo count and the paging position. It
     * must run on the UI thread after any of these change.
     */
    void refresh() {
        title.setText("商品 " + group + "   ·   " + photos.size() + " 张照片");
        next.setEnabled(!busy && groups.contains(group));
        boolean editable = !busy;
        // `Transfer.LIMIT` is the selection limit also enforced in `pick` and `onActivityResult`.
        add.setEnabled(editable && photos.size() < Transfer.LIMIT);
        recent.setEnabled(add.isEnabled());
        mark.setEnabled(editable);
        record.setEnabled(add.isEnabled());
        back.setEnabled(pageStart > 0);
        forward.setEnabled(pageStart + 24 < photos.size());
        send.setEnabled(!busy && !photos.isEmpty());
        reset.setEnabled(!busy);
        receive.setEnabled(!busy);
        if (busy) getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scan.setEnabled(editable);
        syncButton.setEnabled(editable);
        studioButton.setEnabled(editable);
        host.setEnabled(editable);
    }

    /**
     * Maps the resolver's MIME type to a file extension and returns null for any other type.
     * Callers use null to reject a photo, and `send` uses it to abort.
     */
    String extension(Uri uri) {
        String type = getContentResolver().getType(uri);
        if ("image/jpeg".equals(type)) return "jpg";
        if ("image/png".equals(type)) return "png";
        if ("image/webp".equals(type)) return "webp";
        if ("image/heic".equals(type)) return "heic";
        if ("image/heif".equals(type)) return "heif";
        return null;
    }

    /**
     * Uses the system photo picker on API 33 and later when one exists; otherwise it falls back to
     * the document picker. Both use request code 1.
     */
    void pick() {
        if (Build.VERSION.SDK_INT >= 33) {
            Intent picker = new Intent(
                    MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            int remaining = Math.min(Transfer.LIMIT - photos.size(),
                    MediaStore.getPickImagesMaxLimit());
            // The maximum is the smaller of the free slots and the picker's own limit. It is set
            // only when more than one slot is free, and ordered picking is requested with it.
            if (remaining > 1) picker.putExtra(
                    MediaStore.EXTRA_PICK_IMAGES_MAX, remaining)
                    .putExtra("android.provider.extra.PICK_IMAGES_IN_ORDER", true);
            try {
                startActivityForResult(picker, 1);
                return;
            } catch (android.content.ActivityNotFoundException ignored) { }
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1);
    }

    /**
     * Dispatches by request code: 83 export destination, 82 studio images, 81 sync folder, and
     * anything else adds picked photos.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 83) {
            // Handled before the result check, so the held studio is released even when the user
            // cancels.
            ImageStudio studio = exportStudio; exportStudio = null;
            if (studio != null && result == RESULT_OK
                    && data != null && data.getData() != null)
                studio.writeCopies(data.getData());
            return;
        }
        if (result != RESULT_OK || data == null) return;
        if (request == 82) {
            new ImageStudio(this).start(data); return;
        }
        if (request == 81) {
            Uri tree = data.getData(); if (tree == null) return;
            try { getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception e) { report("无法读取文件夹"); return; }
            // The host text is read here on the UI thread, before the worker starts.
            String receiver = host.getText().toString().trim();
            background(() -> {
                try {
                    // Files already in the folder are stored as seen, so only files added after
                    // linking are uploaded.
                    java.util.Set<String> existing = scanFolder(tree).keySet();
                    String token = token();
                    // `Transfer.link` returns the key. The whole pairing is then saved in one edit
                    // with sync turned on.
                    String key = Transfer.link(receiver, token, this::report);
                    prefs.edit().putString("id", token).putString("key", key)
                        .putString("host", receiver).putString("tree", tree.toString())
                        .putStringSet("seen", new java.util.HashSet<>(existing))
                        .putBoolean("enabled", true).apply();
                    runOnUiThread(this::syncLabels);
                    report("已开启自动同步");
                } catch (Exception e) { release(tree); throw e; }
            });
            return;
        }

        // A multiple selection arrives as ClipData; a single one arrives only as `getData`.
        ClipData clip = data.getClipData();
        int count = clip == null ? 1 : clip.getItemCount();
        int rejected = 0;
        for (int i = 0; i < count; i++) {
            Uri uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
            if (uri == null || extension(uri) == null || photos.size() >= Transfer.LIMIT) {
                rejected++; continue;
            }
            // A persisted grant lets the URI still open after a restart restores the selection.
            // Providers that refuse it are ignored.
            try { getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException ignored) { }
            photos.add(uri); groups.add(group);
        }
        // Example: 5 picked with 2 unsupported shows "2 skipped", and `changed` still runs because
        // 2 < 5.
        status.setText(rejected > 0 ? rejected
                + " skipped (unsupported format or 10,000 limit)" : "请核对顺序，仅在可信 Wi-Fi 下使用，传输未加密。");
        if (rejected < count) changed();
    }

    /**
     * Each thumbnail captures its `index` when built. Every change that shifts indices calls
     * `render`, which rebuilds the strip so the indices stay current.
     */
    void preview(int index) {
        Uri uri = photos.get(index);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ImageView view = new ImageView(this);
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        wrap.addView(view, dp(88), dp(78));
        label(wrap, "#" + (index + 1) + " · " + groups.get(index), 12);
        strip.addView(wrap);
        wrap.setOnLongClickListener(v -> {
            // Ignores a tap on a view whose index no longer exists in the list.
            if (busy || index >= photos.size()) return true;
            new AlertDialog.Builder(this).setTitle("Photo #" + (index + 1))
                .setItems(new String[] { "从这里分组", "反转商品内顺序" }, (dialog, option) -> {
                    int position = index;
                    int item = groups.get(position);
                    if (option == 0) {
                        // A split needs the previous photo to be in the same item. Example: groups
                        // [1,1,2] with `group` 2, split at the second photo, gives [1,2,3] and
                        // `group` 3.
                        if (position == 0 || groups.get(position - 1) != item) {
                            report("This photo already starts an item.");
                            return;
                        }
                        // Every photo from here on moves to the following item number.
                        while (position < groups.size()) {
                            groups.set(position, groups.get(position) + 1); position++;
                        }
                        group++;
                    } else {
                        // Widens from the pressed photo to the whole contiguous run with the same
                        // item number. Only the photos are reversed; their item numbers are all
                        // equal.
                        int start = position, end = start + 1;
                        while (start > 0 && groups.get(start - 1) == item) start--;
                        while (end < groups.size() && groups.get(end) == item) end++;
                        Collections.reverse(photos.subList(start, end));
                    }
                    // Regrouping changes what would be sent, so a new batch id is issued.
                    batchId = token(); saveSelection(); render();
                }).show();
            return true;
        });
        wrap.setOnClickListener(v -> {
            if (busy) return;
            // `remove(int)` removes by position in both lists.
            photos.remove(index); groups.remove(index);
            batchId = token();
            // Keeps `pageStart` on a page that still exists. Example: removing the only photo on
            // page 24 of 25 leaves 24 photos, giving max(0, (23/24)*24) = 0.
            pageStart = Math.min(pageStart, Math.max(0, ((photos.size() - 1) / 24) * 24));
            saveSelection(); render();
        });
        // A 200×200 thumbnail loads on the preview thread. Any failure leaves the placeholder
        // icon.
        previews.submit(() -> {
            try {
                Bitmap bitmap = getContentResolver().loadThumbnail(
                        uri, new android.util.Size(200, 200), null);
                runOnUiThread(() -> view.setImageBitmap(bitmap));
            } catch (Exception ignored) { }
        });
    }

    /**
     * Posts to the UI thread, so worker threads can call it.
     */
    void report(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    /**
     * Must be called on the UI thread, because it calls `refresh`. The job runs on a new thread,
     * any exception is shown in `status`, and `busy` is cleared on the UI thread afterwards.
     */
    void background(Job job) {
        busy = true;
        refresh();
        new Thread(() -> {
            try { job.run(); }
            catch (Exception e) { report("请重试 · " + e.getMessage()); }
            finally {
                runOnUiThread(() -> { busy = false; refresh(); });
            }
        }).start();
    }

    interface Job {
        void run() throws Exception;
    }

    void discover() {
        discover(false);
    }

    void discover(boolean continueReceive) {
        report("正在查找电脑…");
        // Discovery broadcasts to 255.255.255.255 unless the alrotia.broadcast property names
        // another address.
        background(() -> {
            String[] found = Transfer.discover(
                    java.net.InetAddress.getByName(System.getProperty("alrotia.broadcast", "255.255.255.255"))
            ).toArray(new String[0]);
            report(found.length == 0 ? "未找到电脑，请输入电脑上显示的 IP 地址。"
                    : "发送前请核对 IP 地址。");
            // With exactly one computer found during a receive, the transfer runs on this same
            // worker, so `busy` stays set throughout.
            if (continueReceive && found.length == 1) {
                runOnUiThread(() -> host.setText(found[0]));
                receiveFiles(found[0]);
                return;
            }
            runOnUiThread(() -> {
                // The activity may have closed while discovery ran.
                if (isDestroyed() || isFinishing()) return;
                if (found.length == 1) host.setText(found[0]);
                if (found.length > 1) new AlertDialog.Builder(this)
                        .setTitle("选择电脑").setItems(found, (d, i) -> {
                            host.setText(found[i]);
                            // `receive` now finds the host field filled and starts its own
                            // background job.
                            if (continueReceive) receive();
                        }).show();
            });
        });
    }

    /**
     * With no address entered, it discovers a computer first and continues the receive from there.
     */
    void receive() {
        String address = host.getText().toString().trim();
        if (address.isEmpty()) {
            discover(true);
            return;
        }
        background(() -> receiveFiles(address));
    }

    /**
     * Saves each incoming photo to MediaStore under Pictures/AlroTia/<start time>/Item-<group>/.
     * Example: photo 7 of group 3 in jpg becomes "00007.jpg" in ".../Item-00003/" with type
     * image/jpeg.
     */
    void receiveFiles(String address) throws Exception {
        Transfer.receive(address, new Transfer.Sink() {
            final ContentResolver resolver = getContentResolver();
            final String batch = "Pictures/AlroTia/" + System.currentTimeMillis();
            // The entry being written. Each `open` must be followed by `finish` before the next
            // `open`, since `open` replaces this field.
            Uri pending;

            @Override public OutputStream open(int photo, int group, String format)
                    throws IOException {
                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DISPLAY_NAME, String.format(
                        java.util.Locale.US, "%05d.%s", photo, format));
                image.put(MediaStore.Images.Media.MIME_TYPE,
                        "image/" + ("jpg".equals(format) ? "jpeg" : format));
                image.put(MediaStore.Images.Media.RELATIVE_PATH,
                        batch + String.format(java.util.Locale.US, "/Item-%05d/", group));
                // Marks the entry as pending until `finish(true)` publishes it.
                image.put(MediaStore.Images.Media.IS_PENDING, 1);
                pending = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                if (pending == null) throw new IOException("Cannot create photo");
                OutputStream out = resolver.openOutputStream(pending);
                if (out == null) throw new IOException("Cannot save photo");
                return out;
            }

            @Override public void finish(boolean ok) throws IOException {
                // Calling `finish` without an open entry does nothing.
                if (pending == null) return;
                if (ok) {
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.IS_PENDING, 0);
                    if (resolver.update(pending, image, null, null) != 1)
                        throw new IOException("Cannot publish photo");
                } else resolver.delete(pending, null, null);
                pending = null;
            }
        }, this::report);
    }

    /**
     * Reads the address on the UI thread, then builds the list on a worker. Streams open only when
     * `Transfer` reads each photo.
     */
    void send() {
        String address = host.getText().toString().trim();
        report("检查照片权限…");
        background(() -> {
            java.util.List<Transfer.Photo> selected = new java.util.ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                Uri uri = photos.get(i);
                String format = extension(uri);
                int item = groups.get(i);
                // One unreadable photo aborts the whole send before anything is transferred.
                if (format == null) throw new IOException("Check access to photo #" + (i + 1));
                selected.add(new Transfer.Photo(() -> getContentResolver()
                        .openInputStream(uri), item, format));
            }
            Transfer.send(address, selected, this::report, batchId);
            // The address is saved only when no pairing exists, so a paired host is left
            // unchanged.
            if (!prefs.contains("key"))
                prefs.edit().putString("host", address).apply();
        });
    }
}

/*
 * Test helpers: launch Main as the app does, find and press what a person sees, answer the
 * activities it starts for a result, and wait for its worker threads with a bound.
 */
package app.alrotia.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

final class Ui {
    static Main launch() throws Exception { return (Main) Start.launch(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper's clock run that long, running what falls due. */
    static void idle(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    /** Idles the main looper until done holds; fails after 30 seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for the job that `background` runs and returns the status it left. */
    static String settle(Main main) throws InterruptedException {
        await(() -> !main.busy);
        return main.status.getText().toString();
    }

    /** The view showing this text, in the activity or else in the latest dialog. */
    static View find(Main main, String text) {
        View view = find(main.getWindow().getDecorView(), text);
        if (view == null && dialog() != null) view = find(dialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        return view;
    }

    static View find(View view, String text) {
        List<View> found = views(view, shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText()));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every view from this one down that matches, in layout order. */
    static List<View> views(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), match));
        return found;
    }

    static void click(Main main, String text) { find(main, text).performClick(); idle(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /** Answers the activity started last for a result and returns its request. */
    static ShadowActivity.IntentForResult answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
        return request;
    }

    /** Several URIs as the pickers return them, in ClipData. */
    static Intent clip(Uri... uris) {
        ClipData clip = new ClipData("photos", new String[] {"image/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Adds photos through "添加照片" as the picker hands them back. */
    static void pick(Main main, Uri... uris) {
        click(main, "添加照片");
        answer(main, clip(uris));
    }
}

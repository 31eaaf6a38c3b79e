/*
 * The start command: resolves the launcher activity of app.alrotia.pilot as Android does, creates,
 * starts and resumes it under Robolectric and prints the texts on its screen and which buttons are
 * enabled. Run: mvn -q test -Dtest=Start
 */
package app.alrotia.pilot;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Creates, starts and resumes the activity that the manifest names as the launcher. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.alrotia.pilot");
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test public void main() throws Exception {
        print(launch().getWindow().getDecorView());
    }

    static void print(View view) {
        if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "] "
                + (view.isEnabled() ? "enabled" : "disabled"));
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

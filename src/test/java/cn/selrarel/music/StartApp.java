/*
 * Drives the app from its launcher entry to the screen that entry opens, then prints the visible
 * text of that screen and of any dialog still showing. The launcher activity is found through the
 * package manager and built with Robolectric. The main looper is then advanced so work the first
 * activity posts within a second runs, and the intent it started is built the same way. print
 * walks the view tree depth-first, so the output follows layout order.
 */
package cn.selrarel.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test run): launches the manifest's launcher activity
 * against the stand-in server, follows it to the screen it opens and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; a manifest with no launcher activity makes this throw
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Setting the class name makes the intent explicit, so start can load the activity class
        // from its component.
        Activity first = start(launch.setClassName(app, launcher.activityInfo.name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If the first activity started nothing within that second, this intent is null and start
        // fails at getComponent.
        Activity screen = start(shadowOf(first).getNextStartedActivity());
        // The real sleep lets work on other threads finish, and the idle that follows runs
        // whatever they posted to the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Server: " + server.base());
        System.out.println("Started: " + first.getClass().getSimpleName() + ", now showing: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The latest dialog may already be dismissed, which is why isShowing is checked before
        // printing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Loads the class the component names (asSubclass throws if it is not an Activity) and drives
     * it through setup to a resumed, visible activity.
     */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A hidden view is skipped together with its whole subtree, and empty TextViews print nothing;
     * every line gets the same two-space indent whatever its depth.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Checks that the welcome screen counts down to zero and then opens the guide on first use, or the
 * main screen once "first" in the "flag" preferences is false. nextScreen builds a fresh
 * WelcomeActivity each time, so the second call sees the flag written between the calls.
 */
package cn.selrarel.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTestBase {

    private String nextScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Three one-second steps; the text reading "0" afterwards shows the countdown ended before
        // the started intent is read.
        for (int s = 0; s < 3; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the countdown stops at 0
        }
        assertEquals("0", ((TextView) welcome.findViewById(R.id.textView)).getText().toString());
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstUseOpensTheGuideThenTheMainScreen() {
        assertEquals(NavigationActivity.class.getName(), nextScreen());
        app.getSharedPreferences("flag", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }
}

package cn.selrarel.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import server.StubServer;

/** Starts the stand-in server for each test and points the app's `dataurl` entries at it. */
public abstract class AppTestBase {
    protected StubServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        // Frames run only when a test asks: animations would otherwise run at a clock that stands still.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        pointAt(app, server.base());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void pointAt(Context context, String base) {
        context.getSharedPreferences("dataurl", Context.MODE_PRIVATE).edit()
                .putString("url", base + "/yy/").putString("update", base + "/update")
                .putString("guide", base).putString("sug", base).putString("hot", base)
                .putString("netease", base).commit();
    }

    /**
     * Runs the main looper until the condition holds, while worker threads go on. The clock moves 20 ms
     * a turn: with frames paused, a shown window's layout pass holds plain messages back until it does.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Lays the list out on a tall screen (frames are paused), so every row and the footer show. */
    public static ListView laidOut(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 3000);
        return lv;
    }

    /** Runs the action with System.exit trapped, and tells whether it tried to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the app's System.exit, trapped
        } finally {
            System.setSecurityManager(old);
        }
        return exited[0];
    }
}

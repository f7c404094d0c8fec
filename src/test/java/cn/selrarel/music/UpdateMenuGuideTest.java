/*
 * Exercises MainActivity's update offer and options menu, and NavigationActivity's first-use
 * guide. Each test builds a real activity and clicks dialog buttons or menu items. It then reads
 * what Robolectric recorded (started activities and services, download requests, toasts, shared
 * preferences), so nothing actually launches. idle moves the paused main looper's clock so clicks
 * posted through a dialog are delivered. next removes one started activity from the application's
 * queue, so each assertion consumes the intent the preceding action started.
 */
package cn.selrarel.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import cn.selrarel.music.update.DownloadApkService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateMenuGuideTest extends AppTestBase {

    // A shown dialog's first layout holds the looper's messages (a button's click among them)
    // until a frame runs: with the Choreographer paused, that takes the clock moving.
    private static void idle() {
        // idleFor runs everything due within the next 100 ms, not only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Each call removes one intent from the queue; it returns null when nothing more was
        // started.
        return shadowOf((android.app.Application) app).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The offer appears only after the version check answers, so the test waits for a dialog
        // to exist before casting it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offered version comes from the server's answer; the installed version is 1.0, as the
        // about screen below shows.
        assertEquals("新版本：1.1", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts DownloadApkService rather than an activity, passing the APK
        // address as the apkUrl extra.
        Intent start = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(server.base() + "/music.apk", start.getStringExtra("apkUrl"));

        // Only create() runs here, so onStartCommand is called by hand with startId 1 to check its
        // return value.
        ServiceController<DownloadApkService> service = Robolectric.buildService(DownloadApkService.class, start).create();
        // not restarted once its process dies: the restart would bring no apkUrl
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(start, 0, 1));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one request: the APK, enqueued as the service handled the start command.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(start.getStringExtra("apkUrl"), shadowOf(request).getUri().toString());
        // Only the file name of the destination is checked, not its directory.
        assertEquals("music.apk", new File(shadowOf(request).getDestination().getPath()).getName());

        // another of the app's downloads finishing opens no installer
        long song = manager.enqueue(new DownloadManager.Request(Uri.parse(server.base() + "/media/101.mp3"))
                .setDestinationUri(Uri.fromFile(new File(app.getCacheDir(), "晴天 - 林晓.mp3"))));
        // The APK request was enqueued first and is reported below with id 0, so this song request
        // carries a different id, and its completion must not open an installer.
        shadowOf(downloads.getRequest(song)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Clears activities started earlier, so the null at next() can only come from this
        // broadcast.
        shadowOf((android.app.Application) app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, song));
        idle();
        assertNull(next());

        // DownloadManager finishes the download and reports it, as the system would
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the APK request's id, the first one enqueued on this manager.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the download's content URI for id 0, not a file path.
        assertEquals("content://downloads/all_downloads/0", String.valueOf(install.getData()));
        // After handing the APK to the installer, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noNewerVersionShowsNothing() {
        // Raising the installed versionCode to 99 puts it above what the server offers, so no
        // dialog should appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 99;
        // the check runs in line: its answer is posted by the time the start returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Only because the check ran in line does this null prove that no offer came; otherwise
        // the answer could still be pending.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensSettingsPermissionAboutRedPacketAndQuits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = next();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // The -1 default makes the check fail if the "data" extra is missing.
        assertEquals(main.type, settings.getIntExtra("data", -1));

        shadowOf(main).clickMenuItem(R.id.menu_quan);
        Intent toQuan = next();
        // The same intent is reused after the grant to build a fresh instance, so the label
        // reflects the permission at setup.
        quan denied = Robolectric.buildActivity(quan.class, toQuan).setup().get();
        assertEquals("存储权限：未开启", text(denied, R.id.quan_state));
        // Without the grant, the screen requests storage permission itself.
        assertTrue(Arrays.asList(shadowOf(denied).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("存储权限：已开启", text(Robolectric.buildActivity(quan.class, toQuan).setup().get(), R.id.quan_state));

        shadowOf(main).clickMenuItem(R.id.menu_about);
        about about = Robolectric.buildActivity(about.class, next()).setup().get();
        assertEquals("存音音乐搜索器", text(about, R.id.about_name));
        assertEquals("版本：1.0", text(about, R.id.about_version));

        shadowOf(main).clickMenuItem(R.id.menu_redpacket);
        // The first click starts an alipays: URI. After checkActivities(true), starting an intent
        // that no installed activity handles fails, so the second click shows the toast instead.
        assertEquals("alipays", next().getData().getScheme());
        shadowOf((android.app.Application) app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menu_redpacket);
        assertEquals("没找到支付宝", ShadowToast.getTextOfLatestToast());

        // exits wraps the quit click and must report true; the activity must also be finishing
        // afterwards.
        assertTrue(exits(() -> shadowOf(main).clickMenuItem(R.id.menu_quit)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void guideStoresTheAnswerAndItsPageOpensTheMainScreen() {
        NavigationActivity guide = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The disclaimer dialog is shown during setup.
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting writes first=false to the "flag" preferences; the true default makes a missing
        // write fail.
        assertFalse(app.getSharedPreferences("flag", Context.MODE_PRIVATE).getBoolean("first", true));
        WebView page = guide.findViewById(R.id.webView);
        assertEquals(server.base() + "/index.html", shadowOf(page).getLastLoadedUrl());
        ((NavigationActivity.JsInterface) shadowOf(page).getJavascriptInterface("android")).startActivity();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        NavigationActivity refused = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exits(() -> {
            again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        }));
        // The refusal writes first=true back even though the earlier test step stored false; the
        // false default makes a missing write fail.
        assertTrue(app.getSharedPreferences("flag", Context.MODE_PRIVATE).getBoolean("first", false));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void guideWithoutNetworkSaysSoAndCloses() {
        // A null active network means no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NavigationActivity guide = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals("没有检测到网络连接,正在退出", ShadowToast.getTextOfLatestToast());
        assertTrue(guide.isFinishing());
    }
}

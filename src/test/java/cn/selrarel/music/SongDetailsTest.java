/*
 * Robolectric tests of the song details dialog and the settings screen. Each test searches through
 * MainActivity and opens a row's dialog to check its lyrics, cover, lyric save, play intent and
 * downloads. Downloads go to the shadow DownloadManager and add a saved cover copy to the static
 * MainActivity.songs list. finish() reports a completed download so the app can tag the file.
 * Other tests cover refused names, missing permission or storage, the folder choice and the stored
 * switches.
 */
package cn.selrarel.music;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SongDetailsTest extends AppTestBase {
    /**
     * The lyrics the server gives for 晴天, with times 1000, 2500 and 4000 ms.
     */
    static final String LRC = "[00:01.00]晴天 第一句\n[00:02.50]晴天 第二句\n[00:04.00]晴天 第三句";
    SharedPreferences user;
    File music;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 99;
        user = app.getSharedPreferences("User", Context.MODE_PRIVATE);
        user.edit().putBoolean("Value", true).putInt("data", 0).commit();
        MainActivity.songs.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
    }

    void grant() {
        // Grants only write storage; tests that skip this check the refusal path.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    MainActivity search(String word) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("result", word)).setup().get();
        // More than one child means at least one song row besides the footer is laid out.
        waitFor(() -> a.lv.getChildCount() > 1);
        return a;
    }

    /** Runs the action and returns the dialog it shows, once it is laid out and shown. */
    static AlertDialog dialog(Runnable action) throws Exception {
        Dialog old = ShadowDialog.getLatestDialog();
        action.run();
        // Waits for a newer dialog with a measured decor view, so its buttons and views are in
        // place.
        waitFor(() -> ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().getHeight() > 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog details(MainActivity a, int row) throws Exception {
        return dialog(() -> a.lv.getChildAt(row).performClick());
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int drawn(ImageView v) {
        // Gives the resource id the drawable was made from, used to tell R.drawable.flow from a
        // fetched cover.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    DownloadManager.Request request(long id) {
        // Null when no request with that id was enqueued; ids count from 0 in enqueue order here.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** 下载, then waits for the cover copies the clicks so far have saved. */
    static void download(AlertDialog d, int songs) throws Exception {
        d.getButton(BUTTON_POSITIVE).performClick();
        // songs counts cover copies across the whole test, so pass the total expected so far, not
        // 1.
        waitFor(() -> MainActivity.songs.size() == songs);
    }

    @Test
    public void songDetailsDownloadLyricsAndPlay() throws Exception {
        grant();
        File folder = new File(music, "歌");
        folder.mkdir();
        // A custom mulu folder makes the lyric file and the download go there instead of Music.
        user.edit().putString("mulu", folder.getPath()).commit();
        MainActivity a = search("晴天");
        AlertDialog d = details(a, 0);
        assertEquals("歌曲详情", text(d, R.id.alertTitle));
        assertEquals("晴天", text(d, R.id.title_dialog));
        assertEquals("歌手：林晓", text(d, R.id.name_dialog));
        assertEquals(LRC, text(d, R.id.lrc_show));
        ImageView cover = d.findViewById(R.id.img);
        // Waits until the cover has changed from R.drawable.flow to the fetched image.
        waitFor(() -> drawn(cover) != R.drawable.flow);

        // The neutral button saves the lyrics as title - artist.lrc in the chosen folder; the
        // negative button opens lrc with the lyrics and song URL.
        d.getButton(BUTTON_NEUTRAL).performClick();
        assertEquals(LRC, new String(Files.readAllBytes(new File(folder, "晴天 - 林晓.lrc").toPath()), "UTF-8"));
        d.getButton(BUTTON_NEGATIVE).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(lrc.class.getName(), play.getComponent().getClassName());
        assertEquals(LRC, play.getStringExtra("geci"));
        assertEquals(server.base() + "/media/101.mp3", play.getStringExtra("music"));

        // The positive button enqueues the MP3 to the title - artist path, closes the dialog and
        // adds the cover copy to songs.
        download(d, 1);
        assertEquals(server.base() + "/media/101.mp3", shadowOf(request(0)).getUri().toString());
        assertEquals(new File(folder, "晴天 - 林晓.mp3").getPath(), shadowOf(request(0)).getDestination().getPath());
        assertFalse(d.isShowing());
        assertEquals("晴天", MainActivity.songs.get(0).title);
        assertTrue(new File(MainActivity.songs.get(0).filePath).length() > 0);

        // An https song URL must reach the download request unchanged.
        String secure = server.base().replace("http:", "https:") + "/media/101.mp3";
        // Calls showSongDialog directly through a new inner adapter instance, using the https URL.
        download(dialog(() -> a.new SongAdapter().showSongDialog("晴天", secure, "林晓", server.base() + "/pic/101.png", LRC)), 2);
        assertEquals(secure, shadowOf(request(1)).getUri().toString());
    }

    @Test
    public void noLyricsNoPermissionAndOpenElsewhere() throws Exception {
        MainActivity a = search("夜航");
        AlertDialog d = details(a, 0);
        assertEquals("当前歌曲无歌词", text(d, R.id.lrc_show));
        // Without permission, a toast explains, the app details settings page opens for the
        // package and the dialog stays open, while songs still grows.
        download(d, 1);
        assertTrue(ShadowToast.showedToast("无存储权限，请在权限管理中开启"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:cn.selrarel.music", settings.getDataString());
        assertTrue(d.isShowing());

        grant();
        // With xiazai on, the song goes to an ACTION_VIEW intent for its URL instead of
        // DownloadManager, so no request exists.
        user.edit().putBoolean("xiazai", true).commit();
        download(d, 2);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.base() + "/media/106.mp3", view.getDataString());
        assertNull(request(0));
        assertFalse(d.isShowing());
    }

    @Test
    public void nameLeavingTheFolderOrNoStorageIsRefused() throws Exception {
        grant();
        MainActivity a = search("晴天");
        // Renames the first item to a path that leaves the folder, refreshes the adapter wrapped
        // behind the footer, and waits for the row to show it.
        a.items.get(0).put("title", "../x");
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) a.lv.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        waitFor(() -> ((TextView) a.lv.getChildAt(0).findViewById(R.id.tv)).getText().toString().equals("../x"));
        AlertDialog d = details(a, 0);
        download(d, 1);
        assertEquals("文件名无效", ShadowToast.getTextOfLatestToast());
        // Unmounted storage is refused as well: no request is made and the dialog stays open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download(d, 2);
        assertEquals("存储卡不可用", ShadowToast.getTextOfLatestToast());
        assertNull(request(0));
        assertTrue(d.isShowing());
    }

    /** Writes the finished file and reports it as DownloadManager would; returns the file. */
    File finish(long id) throws Exception {
        // Writes a small MP3 at the request's destination unless one is there, then broadcasts
        // completion and drains the main looper so the receiver runs.
        File f = new File(shadowOf(request(id)).getDestination().getPath());
        if (!f.exists()) Files.write(f.toPath(), StubServer.mp3());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    @Test
    public void finishedDownloadsGetTagsAndCoverWhenTagIsOn() throws Exception {
        grant();
        MainActivity a = search("晴天");
        download(details(a, 0), 1);
        download(details(a, 1), 2);
        File cover0 = new File(MainActivity.songs.get(0).filePath);
        File cover1 = new File(MainActivity.songs.get(1).filePath);

        // With Tag off, finishing leaves the file as downloaded and keeps its cover copy.
        File song1 = finish(1);
        assertEquals(new File(music, "晴天娃娃 - 陈雨.mp3"), song1);
        assertArrayEquals(StubServer.mp3(), Files.readAllBytes(song1.toPath()));
        assertTrue(cover1.exists());

        user.edit().putBoolean("Tag", true).commit();
        String[][] songs = {{"晴天娃娃", "陈雨"}, {"晴天", "林晓"}};
        File[] covers = {cover1, cover0};
        for (int i = 0; i < 2; i++) {
            // With Tag on, finishing id 1 then 0 writes title, artist, the fixed album and
            // artwork, deletes that cover and drops its songs entry, leaving 1 then 0.
            Tag tag = AudioFileIO.read(finish(1 - i)).getTag();
            assertEquals(songs[i][0], tag.getFirst(FieldKey.TITLE));
            assertEquals(songs[i][1], tag.getFirst(FieldKey.ARTIST));
            assertEquals("存音", tag.getFirst(FieldKey.ALBUM));
            assertNotNull(tag.getFirstArtwork());
            assertFalse(covers[i].exists());
            assertEquals(1 - i, MainActivity.songs.size());
        }
    }

    static AlertDialog folder(Settings s) throws Exception {
        // The fifth child of the tag switch's parent is the folder row; clicking it opens the
        // folder dialog.
        return dialog(() -> ((ViewGroup) s.tagSwitch.getParent()).getChildAt(4).performClick());
    }

    static void press(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        waitFor(() -> !d.isShowing());
    }

    static EditText entry(AlertDialog d) {
        // The custom view's first child is the folder text field.
        return (EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
    }

    @Test
    public void settingsShowAndStoreValues() throws Exception {
        // These are the stored values the switches must show: launch off, xiazai on, Tag on and
        // flow unset.
        user.edit().putBoolean("Value", false).putBoolean("xiazai", true).putBoolean("Tag", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("filter", "202").putExtra("type", "1")).setup().get();
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        Settings s = Robolectric.buildActivity(Settings.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("false true true false", s.launchSwitch.isChecked() + " " + s.downloadSwitch.isChecked()
                + " " + s.tagSwitch.isChecked() + " " + s.flowCheckBox.isChecked());
        // Each click flips one setting and stores it; data then reads 1, matching the type 1 this
        // activity was started with.
        s.launchSwitch.performClick();
        s.downloadSwitch.performClick();
        s.tagSwitch.performClick();
        s.flowCheckBox.performClick();
        assertEquals("true 1 false false true", user.getBoolean("Value", false) + " " + user.getInt("data", 0) + " "
                + user.getBoolean("xiazai", true) + " " + user.getBoolean("Tag", true) + " " + user.getBoolean("flow", false));

        MainActivity m = search("晴天");
        ImageView row = m.lv.getChildAt(0).findViewById(R.id.iv);
        ImageView big = details(m, 0).findViewById(R.id.img);
        waitFor(() -> drawn(big) != R.drawable.flow); // Glide has fetched this cover meanwhile
        // With flow on, the list row keeps R.drawable.flow while the details dialog still loads
        // its cover.
        assertEquals(R.drawable.flow, drawn(row));

        String home = Environment.getExternalStorageDirectory() + "/Music";
        AlertDialog d = folder(s);
        assertEquals(home, entry(d).getText().toString());
        entry(d).setText("/sdcard/歌");
        press(d, BUTTON_POSITIVE);
        assertEquals("/sdcard/歌", user.getString("mulu", null));
        d = folder(s);
        assertEquals("/sdcard/歌", entry(d).getText().toString());
        // The negative button resets the folder to Music under external storage.
        press(d, BUTTON_NEGATIVE);
        assertEquals(home, user.getString("mulu", null));
    }

    @Test
    public void emptyFolderIsNotStoredAndNoStorageSaysSo() throws Exception {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        AlertDialog d = folder(s);
        // An empty entry is refused with a toast, and no mulu key is written.
        entry(d).setText("");
        press(d, BUTTON_POSITIVE);
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(user.contains("mulu"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Called directly with a null view; with storage unmounted it toasts that storage is
        // unavailable.
        s.mulu(null);
        assertEquals("存储卡不可用", ShadowToast.getTextOfLatestToast());
    }
}

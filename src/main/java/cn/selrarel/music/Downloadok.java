/*
 * Handles download-complete broadcasts by looking up the finished download by its id and resolving
 * its local file path. For paths containing ".mp3", it splits the base name around the last " - ".
 * When the "Tag" preference in "User" is on, it searches the song list from getSongs for an entry
 * whose title equals the part before the dash. For the first such entry, it writes tags to the
 * file with Mp3TagWriter, passing that entry's filePath as the last argument.
 */
package cn.selrarel.music;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.selrarel.music.util.Mp3TagWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class Downloadok extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("广播:","下载完成");
        String action = intent.getAction();
        // Any other action delivered to this receiver is ignored.
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            DownloadManager manager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            //在广播中取出下载任务的id
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
            query.setFilterById(id);
            Cursor c = manager.query(query);
            // Only the first row is read, since the filter names a single download id.
            if (c.moveToFirst()) {

                String fileUriString = c.getString(
                        c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String myFileString = null;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (fileUriString != null) {
                        Uri myFileUri = Uri.parse(fileUriString);
                        myFileString = myFileUri.getPath();
                    }
                } else {
                    myFileString = c.getString(
                            c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
                if(myFileString!=null) {
                    if (myFileString.indexOf(".mp3") != -1) {
                        Log.d("=====", "下载完成的文件名为：" + myFileString);
                        // The base name runs from after the last "/" to the last ".", so "/x/Title
                        // - Name.mp3" gives "Title - Name".
                        String baseName = myFileString.substring(myFileString.lastIndexOf("/") + 1, myFileString.lastIndexOf("."));
                        Log.d("=====", "截取后的文件名onReceive: " + baseName);

                        // 文件名以最后一个“ - ”拆成前后两部分
                        String beforeDash = baseName.substring(baseName.lastIndexOf("/") + 1, baseName.lastIndexOf(" - "));
                        Log.d("=====", "截取后的文件名onReceive: " + beforeDash);
                        // The +3 skips the three-character separator, so "Title - Name" gives
                        // "Title" before the dash and "Name" after it.
                        String afterDash = baseName.substring(baseName.lastIndexOf(" - ") + 3, baseName.length());

                        File file = new File(myFileString);

                        // "Tag" defaults to false. In that case the loop below only logs each
                        // entry and writes nothing.
                        boolean tag = context.getSharedPreferences("User", Context.MODE_PRIVATE).getBoolean("Tag", false);
                        MainActivity mainActivity=new MainActivity();
                        List<MainActivity.MusicInfo> musicInfo=mainActivity.getSongs();
                        for(MainActivity.MusicInfo mMusicInfo: musicInfo){
                            Log.e("传过来了吗Downloadok",mMusicInfo.filePath);
                            Log.e("传过来了吗Downloadok",mMusicInfo.title);

                            // The title must match the part before the dash exactly, including
                            // case and spaces.
                            if (tag && beforeDash.equals(mMusicInfo.title)){
                                Log.e("传过来了吗123",mMusicInfo.filePath);
                                String jpg = mMusicInfo.filePath;
                                Mp3TagWriter mp3TagWriter = new Mp3TagWriter();
                                try {
                                    // Any exception from tag writing is printed and swallowed. The
                                    // matched entry is still removed afterwards.
                                    mp3TagWriter.writeTags(file, beforeDash, afterDash, jpg);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (TagException e) {
                                    e.printStackTrace();
                                } catch (ReadOnlyFileException e) {
                                    e.printStackTrace();
                                } catch (CannotReadException e) {
                                    e.printStackTrace();
                                } catch (InvalidAudioFrameException e) {
                                    e.printStackTrace();
                                } catch (CannotWriteException e) {
                                    e.printStackTrace();
                                }
                                // The loop must exit right after removing from the list it is
                                // iterating. Otherwise the for-each iterator would advance over a
                                // structurally changed list.
                                musicInfo.remove(mMusicInfo);
                                break;
                            }

                        }
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }
}

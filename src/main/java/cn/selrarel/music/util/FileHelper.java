/*
 * Two file helpers: one downloads a URL through Glide's cache and returns the local path, the
 * other copies a file in buffered chunks. Both catch their exceptions and print them instead of
 * throwing.
 */
package cn.selrarel.music.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class FileHelper {

    public String downloadToCache(String url, Context context) {
        // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the file is fetched
        // unresized. future.get() blocks until the download ends, so this must run off the main
        // thread.
        FutureTarget<File> future = Glide.with(context)
                .load(url)
                .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);

        // Stays null when the download fails or the wait is interrupted.
        String file = null;
        try {
            file = future.get().getAbsolutePath();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return file;
    }

    public void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldFile = new File(oldPath);
            // A missing source leaves newPath untouched and reports nothing.
            if (oldFile.exists()) { //文件存在时
                // try-with-resources closes both streams even if a read or write fails, and an
                // existing file at newPath is overwritten.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

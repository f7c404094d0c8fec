/*
 * Plays one audio file at a time through one shared static MediaPlayer. Each call to play releases
 * the previous player, builds a new one for the given path on the music stream and prepares it
 * asynchronously; playback starts and duration is set only once preparation finishes.
 */
package cn.selrarel.music;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayer {
    static MediaPlayer player;
    public static int duration; // 获得歌曲长度
    //类方法，播放音乐，参数是要播放的文件名
    static void play(String filename) {
        try {
            if (player != null) {
                player.release(); // 上一首
            }
            player = new MediaPlayer();
            player.setDataSource(filename);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override

                public void onPrepared(MediaPlayer mediaPlayer) {
                    // 开始播放

                    player.start();


                    // getDuration returns milliseconds. Until this runs for a new song, duration
                    // still holds the previous song's length.
                    duration = player.getDuration(); // 获得歌曲长度


                }

            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer arg0) {


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

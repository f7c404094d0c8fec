/*
 * Writes ID3 metadata into an audio file with jaudiotagger. A fresh ID3v2.3 tag replaces whatever
 * tag the file had; title, artist and cover come from the call, and the other fields come from
 * instance fields. The result is committed to the file, and the cover image file is deleted
 * afterwards. Only album has an initial value; the other instance fields start null, and null
 * values are skipped.
 */
package cn.selrarel.music.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.InvalidTagException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class Mp3TagWriter {

    private String track;
    private String trackTotal;
    private String album = "存音";
    private String year;
    private String comment;
    private String genre;
    private String albumArtist;
    private String producer;
    private Artwork artwork;

    // 用于写入MP3标签
    public void writeTags(File music, String title, String artist, String cover) throws IOException, CannotReadException, CannotWriteException, ReadOnlyFileException, FieldDataInvalidException, InvalidTagException, TagException, InvalidAudioFrameException {

        // Switches jaudiotagger's process-wide options to Android mode before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);

        // 读取要写入标签的MP3文件
        AudioFile audioFile = AudioFileIO.read(music);
        // Setting a new empty ID3v23Tag discards the tag that was read, so existing fields are not
        // carried over into the written tag.
        audioFile.setTag(new ID3v23Tag());

        if (audioFile == null) {
            new File(cover).delete();
            return;
        }

        Tag tag = audioFile.getTag();

        if (tag == null) {
            return;
        }

        // Each field uses setField to replace a value the tag already holds and addField to create
        // one; every block below follows this pattern.
        if (title != null) {
            if (tag.getFirstField(FieldKey.TITLE) != null) {
                tag.setField(FieldKey.TITLE, title);
            } else {
                tag.addField(FieldKey.TITLE, title);
            }
        }
        if (artist != null) {
            if (tag.getFirstField(FieldKey.ARTIST) != null) {
                tag.setField(FieldKey.ARTIST, artist);
            } else {
                tag.addField(FieldKey.ARTIST, artist);
            }
        }
        if (album != null) {
            if (tag.getFirstField(FieldKey.ALBUM) != null) {
                tag.setField(FieldKey.ALBUM, album);
            } else {
                tag.addField(FieldKey.ALBUM, album);
            }
        }
        if (albumArtist != null) {
            if (tag.getFirstField(FieldKey.ALBUM_ARTIST) != null) {
                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            } else {
                tag.addField(FieldKey.ALBUM_ARTIST, albumArtist);
            }
        }
        if (genre != null) {
            if (tag.getFirstField(FieldKey.GENRE) != null) {
                tag.setField(FieldKey.GENRE, genre);
            } else {
                tag.addField(FieldKey.GENRE, genre);
            }
        }
        if (producer != null) {
            if (tag.getFirstField(FieldKey.PRODUCER) != null) {
                tag.setField(FieldKey.PRODUCER, producer);
            } else {
                tag.addField(FieldKey.PRODUCER, producer);
            }
        }
        if (year != null) {
            if (tag.getFirstField(FieldKey.YEAR) != null) {
                tag.setField(FieldKey.YEAR, year);
            } else {
                tag.addField(FieldKey.YEAR, year);
            }
        }
        if (track != null) {
            if (tag.getFirstField(FieldKey.TRACK) != null) {
                tag.setField(FieldKey.TRACK, track);
            } else {
                tag.addField(FieldKey.TRACK, track);
            }
        }
        if (trackTotal != null) {
            if (tag.getFirstField(FieldKey.TRACK_TOTAL) != null) {
                tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
            } else {
                tag.addField(FieldKey.TRACK_TOTAL, trackTotal);
            }
        }
        if (comment != null) {
            if (tag.getFirstField(FieldKey.COMMENT) != null) {
                tag.setField(FieldKey.COMMENT, comment);
            } else {
                tag.addField(FieldKey.COMMENT, comment);
            }
        }
        // The cover must be a readable image file; its path is logged at error level before the
        // artwork is built from it.
        if (cover != null) {
            Log.e("mp3tag", cover);
            artwork = ArtworkFactory.createArtworkFromFile(new File(cover));
            // Existing artwork is deleted first, so the tag ends up with a single picture.
            if (tag.getFirstArtwork() != null) {
                tag.deleteArtworkField();
                tag.setField(artwork);
            } else {
                tag.addField(artwork);
            }
        }
        audioFile.setTag(tag);
        // commit writes the tag into the music file on disk; if it throws, the method exits before
        // the cover file is deleted.
        audioFile.commit();
        // The cover file is treated as temporary and removed once its image is embedded in the
        // tag.
        if (cover != null) {
            new File(cover).delete();
        }
    }
}

/*
 * Represents one entry in a file list: a real file or folder, a missing file, a numbered virtual
 * item or a separator line. The File constructor sets the path and the directory and playlist
 * flags, then calls loadMetadata. That method fills duration, disc, bitrate, size, folder, title
 * and artist from MediaMetadataRetriever, or falls back to names taken from the path. Replay gain
 * and album art are read from tags or embedded pictures only when asked for, and several results
 * depend on AppPreferences switches. Items sort by their path string.
 */
package com.teldefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.folderplayerpro.direct.R;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.TagField;

public class FileItem implements Comparable, Serializable {
    // matches the last two path components, e.g. "/parent/folder"
    private static final Pattern FOLDER_PATTERN = Pattern.compile("/[^/]+/[^/]+$");
    /**
     * Takes the first signed decimal number in a tag's text, such as "-6.20" out of a replaygain
     * field.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?[.\\d]+");

    private String title = "";
    private String folder = "";
    private String artist = "";
    private long index;
    private float replayGain = 0f;
    private boolean isDirectory = false;
    private boolean isVirtual = false, isPlaylist = false, isSeparator = false;
    boolean isSelected = false;
    public String path;
    public String sizeText = "";
    private int bitrate = 0;
    private int discNumber = 0;
    /**
     * Holds the value read from the bitrate key divided by 1000 (for example, 320000 becomes
     * "320"), and loadMetadata also parses it into bitrate.
     */
    private String durationText = "";
    private int reserved = 0;
    private int seconds = 0;

    public FileItem(String artist, int index, boolean permanent, boolean skinned) {
        isVirtual = true;
        setArtist(artist);
        setIndex(index);
        // A virtual item's path is "#" plus its index, so index 5 gets "#5" and sorts among other
        // items by that text.
        this.path = "#" + index;
    }

    public FileItem(boolean separator) {
        if (!separator) {
            return;
        }
        isSeparator = true;
        // A separator's path is "-"; with a false argument the item keeps every default and has a
        // null path.
        this.path = "-";
    }

    public FileItem(String path, boolean asPlaylist) {
        // The boolean is forwarded as the getMetadata argument of the File constructor.
        this(new File(path), asPlaylist);
        if (path.endsWith(".m3u") || path.endsWith(".M3U")) {
            isPlaylist = true;
        }
    }

    public int comparePath(FileItem anotherInstance) {
        return path.compareTo(anotherInstance.path);
    }

    String getFolder() {
        return this.folder;
    }

    String getArtist() {
        return this.artist;
    }

    @Override
    public int compareTo(Object o) {
        // Orders items by case-sensitive comparison of path strings; passing anything that is not
        // a FileItem throws ClassCastException.
        return this.comparePath((FileItem) o);
    }

    String getDurationText() {
        return durationText;
    }

    String getDurationString() {
        // The value is fetched only while the cached text is empty; if the lookup throws, the text
        // stays empty and the next call tries again.
        if (durationText.length() == 0) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this.getFile().getCanonicalPath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                retriever.release();
                durationText = duration != null ? String.valueOf(Integer.parseInt(duration) / 1000) : "0";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return durationText;
    }

    public Bitmap getAlbumArt(Context context) {
        // With the preference off, this returns null rather than the bundled default cover.
        if (!AppPreferences.getBoolean("prefUseAlbumArt"))
            return null;
        Bitmap bitmap = null;
        try {
            File mediaFile = new File(this.path);
            // AlbumArtLoader's static fields act as a one-entry cache; on a miss, a loader is
            // built for the parent folder and its bitmap, if any, is returned before the embedded
            // picture is tried.
            if (AlbumArtLoader.artPath.equals(this.path)) {
                return AlbumArtLoader.artBitmap;
            } else {
                new AlbumArtLoader(mediaFile.getParent());
                if (AlbumArtLoader.artBitmap != null) {
                    return AlbumArtLoader.artBitmap;
                }
            }
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this.path);
            byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture();
            mediaMetadataRetriever.release();
            if (artBytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions so that the sample size can be chosen
                // for a 1024-pixel limit before the real decode.
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                int maxwidth = 1024;
                options.inSampleSize = AlbumArtLoader.calculateInSampleSize(options, maxwidth, maxwidth);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            // Reached when no art was found or any step above threw, so callers get a bitmap
            // whenever the preference is on.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cover512x512);
        }
        return bitmap;
    }

    public int getSeconds() {
        return seconds;
    }

    File getFile() {
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    String getSizeText() {
        return sizeText;
    }

    int getBitrate() {
        return bitrate;
    }

    String getDisplayArtist() {
        if (AppPreferences.getBoolean("prefShowParentWithArtist")) {
            // For example, artist "Song" and folder "/Music/Album" give "Song /Music/Album".
            return getArtist() + " " + getFolder();
        }
        return getArtist();
    }

    String getPath() {
        return path;
    }

    public float getReplayGain() {
        // Only a positive gain is cached, and every computed gain is a power of ten and therefore
        // positive, so the tags are scanned once per item when a gain is found.
        if (replayGain > 0f) {
            return replayGain;
        }
        try {
            for (Iterator it = AudioFileIO.read(getFile()).getTag().getFields(); it.hasNext(); ) {
                TagField tf = (TagField) it.next();

                // The field's id and text are joined so the key matches whether the tag format
                // puts it in the id or in the text.
                if ((tf.getId() + tf.toString()).contains("replaygain_track_gain")) {
                    Matcher m = NUMBER_PATTERN.matcher(tf.toString());
                    // If no number is present, group() throws, and the catch below turns that into
                    // the 0.5 default.
                    m.find();
                    // Converts decibels to a linear factor: -6 dB gives about 0.50 and +3 dB gives
                    // about 1.41.
                    float gain = (float) Math.pow(10, Float.parseFloat(m.group()) / 20f);
                    setReplayGain(gain);
                    return gain;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 0.5 fallback is not cached, so items without a gain tag reread the file on every
        // call.
        return 0.5f;
    }

    long getIndex() {
        return this.index;
    }

    String getTitle() {
        return title;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    boolean isSeparator() {
        return isSeparator;
    }

    boolean isPlaylist() {
        return isPlaylist;
    }

    boolean isVirtual() {
        return isVirtual;
    }

    void setFolder(String folder) {
        this.folder = folder;
    }

    void setArtist(String artist) {
        this.artist = artist;
    }

    void setReplayGain(float replayGain) {
        this.replayGain = replayGain;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public void loadMetadata(File file, boolean getMetadata) {
        if (file == null) {
            // A null argument falls back to the item's own path, and the method stops only when
            // that is null too.
            file = this.getFile();
        }
        if (file == null) {
            return;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (getMetadata && !isDirectory) {
            try {
                mmr.setDataSource(file.getCanonicalPath());
                // Duration is in milliseconds, so 215340 becomes 215 seconds; a missing key makes
                // parseInt throw, which skips every later assignment in this block.
                seconds = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A disc number may be written as "1/2".
                    String disc = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
                    // Only the part before the slash is kept, so "1/2" stores 1.
                    discNumber = disc != null ? Integer.parseInt(disc.split("/")[0].trim()) : 0;
                }
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                durationText = duration != null ? String.valueOf(Integer.parseInt(duration) / 1000) : "0";
                // Megabytes with two decimals: 5242880 bytes gives "5.00", formatted in the
                // default locale.
                sizeText = String.format("%.2f", file.length() / 1048576f);
                bitrate = Integer.parseInt(durationText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (file.getParentFile() != null) {
            // Keeps the last two components of the parent path: "/sdcard/Music/Album" gives
            // "/Music/Album", while a one-level parent such as "/Music" gives "/".
            Matcher m = FOLDER_PATTERN.matcher(file.getParent());
            if (m.find()) {
                setFolder(m.group());
            } else {
                setFolder("/");
            }
        } else {
            setFolder("/");
        }

        if (!isDirectory && getMetadata) {

            // The name without its extension; a name without a dot stays whole.
            int dot = file.getName().lastIndexOf('.');
            String baseName = dot < 0 ? file.getName() : file.getName().substring(0, dot);
            String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                title = baseName;
            }

            setTitle(title);
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // An empty or missing artist tag falls back to the file name without its extension.
            if (artist == null || artist.length() <= 0) {
                setArtist(baseName);
            } else {
                setArtist(artist);
            }

            // A title tag present but empty takes the artist instead.
            if (title.isEmpty()) {
                setTitle(getArtist());
            }
            if (AppPreferences.getBoolean("prefSwapArtistTitle")) {
                String temp = getArtist();
                setArtist(getTitle());
                setTitle(temp);
            }
        } else {
            setTitle("");
            int dot = file.getName().lastIndexOf('.');
            // With a dot after the first character, the artist is the name without its extension
            // and the title is the parent folder's name: "/music/Album/song.mp3" gives "song" and
            // "Album". Directories and names such as ".hidden" keep the whole name as the artist.
            if (!isDirectory() && dot > 0) {
                setArtist(file.getName().substring(0, dot));
                setTitle(file.getParent().substring(file.getParent().lastIndexOf('/') + 1));
            } else {
                setArtist(file.getName());
            }
            if (isPlaylist()) {
                // Only the lowercase ".m3u" is stripped, so "list.M3U" shows as "M3U - list.M3U".
                setArtist("M3U - " + file.getName().replace(".m3u", ""));
            }
        }
        try {
            // The retriever is created whether or not metadata was read, so it is released on
            // every path that reaches here.
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FileItem(File file, boolean getMetadata) {

        if (!(file.exists()) || isVirtual()) { //file doesn't exist or item is virtual
            // A missing file keeps a "(missing) " prefix on its path, and loadMetadata is skipped,
            // so its title stays empty.
            this.path = "(missing) " + file.getAbsolutePath();
            setArtist("-=[ missing file ]=-");
        } else {
            this.path = file.getAbsolutePath();
            this.isDirectory = file.isDirectory();
            if (path.endsWith(".m3u") || path.endsWith(".M3U")) {
                isPlaylist = true;
            }
            // Directory and playlist flags are set before this call because loadMetadata branches
            // on both.
            loadMetadata(file, getMetadata);
        }
    }
}

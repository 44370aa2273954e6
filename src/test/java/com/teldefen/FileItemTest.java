/*
 * Checks that FileItem reads the length, bitrate, a fallback title and the ReplayGain of a song.
 * The first test plants metadata in Robolectric's shadow retriever under the file's canonical
 * path; the ReplayGain test instead writes a real MP3 with the helper, since that gain is read
 * from an ID3 text frame inside the file.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * An MP3 of silent frames behind an ID3v2.3 tag holding one user text frame.
     */
    File mp3(String description, String value) throws Exception {
        File file = temp.newFile(description + ".mp3");
        byte[] desc = description.getBytes(StandardCharsets.ISO_8859_1);
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        // Body is encoding byte, description, its zero terminator, then the value: "comment" (7
        // bytes) with "-6.00 dB" (8 bytes) gives 1 + 7 + 1 + 8 = 17.
        int body = 1 + desc.length + 1 + text.length;
        // Adding the 10-byte frame header gives the whole tag size after the tag header, 27 in
        // that example.
        int frame = 10 + body;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Header is "ID3", version 3.0, no flags, then the size as four 7-bit bytes; only the
            // low two are filled, so the size must stay under 16384 (27 is written as 0, 27).
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frame >> 7), (byte) (frame & 0x7f)});
            out.write("TXXX".getBytes(StandardCharsets.ISO_8859_1));
            // The frame size excludes its header and is a big-endian 32-bit int, which
            // DataOutputStream writes.
            out.writeInt(body);
            out.writeShort(0);
            // Encoding 0 matches the ISO-8859-1 bytes written for description and value.
            out.write(0);
            out.write(desc);
            out.write(0);
            out.write(text);
            byte[] audio = new byte[417];
            audio[0] = (byte) 0xFF;
            audio[1] = (byte) 0xFB;
            audio[2] = (byte) 0x90;
            audio[3] = (byte) 0x64;
            // The same frame written twenty times puts audio after the tag.
            for (int i = 0; i < 20; i++) {
                out.write(audio);
            }
        }
        return file;
    }

    @Test
    public void metadataGivesTheLengthInSecondsTheBitrateInKbpsAndAMissingTitleFromTheName() throws Exception {
        File song = temp.newFile("song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song.getCanonicalPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "245000");
        ShadowMediaMetadataRetriever.addMetadata(song.getCanonicalPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        FileItem item = new FileItem(song, true);
        // 245000 ms of duration comes out as 245 seconds.
        assertEquals(245, item.getSeconds());
        // 320000 bits per second comes out as 320 kbps.
        assertEquals(320, item.getBitrate());
        // With no title in the metadata, the name minus its extension is used, and a name without
        // a dot is kept whole.
        assertEquals("song", item.getTitle());
        assertEquals("noextension", new FileItem(temp.newFile("noextension"), true).getTitle());
    }

    @Test
    public void replayGainComesFromTheTrackGainTag() throws Exception {
        FileItem tagged = new FileItem(mp3("replaygain_track_gain", "-6.00 dB"), false);
        // -6 dB becomes the linear factor 10^(-6/20), about 0.501.
        assertEquals(Math.pow(10, -6 / 20.0), tagged.getReplayGain(), 1e-4);
        FileItem other = new FileItem(mp3("comment", "-6.00 dB"), false);
        // A TXXX frame with another description is ignored, leaving the gain at 0.5.
        assertEquals(0.5f, other.getReplayGain(), 0f);
    }
}

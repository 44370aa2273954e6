/*
 * Finds a cover image for an audio folder and decodes it into a shared static Bitmap. The
 * constructor first probes a fixed list of file names, then falls back to a filtered directory
 * listing. It then decodes the chosen file in two passes: first the bounds, to pick a power-of-two
 * sample size, then the pixels. Every construction overwrites the static fields, so callers read
 * artBitmap and artPath after creating an instance.
 */
package com.teldefen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class AlbumArtLoader {
    /**
     * Static and shared by all instances, so it still holds the last path found when a later
     * lookup finds nothing.
     */
    static String artPath = "";
    public static Bitmap artBitmap;
    final String coverFileNames[] = {"/folder.jpg", "/folder.jpeg", "/cover.jpg", "/cover.jpg","folder.png","cover.png" };

    AlbumArtLoader(String audioFolderPath){

        if(audioFolderPath == null){
            return;
        }
        File [] coverFileCandidate = new File[1];
        coverFileCandidate[0] = null;
        // Every existing name overwrites the candidate, so the last match in array order wins;
        // readability is only checked afterwards.
        for(String candidate: coverFileNames){
            File file = new File(audioFolderPath + candidate);
            if(file.exists()){
                boolean isRead = file.canRead();
                coverFileCandidate[0]=file;
            }
        }
        // no readable well-known cover file: fall back to scanning the folder
         if (coverFileCandidate[0] == null || !coverFileCandidate[0].exists() || !coverFileCandidate[0].canRead()) {
             File dir = new File(audioFolderPath);

             // File.listFiles returns null when the path is not a listable directory, which the
             // null check below handles.
             coverFileCandidate = dir.listFiles((dir1, filename) -> acceptImageFile(dir1,filename));
         }

        // When nothing is found, or the folder cannot be listed, artBitmap becomes null while
        // artPath keeps its previous value.
        if (coverFileCandidate != null && coverFileCandidate.length > 0) {
           artPath = coverFileCandidate[0].getAbsolutePath();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // calculateInSampleSize needs those values.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(artPath, options);
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            artBitmap = BitmapFactory.decodeFile(artPath, options);
        } else  {
            artBitmap = null;
        }
    }
    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * request. For example, 4000x3000 against 1024x1024 halves to 2000x1500: at 1 both pass so it
     * becomes 2, then 1000 < 1024 stops the loop, giving 2 and a 2000x1500 decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private boolean matchesCoverName(String filename) {
        for (String cn : coverFileNames) {
            if (filename.endsWith(cn)) return true;
        }
        return false;
    }
    /**
     * Accepts only .jpg, .jpeg or .png names (case-insensitive) that also end with one of the
     * coverFileNames entries (case-sensitive).
     */
    private boolean acceptImageFile(File dir, String filename) {
        return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".png")) && matchesCoverName(filename);
    }
}

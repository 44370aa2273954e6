/*
 * Copies, moves and deletes files on device storage, falling back to the storage access framework
 * when a target can't be opened for writing directly. For that fallback, findDocumentFile matches
 * the target against the one tree uri saved in app preferences, works out which file system folder
 * that tree stands for, and walks or creates the path below it as DocumentFile entries. moveFile
 * chains a rename, then copyFile, then deleteFile, and on API 30 and later deleteFile may pass a
 * media delete request to the activity's launcher for the user to confirm. Every method is static;
 * the saved preference is the only state they share.
 */
package app.util;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.activity.result.IntentSenderRequest;

import com.teldefen.TeldeFen;
import com.teldefen.TeldeFenActivity;
import com.teldefen.AppPreferences;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageUtils {

    /**
     * Copies through file channels when the target can be opened directly. Otherwise it writes
     * through the storage access framework, creating missing parent folders. Returns false when
     * any exception is thrown or no output could be opened.
     */
    public static boolean copyFile(final File sourceIn, final File targetIn, Context context) {

        // Declared outside the try so the finally block can close whatever was opened; any still
        // null at that point fails its close quietly.
        FileInputStream inStream = null; //read from here
        OutputStream outStream = null; //write to here
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        boolean res;
        // The 4 KB buffer is used only on the document path; plain files go through the channels.
        final long FILE_COPY_BUFFER_SIZE = 1024 * 4;
        try {
            TeldeFen.log("point 6");
            inStream = new FileInputStream(sourceIn);

            // canWriteFile probes with an append-mode open and removes any file that probe
            // created, so a target that did not exist is created afresh by the open below.
            if ( StorageUtils.canWriteFile(targetIn) ) {
                TeldeFen.log("point 7");
                // Opened without append, so an existing target is truncated before the copy.
                FileOutputStream fileOutStream = new FileOutputStream(targetIn);
                outStream = fileOutStream;

                // plain file: copy through the file channels
                inChannel = inStream.getChannel();
                outChannel = fileOutStream.getChannel();
                // transferTo may move fewer bytes than asked, so it runs until the whole file is copied
                long size = inChannel.size();
                for (long position = 0; position < size; ) {
                    position += inChannel.transferTo(position, size - position, outChannel);
                }
            }
            else {
                // no direct write access: write through the storage access framework
                TeldeFen.log("Copying streams did not work for target " + targetIn.getPath() +" and source " + sourceIn.getPath() );
                // Asks for a file, creating missing parent folders and the file itself under the
                // saved tree; null when no tree covers the target or a lookup fails.
                final DocumentFile targetDoc = findDocumentFile(targetIn, false, true, context);
                if ( targetDoc != null ) {
                    // A null document leaves outStream null, so res below ends up false.
                    outStream = context.getContentResolver().openOutputStream(targetDoc.getUri());
                }

                TeldeFen.log("point 9");
                if ( outStream != null ) {
                    TeldeFen.log("point 10");

                    byte [] buffer = new byte[ (int) FILE_COPY_BUFFER_SIZE ];
                    int length;
                    //copy the file content in bytes
                    while ((length = inStream.read(buffer)) != -1){
                        outStream.write(buffer, 0, length);
                    }
                }
            }
            // nothing was written when no output stream could be opened
            res = outStream != null;
        } catch (Exception e) {
            res = false;
            TeldeFen.log("Error when copying file from " + sourceIn.getAbsolutePath() + " to " + targetIn.getAbsolutePath());
        }
        finally {
            // Each close has its own try so a null reference or a failing close does not skip the
            // others.
            try {inStream.close();} catch ( Exception e) {}
            try {outStream.close();} catch ( Exception e) {}
            try {inChannel.close();} catch ( Exception e) {}
            try {outChannel.close();} catch ( Exception e) {}
        }

        // True only when no exception was thrown and an output was opened, which includes copying
        // an empty source.
        return res;
    }

    /**
     * Returns true as soon as File.delete leaves nothing behind. Otherwise, on API 30 and later,
     * it starts a media scan whose callback asks the user to confirm the deletion; the exists
     * check below runs without waiting for the scan or the answer, so the returned value does not
     * reflect that request.
     */
    public static boolean deleteFile(File file, Context UAMPContext)
    {
        file.delete();

        if ( ! file.exists() )
        {
            return true; // we have deleted the file, it has worked
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 30)
            {
                // let the media scanner find the file's content uri, then ask the user to confirm its deletion
                MediaScannerConnection.scanFile(UAMPContext, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {

                    // Runs on the scanner's callback, after this method may already have returned.
                    requestDelete(UAMPContext, path, uri);
                });
            }

            // are we still there
            if ( file.exists() )
                return  false;// we could not delete the file
            else
                return true;
        }
    }



    /**
     * Maps a File to a DocumentFile under the saved tree uri. For example, tree document id
     * "primary:Music" on a volume rooted at "/storage/emulated/0" gives rootdir
     * "/storage/emulated/0/Music"; a target "/storage/emulated/0/Music/a/b.mp3" then yields
     * segments "a" and "b.mp3", found or created in turn. Returns null when no tree is saved, the
     * canonical path fails, no root covers the target, or a middle folder is missing and
     * createDirIfNotExist is false.
     */
    public static DocumentFile findDocumentFile(File target, boolean isDirectory, boolean createDirIfNotExist, Context context) {

        Uri treeUri = null;
        String rootdir = null;
        String targetCanonicalPath;

        // getSavedTreeUris yields at most one uri, so the loops below run at most once.
        Uri savedTreeUris[] = getSavedTreeUris();
        if ( savedTreeUris.length <=0 ) {
            return null;
        }

        try {
            targetCanonicalPath = target.getCanonicalPath();
        } catch (IOException e1) {
            return (null);
        }

        // find the saved tree uri on the target's volume and the file system path that tree stands for
        if (Build.VERSION.SDK_INT > 26) {
            StorageVolume storageVolume;
            // API 27 and later find the volume through StorageManager; older releases use
            // getVolumePath's reflection in the else branch.
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            storageVolume = sm.getStorageVolume(target);

            // the primary volume has no UUID; its tree uris name it "primary"
            final String storageVolName = storageVolume.isPrimary() ? "primary" : storageVolume.getUuid();

            for (int i = 0; rootdir == null && i < savedTreeUris.length; i++) {
                String uriVolLabel = StorageUtils.getVolumeName(savedTreeUris[i]);
                if (    storageVolName.equals(uriVolLabel)
                ) {
                    treeUri = savedTreeUris[i];
                    // The volume's root path is read from its parceled form: one string and one
                    // int are skipped and the next string is taken, so this depends on the order
                    // in which the platform writes StorageVolume's fields.
                    Parcel parcel = Parcel.obtain();
                    storageVolume.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    parcel.readString();
                    parcel.readInt();
                    String volumePath = parcel.readString();
                    parcel.recycle();
                    rootdir = buildTreePath(savedTreeUris[i], volumePath);
                    // a tree that does not hold the target is not used
                    if (!targetCanonicalPath.startsWith(rootdir)) {
                        rootdir = null;
                    }
                }
            }
        }
            else
        {
            // Older releases turn the tree's volume label into a root path by reflection, and the
            // first tree whose path prefixes the target is used.
            for (int i = 0; rootdir == null && i < savedTreeUris.length; i++) {
                String scanTree = buildTreePath(savedTreeUris[i],
                        getVolumePath(getVolumeName(savedTreeUris[i]), context));
                if (scanTree != null && targetCanonicalPath.startsWith(scanTree)) {
                    treeUri = savedTreeUris[i];
                    rootdir = scanTree;
                }
            }
        }

        // fall back to the first saved tree and the external storage root holding the target
        if ( rootdir == null ) {
            treeUri = savedTreeUris[0];
            // sca only knows secondary volumes, because getExternalStorageRoots leaves out the
            // primary one, so a primary-storage target that no tree covered gets null here.
            rootdir = sca(target, context);
        }

        if ( rootdir == null ) {
            return null;
        }

        // The + 1 skips the separator after rootdir, leaving a path relative to the tree root.
        String relativePath = targetCanonicalPath.substring(rootdir.length() + 1);

        // The walk starts at the tree's root document, which stands for rootdir.
        DocumentFile risingFile = DocumentFile.fromTreeUri(context, treeUri);

        String pathSegments[] = relativePath.split("\\/");

        int l = pathSegments.length;

        // Each segment is looked up by name among the current folder's children and becomes the
        // next folder or, for the last one, the result.
        for (int i = 0; i < l; ++i) {
            DocumentFile nextFile = risingFile.findFile(pathSegments[i]);
            if (nextFile == null) {
                if (i < l - 1) {
                    // Folder is missing in the middle of path
                    if (createDirIfNotExist == false) {
                        return null;
                    }
                    risingFile = risingFile.createDirectory(pathSegments[i]);
                } else {
                    // The last segment is created whatever createDirIfNotExist says, as a folder
                    // or as a file of MIME type "image" depending on isDirectory.
                    if (isDirectory)
                        risingFile = risingFile.createDirectory(pathSegments[i]);
                    else
                        risingFile = risingFile.createFile("image", pathSegments[i]);
                }
            } else {
                risingFile = nextFile;
            }
        }

        return risingFile;
    }






    /**
     * Returns the part of the tree document id after the colon: "primary:Music/Rock" gives
     * "Music/Rock", while "primary:" splits to one element and gives the separator, meaning the
     * volume root.
     */
    private static String getTreeDocumentPath(Uri treeUri) {
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
        if (split.length >= 2) {
            final String path = split[1];
            if (path != null) return path;
        }
        return File.separator;
    }

    /**
     * Returns the first external storage root that prefixes the target's canonical path, or null
     * when none matches or the canonical path can't be read.
     */
    static public String sca(File target, Context context) {
        String mstorageRoots[];

        mstorageRoots = getExternalStorageRoots(context);

        try {
            for (String s :
                    mstorageRoots) {
                final String canonicalTargetPath = target.getCanonicalPath();
                if (canonicalTargetPath.startsWith(s)) {

                    return (s);
                }
            }
        } catch (IOException e) {

        }

        return null;
    }

    /**
     * Lists the roots of secondary storage volumes. Each app-specific files dir other than the
     * primary one is cut at "/Android/data", so
     * "/storage/XXXX-XXXX/Android/data/pkg/files/external" gives "/storage/XXXX-XXXX"; null
     * entries, for volumes that aren't available, are skipped.
     */
    public static String[] getExternalStorageRoots(Context context) {
        List<String> results = new ArrayList<>();

        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    TeldeFen.log("Unexpected external file dir: " + file.getAbsolutePath());
                }
                else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        // Canonical form so prefix checks against canonical target paths match.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    results.add(path);
                }
            }
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * Joins a volume root with the tree's folder path, trimming one trailing separator from each.
     * With root "/storage/emulated/0": tree path "Music" gives "/storage/emulated/0/Music",
     * "/Music" is appended as is, and "/" trims to empty and gives the root itself. A null treeUri
     * gives null and a null root gives the separator.
     */
    private static String buildTreePath(Uri treeUri, String substitutePart) {

        if ( treeUri == null ) {
            return null;
        }

        String tPath =  null;
        if ( substitutePart == null ) {
            tPath = File.separator;
        }
        else
        {
            if ( substitutePart.endsWith(File.separator) ) {
                substitutePart = substitutePart.substring( 0, substitutePart.length() - 1 );
            }

            String path = getTreeDocumentPath(treeUri);
            if ( path.endsWith(File.separator) ) {
                path = path.substring( 0, path.length() - 1 );
            }

            if ( path.length() > 0 )
            {
                if ( path.startsWith(File.separator) )
                    tPath = substitutePart + path;
                else
                {
                    tPath = new StringBuilder(substitutePart).append(File.separator).append(path).toString();
                }
            }
            else
                tPath = substitutePart;
        }

        return tPath;
    }






    /**
     * Resolves a content uri to a file path through its DATA column. Returns null for other
     * schemes, when no row comes back, or when any exception is thrown, including a missing column
     * or a null cursor.
     */
    public static String getFilePathFromUri(Uri uri, Context context) {

        String realPath = null;
        Cursor cursor;

        String scheme = uri.getScheme();

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String[] filePathColumn = { MediaStore.MediaColumns.DATA };

            try {

                cursor = context.getContentResolver()
                        .query(uri, filePathColumn, null,
                                null, null);

                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    realPath = cursor.getString(columnIndex);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return realPath;
    }


    /**
     * Parses the tree uri string stored in app preferences; null when nothing is stored.
     */
    public static Uri getSavedTreeUri(String spKey) {

        String myTreeUri = AppPreferences.getString("prefExtCardPermSetFor");
        TeldeFen.log("My TreeURI us " + myTreeUri);
        if ( myTreeUri == null) {
            return null;
        }

        return Uri.parse( myTreeUri );
    }

    /**
     * Returns an array of zero or one uri; callers treat an empty array as no granted tree.
     */
    static public Uri[] getSavedTreeUris() {
        List<Uri> uriList = new ArrayList<>();
        Uri uri = getSavedTreeUri("prefExtCardPermSetFor");
        if (uri != null) uriList.add(uri);

        return uriList.toArray(new Uri[uriList.size()]);
    }

    /**
     * Returns the part of the tree document id before the first colon, such as "primary" or a
     * volume UUID, matching the labels findDocumentFile and getVolumePath compare against.
     */
    private static String getVolumeName(Uri treeUri) {
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
            if (split.length > 0) {
                return split[0];
            }
        return null;
    }




                /**
                 * Looks up a volume's root path by reflection over StorageManager's volume list:
                 * "primary" matches the primary volume, any other name must equal a volume's UUID.
                 * Returns null when nothing matches or any reflective call fails.
                 */
                private static String getVolumePath(String volumeName, Context context) {
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(sm);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && "primary".equals(volumeName)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null) {
                    if (uuid.equals(volumeName)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }

                }
            }
            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }



    /**
     * Probes write access by opening the file in append mode, which leaves existing content
     * intact, then checks File.canWrite. Returns false when the open fails, for example when a
     * parent folder is missing.
     */
    public static boolean canWriteFile(final File file){
        boolean canWrite = false;

        final boolean fileExists = file.exists();

        FileOutputStream sourceStream = null;
        try {
            sourceStream = new FileOutputStream(file, true);
        }
        catch(final FileNotFoundException e) {
            // could not write
            return false;
        }

        try {
            sourceStream.close();
        }
        catch (final IOException ignore) {

        }

        canWrite = file.canWrite();

        // opening the stream created the file if it was missing, so remove it again
        if(!fileExists){ file.delete(); }

        return canWrite;
    }




    /**
     * Builds a MediaStore delete request for the one uri and launches it through the activity's
     * static launcher; the system shows the user a confirmation and the outcome is not seen here.
     * createDeleteRequest needs API 30, which deleteFile checks before calling.
     */
    private static void requestDelete(Context UAMPContext, String path, Uri uri) {

        ContentResolver contentResolver = UAMPContext.getContentResolver();

        ArrayList<Uri> deleteArray = new ArrayList<>();
        deleteArray.add(uri);

        PendingIntent pendingIntent = MediaStore.createDeleteRequest(contentResolver, deleteArray);

        IntentSenderRequest isr = new IntentSenderRequest.Builder(
                pendingIntent)
                .build();

        TeldeFenActivity.fileDeleteLauncher.launch(isr);
    }




    public static boolean moveFile(File file, File dest, Context context) {

        boolean success;

        // renameTo returns false rather than throwing, for example when source and destination are
        // on different volumes.
        if ( ! ( success = file.renameTo(dest) ) ) {
            TeldeFen.log("Rename did not work");
        }

        if ( ! success ) {
            // if rename did not work we'll perform a manual move
            // first copy to the destination loc
            success = copyFile(file, dest, context );

            // copy again if the destination came out shorter than the source
            if ( success && dest.length() < file.length() ) {
                success = copyFile(file, dest, context );
            }

            // has last copy been verified?
            if ( success && dest.exists() ) {
                // now delete the Source
                success = deleteFile(file, context);
            }
        }

        // False when the source could not be deleted even though the copy succeeded, so both files
        // may then exist.
        return success;
    }

}

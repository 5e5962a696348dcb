package com.bririzo.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bririzo.core.common.CPDFDocumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TFileUtils {

    /**
     * Creates the file and its parent folders when missing. true when the file is then writable.
     */
    public static boolean checkAndCreateWritableFile(String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) {
            return false;
        }
        File file = new File(absolutePath);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }
        } catch (IOException | SecurityException e) {
            return false;
        }
        return file.canWrite();
    }

    /**
     * Creates (or empties) fileName in dir. Returns null on failure.
     */
    public static File createWritableFile(String dir, String fileName) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(dir, fileName);
        if (file.exists() && !file.delete()) {
            return null;
        }
        return checkAndCreateWritableFile(file.getAbsolutePath()) ? file : null;
    }

    /**
     * Copies all of in to out. Neither stream is closed.
     */
    public static void copyByStream(InputStream in, OutputStream out) throws IOException, CPDFDocumentException {
        if (in == null || out == null) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
        }
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /**
     * Replaces the content of to with that of from.
     *
     * @return false on an I/O error while copying
     * @throws CPDFDocumentException FILE_NOT_FOUND when either side cannot be opened,
     *                               CANNOT_WRITE when access is refused
     */
    public static boolean copyByUri(Context context, Uri from, Uri to) throws CPDFDocumentException {
        if (context == null || from == null || to == null) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
        }
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(from);
             OutputStream out = resolver.openOutputStream(to, "wt")) {
            copyByStream(in, out);
            return true;
        } catch (FileNotFoundException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isCanWrite(File file) {
        return file != null && file.exists() && file.canWrite();
    }

    /**
     * A file Uri is judged by its file; any other Uri by whether it opens for writing.
     */
    public static boolean isCanWrite(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() != null && isCanWrite(new File(uri.getPath()));
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            return pfd != null;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The file path behind a Uri: the path of a file Uri, or the data column a provider exposes.
     * null when there is none.
     */
    public static String toPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (context == null || !ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // the provider has no data column
        }
        return null;
    }

    public static Uri toUri(String absolutePath) {
        return Uri.fromFile(new File(absolutePath));
    }
}

package k0;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * A document addressed by a file or a content Uri: its Uri, display name and whether it is
 * read-only.
 */
public class UriFile {
    private final Context context;
    private final Uri uri;
    private final File file;

    private UriFile(Context context, Uri uri, File file) {
        this.context = context;
        this.uri = uri;
        this.file = file;
    }

    public static UriFile fromFile(File file) {
        return new UriFile(null, Uri.fromFile(file), file);
    }

    public static UriFile fromUri(Context context, Uri uri) {
        File file = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            file = new File(uri.getPath());
        }
        return new UriFile(context, uri, file);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The file name, or the provider's display name; the last path segment when it has none.
     */
    public String getName() {
        if (file != null) {
            return file.getName();
        }
        String name = queryString(OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * A file is read-only when it cannot be written. A content document is read-only when its
     * provider reports flags without FLAG_SUPPORTS_WRITE.
     */
    public boolean isReadOnly() {
        if (file != null) {
            return !file.canWrite();
        }
        String flags = queryString(DocumentsContract.Document.COLUMN_FLAGS);
        if (flags == null) {
            return false;
        }
        try {
            return (Integer.parseInt(flags) & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String queryString(String column) {
        if (context == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // the provider has no such column
        }
        return null;
    }
}

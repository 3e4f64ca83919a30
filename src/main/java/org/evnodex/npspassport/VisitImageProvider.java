/*
 * Serves files from the app's private files directory, read-only, named by the last path segment
 * of a content URI under this provider's authority. The share URIs built by the photo viewer point
 * here. The rest of the provider's methods return 0 or null and change nothing.
 */
package org.evnodex.npspassport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VisitImageProvider extends ContentProvider {

    private static final int URI_TYPE_FILE = 1;
    private UriMatcher uriMatcher;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.evnodex.npspassport.VisitImageProvider", "*", URI_TYPE_FILE);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File privateFile;
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_FILE:
                // Only the decoded last segment is used. A segment such as ".." could resolve
                // outside the files directory, and the canonical-path check below rejects that
                // case.
                String myFilePath = getContext().getFilesDir() + "/" + uri.getLastPathSegment();
                privateFile = new File(myFilePath);

                // Only serve files that lie inside the app's files directory.
                String filesDirPath;
                String privateFilePath;
                try {
                    // Appending the separator means only paths strictly inside the directory pass.
                    // A sibling such as files2/x fails the prefix test, and so does the directory
                    // itself.
                    filesDirPath = getContext().getFilesDir().getCanonicalPath() + File.separator;
                    privateFilePath = privateFile.getCanonicalPath();
                } catch (IOException e) {
                    // A path that cannot be resolved is reported the same way as an unmatched URI.
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                if (!privateFilePath.startsWith(filesDirPath)) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }

                // The file is always opened read-only, whatever mode the caller asked for. A
                // missing file makes open throw FileNotFoundException.
                return ParcelFileDescriptor.open(privateFile, ParcelFileDescriptor.MODE_READ_ONLY);

            default:
                Log.v("CachedFileProvider - openFile", "Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

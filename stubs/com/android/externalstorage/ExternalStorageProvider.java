package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), a system part that Robolectric lacks. It serves
 * Environment.getExternalStorageDirectory() with document ids "primary:RELATIVE/PATH", and only what
 * DocumentFile and DocumentsContract reach: a document and its children, creating a file or a
 * folder, opening a file. It is a plain ContentProvider because Robolectric queries providers in
 * the form that DocumentsProvider refuses. The device registers it; the app's manifest does not.
 */
public class ExternalStorageProvider extends ContentProvider {
    private static final String PRIMARY = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    /** DocumentsContract's own call and extra for createDocument. */
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String EXTRA_URI = "uri";

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(),
                DocumentsContract.getDocumentId(uri).substring(PRIMARY.length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean dir = file.isDirectory();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** A document, or with a last segment "children", the documents in it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileOf(uri);
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = file.list();
            for (String name : names != null ? names : new String[0]) {
                addRow(cursor, documentId.endsWith(":") ? documentId + name : documentId + "/" + name, new File(file, name));
            }
        } else if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_CREATE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parent = extras.getParcelable(EXTRA_URI);
        String parentId = DocumentsContract.getDocumentId(parent);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String documentId = parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
        Uri document = DocumentsContract.buildDocumentUriUsingTree(parent, documentId);
        File file = fileOf(document);
        try {
            boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
            // An existing name fails here, while Android's provider makes the name unique, for
            // example "a (1).txt".
            if (!(dir ? file.mkdirs() : file.createNewFile())) {
                throw new IllegalStateException("cannot create " + documentId);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putParcelable(EXTRA_URI, document);
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where Android's documents providers return the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Small working replacement for the support library's DocumentFile, which no reachable registry
 * serves. It holds the calls that this app makes on a document tree (a folder picked with
 * ACTION_OPEN_DOCUMENT_TREE) and does them through DocumentsContract and the ContentResolver.
 */
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DocumentFile {
    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The document at the root of a tree that the user granted.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Returns the new folder, or null when the provider refused it.
     */
    public DocumentFile createDirectory(String displayName) {
        return createFile(Document.MIME_TYPE_DIR, displayName);
    }

    /**
     * Returns the new document, or null when the provider refused it.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public boolean isDirectory() {
        String[] values = values(Document.COLUMN_MIME_TYPE);
        return values != null && Document.MIME_TYPE_DIR.equals(values[0]);
    }

    /**
     * A folder is writable when documents can be created in it, a file when it can be written.
     */
    public boolean canWrite() {
        // Unlike the support library, this skips the check of the caller's write permission on the
        // URI, and does not count FLAG_SUPPORTS_DELETE as writable.
        String[] values = values(Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS);
        if (values == null || values[0] == null || values[1] == null) {
            return false;
        }
        int flags = Integer.parseInt(values[1]);
        return Document.MIME_TYPE_DIR.equals(values[0])
                ? (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0
                : (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public DocumentFile[] listFiles() {
        return children(null).toArray(new DocumentFile[0]);
    }

    /**
     * The first child with this display name, or null.
     */
    public DocumentFile findFile(String displayName) {
        ArrayList<DocumentFile> found = children(displayName);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The children of this folder, all of them when displayName is null.
     */
    private ArrayList<DocumentFile> children(String displayName) {
        ArrayList<DocumentFile> children = new ArrayList<DocumentFile>();
        Cursor cursor = query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri)),
                Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (displayName == null || displayName.equals(cursor.getString(1))) {
                    children.add(new DocumentFile(context,
                            DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
                }
            }
            cursor.close();
        }
        return children;
    }

    /**
     * The given columns of this document as text, or null when the provider does not know it.
     */
    private String[] values(String... columns) {
        Cursor cursor = query(uri, columns);
        String[] values = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                values = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = cursor.getString(i);
                }
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Since Android O, documents providers answer only queries whose arguments come in a Bundle.
     */
    private Cursor query(Uri queryUri, String... columns) {
        ContentResolver resolver = context.getContentResolver();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? resolver.query(queryUri, columns, null, null)
                : resolver.query(queryUri, columns, null, null, null);
    }
}

/*
 * Serves a folder on disk as one document tree for the tests, so code reaches it through
 * DocumentsContract as it would a picked folder. Document ids are paths relative to the folder's
 * parent, kept in the static base: the tree's own id is the folder's name, and each child id adds
 * a slash and a name. install sets base and registers the provider under its authority, so it must
 * run before anything queries the tree, and a later install moves base to the new folder's parent.
 */
package nl.lanvatix.b.tinatimelapse;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The phone's documents provider behind a folder picked in Settings: one tree over a folder on
 * disk, whose document ids are paths below that folder's parent.
 */
public class TreeProvider extends DocumentsProvider {
    private static final String AUTHORITY = "nl.lanvatix.test.documents";
    /**
     * Used when a query gives no projection.
     */
    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS };
    /**
     * Shared by every instance, so ids resolve against the parent of the folder installed last.
     */
    private static File base;

    /**
     * Installs the provider over the folder, and returns the tree the picker would hand back.
     */
    static Uri install(File folder) {
        // The folder is created first so the tree's root exists; a test that needs it missing
        // deletes it afterwards.
        folder.mkdirs();
        base = folder.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider requires both permissions to be MANAGE_DOCUMENTS, along with exported
        // and grantUriPermissions, or attaching the provider fails.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        // The tree's document id is the folder's name, such as picked, which base turns back into
        // the folder.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Roots are not used, so this is an empty cursor.
        return new MatrixCursor(new String[] { DocumentsContract.Root.COLUMN_ROOT_ID });
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // add fills its four columns by name, and MatrixCursor's row builder skips any not in the
        // projection.
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        add(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        // File.list gives null when parentId is no readable folder, which becomes
        // FileNotFoundException.
        String[] names = new File(base, parentId).list();
        if (names == null) {
            throw new FileNotFoundException(parentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (String name : names) {
            // A child id extends its parent's, such as picked/tree_5/tt_img_00001.jpg.
            add(cursor, parentId + "/" + name);
        }
        return cursor;
    }

    private static void add(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = new File(base, documentId);
        // A missing file throws, which is how a deleted tree reaches callers.
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        boolean folder = file.isDirectory();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : "image/jpeg")
                .add(Document.COLUMN_FLAGS, folder ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(new File(base, parentId), displayName);
        try {
            // mkdir and createNewFile return false when the name exists or the parent is missing;
            // that and an IOException both end in FileNotFoundException.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()) {
                return parentId + "/" + displayName;
            }
        } catch (IOException e) {
            // Refused below.
        }
        throw new FileNotFoundException(displayName);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // A prefix test on ids, so it matches documents at any depth below the parent.
        return documentId.startsWith(parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns a mode string such as w into the flags open needs.
        return ParcelFileDescriptor.open(new File(base, documentId), ParcelFileDescriptor.parseMode(mode));
    }
}

/*
 * Tests the List screen: its rows, the purchase link or ad, media scans and deleting. A content
 * provider registered under the "media" authority records each file path that
 * MediaScannerConnection asks it to scan. Each test empties the timelapses table before opening
 * the list, and saved adds time-lapses through the app with empty photo files in folders under the
 * app's files dir. Rows and dialogs appear asynchronously, so the tests wait on the main looper
 * before checking them.
 */
package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.melranor.time_lapse.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.lanvatix.b.library.database.Database;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ListTest extends AppTest {
    /**
     * The phone's media provider: it takes the scans that MediaScannerConnection hands it.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the tests can read what the provider instance received; cleared before each
         * test, and safe to read while scans are added.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only scan_file calls are kept, with the path as arg; the tests compare it with
            // canonical paths.
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ActivityController<nl.lanvatix.b.tinatimelapse.List> controller;
    private nl.lanvatix.b.tinatimelapse.List list;
    /**
     * Each saved time-lapse gets this folder as its storage location.
     */
    private final File base = new File(context().getFilesDir(), "list");

    @Before
    public void openTheList() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Registered before the List opens, so its scans reach this provider.
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
        MediaProvider.scanned.clear();
        Database.setContext(context());
        // Runs before the List is built, so the screen shows only this test's rows.
        query("DELETE FROM `timelapses`");
        controller = Robolectric.buildActivity(nl.lanvatix.b.tinatimelapse.List.class).setup();
        list = controller.get();
    }

    @After
    public void closeTheList() {
        controller.pause().stop().destroy();
    }

    /**
     * Saves a time-lapse through the app, with the given number of photos in its folder, or no
     * folder at all for -1.
     */
    private TimeLapse saved(String name, int photos) throws Exception {
        TimeLapse timeLapse = TimeLapse.get(0);
        timeLapse.setName(name);
        timeLapse.setInterval(2.5f);
        timeLapse.setStorageLocation(base.getPath());
        // The new id arrives later, so the wait below holds until it is nonzero.
        timeLapse.save();
        waitFor(() -> timeLapse.getId() != 0);
        timeLapse.deactivate();
        // After saving, this is the time-lapse's own folder, which the row shows too.
        File folder = new File(timeLapse.getStorageLocation());
        for (int i = 1; i <= photos; i++) {
            // Made inside the loop, so 0 or -1 photos leave no folder at all.
            folder.mkdirs();
            new File(folder, "tt_img_0000" + i + ".jpg").createNewFile();
        }
        Thread.sleep(5);
        return timeLapse;
    }

    private ViewGroup rows() {
        return list.findViewById(R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(TimeLapse timeLapse) {
        // Rows load asynchronously, so this waits for the row before looking it up again.
        waitFor(() -> listRow(rows(), timeLapse.getId()) != null);
        return listRow(rows(), timeLapse.getId());
    }

    /**
     * Taps the row and picks one of its choices.
     */
    private void choose(TimeLapse timeLapse, int choice) {
        row(timeLapse).performClick();
        // The row's tap opens a dialog, and the choice is clicked in the latest one.
        click(dialog(), choice);
    }

    @Test
    public void showsTheTimeLapsesNewestFirstOrALineWhenThereAreNone() throws Exception {
        // With no time-lapses the list holds a single plain line.
        waitFor(() -> rows().getChildCount() == 1);
        assertEquals(context().getString(R.string.No_timeDASHlapses), ((TextView) rows().getChildAt(0)).getText());

        TimeLapse older = saved("older", 2);
        TimeLapse newer = saved("newer", -1);
        waitFor(() -> rows().getChildCount() == 2 && text(rows().getChildAt(0), R.id.name).equals("newer"));
        View row = rows().getChildAt(1);
        assertEquals("#" + older.getId(), text(row, R.id.id));
        assertEquals("older", text(row, R.id.name));
        // Counted from the folder's two files; "newer" has no folder and shows 0 photos.
        assertEquals("2 photos", text(row, R.id.photos));
        // The 2.5 set in saved, shown without trailing zeros.
        assertEquals("2.5 second interval", text(row, R.id.interval));
        assertEquals(older.getStorageLocation(), text(row, R.id.storage_location));
        assertFalse(text(row, R.id.datetime).isEmpty());
        assertEquals("0 photos", text(rows().getChildAt(0), R.id.photos));
        assertEquals("#" + newer.getId(), text(rows().getChildAt(0), R.id.id));
    }

    @Test
    public void showsThePurchaseLinkOnceInTenAndAnAdOtherwise() {
        int purchases = 0;
        // Ten fresh screens, each with exactly one child in its ad container; exactly one of them
        // must be the purchase link.
        for (int i = 0; i < 10; i++) {
            ActivityController<nl.lanvatix.b.tinatimelapse.List> another =
                    Robolectric.buildActivity(nl.lanvatix.b.tinatimelapse.List.class).setup();
            ViewGroup ads = another.get().findViewById(R.id.adContainer);
            // Destroyed before the checks; the container reference still holds its child.
            another.pause().stop().destroy();
            assertEquals(1, ads.getChildCount());
            if (ads.getChildAt(0).getId() == R.id.purchase) {
                purchases++;
                assertTrue(((TextView) ads.getChildAt(0)).getText().toString().contains("ad-free"));
            } else {
                assertTrue(ads.getChildAt(0) instanceof AdView);
            }
        }
        assertEquals(1, purchases);
    }

    @Test
    public void forceMediaScanScansEveryPhoto() throws Exception {
        TimeLapse timeLapse = saved("scan", 3);
        choose(timeLapse, R.id.scan);
        Dialog progress = dialog();
        assertEquals(context().getString(R.string.Scanning), shadowOf(progress).getTitle());
        // Done once all three photos were scanned and the progress dialog closed.
        waitFor(() -> MediaProvider.scanned.size() == 3 && !progress.isShowing());
        assertTrue(MediaProvider.scanned.contains(new File(timeLapse.getStorageLocation(), "tt_img_00002.jpg").getCanonicalPath()));
    }

    @Test
    public void aScanWithoutItsFolderFails() throws Exception {
        // No folder was made, so the scan reports media_scan_failed.
        choose(saved("no folder", -1), R.id.scan);
        assertDialog(R.string.media_scan_failed);
    }

    /**
     * Deletes through the row's Delete, answering the scan question, and waits for the list.
     */
    private void delete(TimeLapse timeLapse, int scanAnswer) {
        // Read before deleting, for the warning check and the check afterwards that it is gone.
        String folder = timeLapse.getStorageLocation();
        choose(timeLapse, R.id.delete);
        assertEquals(context().getString(R.string.delete_warning), dialogText(R.id.text1));
        assertEquals(folder, dialogText(R.id.text2));
        click(dialog(), R.id.yes);
        // After Yes, a second dialog asks whether to scan the media.
        assertDialog(R.string.delete_force_media_scan);
        Dialog question = dialog();
        click(question, scanAnswer);
        // Done once the id returns to 0 and both dialogs have closed.
        waitFor(() -> timeLapse.getId() == 0 && !question.isShowing() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(folder).exists());
    }

    @Test
    public void deleteRemovesPhotosFolderAndRowScanningOnlyWhenAsked() throws Exception {
        TimeLapse scanned = saved("scanned", 2);
        TimeLapse kept = saved("unscanned", 2);
        TimeLapse bare = saved("bare", -1);
        int id = scanned.getId();
        String photo = new File(scanned.getStorageLocation(), "tt_img_00001.jpg").getCanonicalPath();

        delete(scanned, R.id.yes);
        // Only the "scanned" time-lapse was answered Yes, so its two photos are scanned.
        waitFor(() -> MediaProvider.scanned.size() == 2);
        assertTrue(MediaProvider.scanned.contains(photo));
        assertEquals(0, query("SELECT * FROM `timelapses` WHERE `id` = ?", Integer.toString(id)).getInt("rowCount"));
        delete(kept, R.id.no);
        delete(bare, R.id.no);
        // The No answers scanned nothing more.
        assertEquals(2, MediaProvider.scanned.size());
        // Everything deleted, the list falls back to its single line, which has no id view.
        waitFor(() -> rows().getChildCount() == 1 && rows().getChildAt(0).findViewById(R.id.id) == null);
    }
}

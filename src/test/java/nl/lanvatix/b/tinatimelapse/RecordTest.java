/*
 * Records time lapses through Main and checks the photos on disk, the buttons, the muted system
 * sounds, the wake lock and the saved row. The record helper activates a time lapse, taps record
 * and waits until it has an id, the settings button is hidden and record is enabled again, which
 * marks a started recording. Time moves with advance, and files are awaited with waitFor because
 * photos are written from the recorder's thread. The last two tests send the photos through
 * TreeProvider, a documents provider over a folder on disk, as for a folder picked in Settings.
 */
package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import java.io.File;
import java.util.Arrays;

import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

public class RecordTest extends AppTest {
    /**
     * Sorts the names so comparisons do not depend on the order the file system lists them in;
     * File.list gives null for a missing folder, which Arrays.sort does not accept.
     */
    private static String[] photos(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Reads which drawable resource the view shows, from Robolectric's record of the resource a
     * drawable was created from.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private TimeLapse record(String name, float interval, int limit) {
        TimeLapse timeLapse = activated(name, interval, limit, "auto");
        main.record.performClick();
        // All three must hold: an id from the saved row, the settings button hidden and record
        // enabled again.
        waitFor(() -> timeLapse.getId() != 0 && !visible(main.settings) && main.record.isEnabled());
        return timeLapse;
    }

    @Test
    public void recordsAPhotoEveryIntervalIntoItsOwnFolderUntilTheLimit() throws Exception {
        startMainWithPreview();
        // Interval 2 seconds and limit 3 give photos at 0, 2 and 4 seconds, after which the limit
        // ends the recording.
        TimeLapse timeLapse = record("garden", 2, 3);
        File folder = new File(timeLapse.getStorageLocation());
        // The folder is the name, an underscore and the id, such as garden_5 for id 5.
        assertEquals("garden_" + timeLapse.getId(), folder.getName());
        assertFalse(visible(main.list));
        assertEquals(R.drawable.recording, image(main.record));
        // While recording, system sounds are muted and a wake lock is held; both are undone at the
        // end.
        assertTrue(context().getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> new File(folder, "tt_img_00001.jpg").exists());

        // The next photo waits for the whole interval.
        advance(1500);
        // The sleep gives the recorder's thread a chance to take a photo too early, so a count of
        // 1 shows none was due at 1.5 seconds.
        Thread.sleep(200);
        assertEquals(1, folder.list().length);
        advance(500);
        waitFor(() -> new File(folder, "tt_img_00002.jpg").exists());
        advance(2000);
        waitFor(() -> visible(main.settings));

        assertArrayEquals(new String[] { "tt_img_00001.jpg", "tt_img_00002.jpg", "tt_img_00003.jpg" }, photos(folder));
        assertDialog(R.string.limit_reached);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(context().getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_SYSTEM));
        // row() gives the saved columns as text: 1 is the name, 2 the interval, 3 the limit.
        String[] row = row(timeLapse.getId());
        assertEquals("garden", row[1]);
        assertEquals(2f, Float.parseFloat(row[2]), 0);
        assertEquals("3", row[3]);
    }

    @Test
    public void theRecordButtonAgainStopsAndTheButtonsComeBack() {
        startMainWithPreview();
        TimeLapse timeLapse = record("stop", 10, 0);
        File folder = new File(timeLapse.getStorageLocation());
        waitFor(() -> folder.list().length == 1);
        // A second tap on record stops the recording.
        main.record.performClick();
        waitFor(() -> visible(main.settings) && visible(main.list) && main.record.isEnabled());
        assertEquals(R.drawable.record, image(main.record));
        assertFalse(Recorder.getInstance(null).isRecording());
        // Ten more seconds bring no photo, so the recording is over and not just paused.
        advance(10000);
        assertEquals(1, folder.list().length);
        assertEquals("stop", row(timeLapse.getId())[1]);
    }

    @Test
    public void aTapFocusesButNotWhileRecording() {
        startMainWithPreview();
        record("focus", 10, 0);
        // This tap comes while recording; the assertion after stopping shows it asked for no
        // autofocus.
        main.surfaceView.performClick();
        main.record.performClick();
        waitFor(() -> visible(main.settings));
        assertFalse(camera().hasRequestedAutoFocus());
        main.surfaceView.performClick();
        waitFor(() -> camera().hasRequestedAutoFocus());
    }

    @Test
    public void backAsksWhileRecordingAndOtherwiseCloses() {
        startMainWithPreview();
        record("back", 10, 0);
        main.onBackPressed();
        assertDialog(R.string.leave_warning);
        click(dialog(), R.id.no);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Yes finishes Main, but the recording goes on in the Recorder instance.
        click(dialog(), R.id.yes);
        assertTrue(main.isFinishing());
        assertTrue(Recorder.getInstance(null).isRecording());
        // The recording is stopped from the closing Main, which is torn down before a fresh start.
        main.record.performClick();
        waitFor(() -> visible(main.settings));
        controller.pause().stop().destroy();

        startMainWithPreview();
        // Not recording, back closes at once without a dialog.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void geotaggingShowsTheGpsSignalAndTagsThePhotos() {
        startMainWithPreview();
        activated("gps", 10, 0, "auto").setGeotagging(true);
        // Back from Settings: the recorder takes the settings up again.
        controller.pause().resume();
        ShadowLocationManager gps = shadowOf(main.getSystemService(LocationManager.class));
        // The status listener comes first, then the location request.
        waitFor(() -> gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size() == 1);
        // The listener comes from TestLocationManager, which keeps GPS status listeners.
        GpsStatus.Listener listener = gps.getGpsStatusListeners().get(0);

        // A started status shows the GPS icon.
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        waitFor(() -> visible(main.gps));
        // Without a fix the icon blinks.
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        waitFor(() -> image(main.gps) == R.drawable.gps_signal);
        // A second status without a fix flips the icon back to no signal.
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        waitFor(() -> image(main.gps) == R.drawable.gps_no_signal);

        // The fix at 52.5, 4.25 with 5 m accuracy carries the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(4.25);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        gps.simulateLocation(location);
        // The recorder's thread takes the fix before the tap that follows it.
        main.surfaceView.performClick();
        waitFor(() -> camera().hasRequestedAutoFocus());
        // A fresh, accurate fix keeps the icon steady.
        for (int i = 0; i < 2; i++) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            waitFor(() -> image(main.gps) == R.drawable.gps_signal);
        }

        TimeLapse timeLapse = record("gps", 10, 0);
        assertTrue(timeLapse.getGeotagging());
        waitFor(() -> new File(timeLapse.getStorageLocation(), "tt_img_00001.jpg").exists());
        // The fix reaches the camera as the gps-latitude and gps-longitude parameters, compared
        // within 1e-6.
        assertEquals(52.5, Double.parseDouble(TestCamera.opened.getParameters().get("gps-latitude")), 1e-6);
        assertEquals(4.25, Double.parseDouble(TestCamera.opened.getParameters().get("gps-longitude")), 1e-6);
        main.record.performClick();
        waitFor(() -> visible(main.settings));

        // With geotagging off, resuming Main removes the GPS status listener and hides the icon.
        TimeLapse.getActivated().setGeotagging(false);
        controller.pause().resume();
        waitFor(() -> !visible(main.gps));
        assertTrue(gps.getGpsStatusListeners().isEmpty());
    }

    @Test
    public void intoAChosenFolderThePhotosGoThroughItsDocumentsProvider() {
        File tree = new File(context().getFilesDir(), "picked");
        // The returned tree uri is what the picker hands back for the folder, and it becomes the
        // storage location below.
        Uri treeUri = TreeProvider.install(tree);
        startMainWithPreview();
        // Interval 1 second and limit 2: one photo at once, one after a second, then the recording
        // ends.
        TimeLapse timeLapse = activated("tree", 1, 2, "auto");
        timeLapse.setStorageLocation(treeUri.toString());
        main.record.performClick();
        waitFor(() -> timeLapse.getId() != 0);
        // In a tree the recording's folder is still the name, an underscore and the id, created
        // below the picked folder through the provider.
        File folder = new File(tree, "tree_" + timeLapse.getId());
        waitFor(() -> new File(folder, "tt_img_00001.jpg").exists());
        advance(1000);
        waitFor(() -> visible(main.settings));
        assertArrayEquals(new String[] { "tt_img_00001.jpg", "tt_img_00002.jpg" }, photos(folder));
        // Column 12 keeps the tree uri itself, without the recording's folder.
        assertEquals(treeUri.toString(), row(timeLapse.getId())[12]);

        // The list counts them through the provider too.
        ActivityController<List> list = Robolectric.buildActivity(List.class).setup();
        ViewGroup rows = list.get().findViewById(R.id.list);
        waitFor(() -> listRow(rows, timeLapse.getId()) != null);
        assertEquals("2 photos", ((TextView) listRow(rows, timeLapse.getId()).findViewById(R.id.photos)).getText());
        list.pause().stop().destroy();

        // The next recording into a plain folder writes there.
        TimeLapse plain = record("plain", 10, 0);
        waitFor(() -> new File(plain.getStorageLocation(), "tt_img_00001.jpg").exists());
    }

    @Test
    public void aChosenFolderThatIsGoneIsUnusable() {
        File tree = new File(context().getFilesDir(), "gone");
        Uri treeUri = TreeProvider.install(tree);
        // The folder is removed after install, so the provider's queries throw
        // FileNotFoundException and Main reports the location as bad.
        tree.delete();
        startMainWithPreview();
        activated("gone", 10, 0, "auto").setStorageLocation(treeUri.toString());
        main.record.performClick();
        waitForDialog(R.string.bad_storage_location);
    }
}

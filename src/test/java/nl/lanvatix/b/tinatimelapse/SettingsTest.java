/*
 * Opens Settings from Main for a prepared time lapse, changes every control, and checks that Done
 * writes the values into that time lapse, into row 0 and into the camera. It then records with
 * them and checks that the next activated time lapse starts from the same values. The click,
 * spinner and text helpers look views up in the settings field, so they work only once that field
 * is set.
 */
package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import com.melranor.time_lapse.R;

import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {
    private Settings settings;

    /**
     * The step buttons change their value once per tap.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            settings.findViewById(id).performClick();
        }
    }

    private Spinner spinner(int id) {
        return settings.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void doneHandsEveryValueToTheActiveTimeLapseAndKeepsThem() {
        startMain();
        // Waits until the recorder has the camera's sizes before Settings is opened.
        waitFor(() -> Recorder.sizes != null);
        TimeLapse timeLapse = activated("before", 10, 0, null);
        timeLapse.setJPEGQuality(95);
        timeLapse.setGeotagging(true);
        main.settings.performClick();
        // The intent Main started is replayed into a Settings built here, with Main paused behind
        // it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

        assertEquals("before", text(R.id.name));
        assertEquals("95", text(R.id.quality));
        assertEquals(TimeLapse.STORAGE_LOCATION_DEFAULT, text(R.id.storage_location));
        // The camera's own lists, with Default for unset; a list the camera lacks leaves Default.
        assertEquals(3, spinner(R.id.resolution).getCount());
        assertEquals(4, spinner(R.id.flash_mode).getCount());
        assertEquals(1, spinner(R.id.white_balance).getCount());
        assertEquals(Recorder.AUTO_ON_CAPTURE, spinner(R.id.focus_mode).getItemAtPosition(3));
        assertEquals(0, spinner(R.id.geotagging).getSelectedItemPosition());

        ((EditText) settings.findViewById(R.id.name)).setText("");
        // Quality 95 plus 10 is held at 100, then minus 2 gives 98; interval 10 minus 10 twice is
        // held at 1, then plus 1 gives 2; limit 0 minus 1 stays 0, plus 10, minus 10, plus 1 twice
        // gives 2.
        click(R.id.button_quality_10_more, 1);
        click(R.id.button_quality_1_less, 2);
        click(R.id.button_interval_10_less, 2);
        click(R.id.button_interval_1_more, 1);
        click(R.id.button_limit_1_less, 1);
        click(R.id.button_limit_10_more, 1);
        click(R.id.button_limit_10_less, 1);
        click(R.id.button_limit_1_more, 2);
        assertEquals("98", text(R.id.quality));
        assertEquals("2", text(R.id.interval));
        // Position 1 is 640x480, focus position 2 is AUTO_ON_TOUCH, flash position 2 is on, and
        // geotagging position 1 is off.
        spinner(R.id.resolution).setSelection(1);
        spinner(R.id.focus_mode).setSelection(2);
        spinner(R.id.flash_mode).setSelection(2);
        spinner(R.id.geotagging).setSelection(1);

        settings.findViewById(R.id.storage_location_button).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = new File(context().getFilesDir(), "kept");
        Uri tree = TreeProvider.install(folder);
        // The picker's result is handed back with the tree uri as its data.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), text(R.id.storage_location));

        settings.findViewById(R.id.done).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("nameless", timeLapse.getName());
        assertEquals(98, timeLapse.getJPEGQuality());
        assertEquals(2f, timeLapse.getInterval(), 0);
        assertEquals(2, timeLapse.getLimit());
        assertEquals(640, timeLapse.getResolutionWidth());
        assertEquals(480, timeLapse.getResolutionHeight());
        assertEquals(Recorder.AUTO_ON_TOUCH, timeLapse.getFocusMode());
        assertEquals("on", timeLapse.getFlashMode());
        assertNull(timeLapse.getWhiteBalance());
        assertFalse(timeLapse.getGeotagging());
        // The stored location is the tree, then the name and id 0, since the time lapse is not
        // saved yet.
        assertEquals(tree + "/nameless_0/", timeLapse.getStorageLocation());

        // Back in Main, the camera takes them for the next recording.
        controller.resume();
        waitFor(() -> TestCamera.opened.getParameters().getJpegQuality() == 98);
        assertEquals(640, TestCamera.opened.getParameters().getPictureSize().width);
        assertEquals("on", TestCamera.opened.getParameters().getFlashMode());

        // Kept in row 0, from which Main loads the settings once this next recording has stopped.
        String[] kept = row(0);
        // Columns 1, 3, 12 and 13 hold name, limit, the tree uri alone, and quality.
        assertEquals("nameless", kept[1]);
        assertEquals("2", kept[3]);
        assertEquals(tree.toString(), kept[12]);
        assertEquals("98", kept[13]);
        // Main was started without a surface, so one is created before recording.
        createSurface();
        main.record.performClick();
        waitFor(() -> timeLapse.getId() != 0 && !visible(main.settings));
        // With interval 2 and limit 2, the photos come at 0 and 2 seconds.
        advance(2000);
        waitFor(() -> visible(main.settings));
        assertEquals(2, new File(folder, "nameless_" + timeLapse.getId()).list().length);
        // The next time lapse is a new object with id 0 that carries over the stored settings.
        TimeLapse next = activated();
        assertTrue(next != timeLapse);
        assertEquals(0, next.getId());
        assertEquals(98, next.getJPEGQuality());
        assertEquals(2f, next.getInterval(), 0);
        assertEquals(2, next.getLimit());
        assertEquals(Recorder.AUTO_ON_TOUCH, next.getFocusMode());
        assertEquals("on", next.getFlashMode());
        assertEquals(tree + "/nameless_0/", next.getStorageLocation());
    }
}

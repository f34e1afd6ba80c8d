/*
 * Drives Main under Robolectric and checks how it reacts to the camera, the screen size, the
 * storage location and the recorder's timing. Each test sets one of TestCamera's static flags
 * (missing, flashless, refusing) or a screen qualifier before Main starts, then waits for the
 * dialog or camera state that follows. TestCamera checks its flags on every open or setParameters
 * call, so a flag stays in force for every later start until a test clears it.
 */
package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;

import com.melranor.time_lapse.R;

import java.io.File;

import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensorManager;

public class MainTest extends AppTest {
    @Test
    public void startsFullScreenWithThePreviewAndTurnsTheButtons() {
        // The accelerometer is registered before Main starts, so that Main finds it when it sets
        // up its listener; sendSensorEventToListeners below reaches only listeners that
        // registered.
        ShadowSensorManager sensors = shadowOf(context().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        startMainWithPreview();

        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // TestCamera.opened is the Camera from the latest open(), so these are the parameters Main
        // set on it; the 320x240 size here is for the default screen, unlike the 640 wide size at
        // 800x600 dp below.
        Camera.Size preview = TestCamera.opened.getParameters().getPreviewSize();
        assertEquals(320, preview.width);
        assertEquals(240, preview.height);
        assertTrue(visible(main.settings) && visible(main.record) && visible(main.list));

        // Lying on its right side: gravity along the x axis.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
        // A reading of 9.8 on x and 0 on y and z turns into a 90 degree angle, which Main then
        // plays on the record button as a RotateAnimation.
        assertEquals(90, main.currentAngle);
        assertTrue(main.record.getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void withoutACameraOkClosesMain() {
        // With missing set, TestCamera.open throws, and Main answers with the could-not-connect
        // dialog.
        TestCamera.missing = true;
        startMain();
        waitForDialog(R.string.could_not_connect_to_camera);
        click(dialog(), R.id.ok);
        assertTrue(main.isFinishing());
        // The first Main goes through pause, stop and destroy before a new one is started.
        controller.pause().stop().destroy();

        // Once the camera is free again, the next start has it.
        TestCamera.missing = false;
        startMainWithPreview();
    }

    @Test
    public void aCameraWithoutFlashLeavesTheStoredFlashModeOut() {
        // flashless removes flash-mode-values from the next opened camera's parameters, so that
        // camera lists no flash modes.
        TestCamera.flashless = true;
        // The stored mode is cleared again in finally, whether or not the assertion fails.
        activated().setFlashMode("on");
        try {
            startMainWithPreview();
            assertNotEquals("on", TestCamera.opened.getParameters().getFlashMode());
        } finally {
            activated().setFlashMode(null);
        }
    }

    /**
     * At 800x600 dp the surface is large enough for the 640 wide preview size.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void thePreviewTakesTheLargestSizeThatFitsTheSurface() {
        startMainWithPreview();
        assertEquals(640, TestCamera.opened.getParameters().getPreviewSize().width);
    }

    /**
     * At 200x200 dp no preview size the camera offers fits the surface.
     */
    @Test
    @Config(qualifiers = "w200dp-h200dp")
    public void withoutASizeThatFitsThereIsNoPreview() {
        startMain();
        createSurface();
        // The recorder's thread handles the surface before the tap that follows it.
        main.surfaceView.performClick();
        waitFor(() -> camera().hasRequestedAutoFocus());
        // Checked only after the wait above, so false here means no preview was started, not that
        // it had not started yet.
        assertFalse(camera().isPreviewing());
    }

    @Test
    public void anUnusableFolderDropsTheRowAndLeadsToSettings() throws Exception {
        startMainWithPreview();
        File file = new File(context().getFilesDir(), "file");
        file.createNewFile();
        // The storage location names a plain file, not a folder, so the recording cannot write
        // there.
        activated("unusable", 10, 0, "auto").setStorageLocation(file.getPath());
        main.record.performClick();
        waitForDialog(R.string.bad_storage_location);
        // While the dialog shows, record stays disabled, and the row saved for the new time lapse
        // has already been removed.
        assertFalse(main.record.isEnabled());
        assertEquals(0, query("SELECT * FROM `timelapses` WHERE `name` = ?", "unusable").getInt("rowCount"));
        click(dialog(), R.id.ok);
        assertTrue(main.record.isEnabled());
        // Confirming the dialog opens Settings.
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedCameraParametersLeadToSettings() {
        // refusing makes TestCamera.setParameters throw, which Main reports once the surface
        // exists.
        TestCamera.refusing = true;
        startMain();
        createSurface();
        waitForDialog(R.string.bad_camera_parameters);
        click(dialog(), R.id.ok);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPreviewFramesAreDroppedAndTheWarningComesAtMostOncePer10Seconds() throws Exception {
        // Started without a surface, so there is no preview and each frame due is dropped.
        startMain();
        activated("no preview", 20, 0, "auto");
        main.record.performClick();
        waitForDialog(R.string.drop_frame_no_preview);
        Dialog first = dialog();
        advance(20000);
        // Twenty seconds on, while the first dialog is still open, no second warning replaces it;
        // the sleep and the empty wait give the recorder's thread time to act first.
        Thread.sleep(300);
        waitFor(() -> true);
        assertSame(first, dialog());
        click(first, R.id.ok);
        // Once the first dialog is dismissed, another 20 seconds bring a new dialog with the same
        // warning.
        advance(20000);
        waitFor(() -> dialog() != first && dialog().isShowing());
        assertDialog(R.string.drop_frame_no_preview);
    }

    @Test
    public void aPhotoStillBeingTakenDropsTheNextFrame() {
        startMainWithPreview();
        // A null focus mode here, where the other tests pass auto.
        activated("slow", 10, 0, null);
        main.record.performClick();
        // The autofocus before the photo never finishes.
        waitFor(() -> camera().hasRequestedAutoFocus());
        // Ten seconds on, the next frame is due while the first photo still waits on its
        // autofocus, so that frame is dropped.
        advance(10000);
        waitForDialog(R.string.drop_frame_taking_picture);

        // Quitting now ends the recording, with the photo it never gets.
        Recorder recorder = Recorder.getInstance(null);
        recorder.quit();
        // Waits for the recorder's thread to end and the settings button to come back.
        waitFor(() -> !recorder.getThread().isAlive() && visible(main.settings));
        assertFalse(recorder.isRecording());
        // The wake lock taken for the recording is released on the way out.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPhotoThatCanNotBeWrittenIsReported() {
        startMainWithPreview();
        TimeLapse timeLapse = activated("gone", 10, 0, "auto");
        main.record.performClick();
        // The id is set once the time lapse is saved, and its storage location then names the
        // recording's folder.
        waitFor(() -> timeLapse.getId() != 0);
        // Photo names are tt_img_ with a five digit counter starting at 00001.
        File photo = new File(timeLapse.getStorageLocation(), "tt_img_00001.jpg");
        waitFor(photo::exists);
        photo.delete();
        // Deleting the photo and then its emptied folder leaves no place for the second photo.
        photo.getParentFile().delete();
        // Ten seconds bring the second photo, whose write fails.
        advance(10000);
        waitForDialog(R.string.could_not_write_picture);
    }
}

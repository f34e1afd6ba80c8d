package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.lanvatix.b.library.database.Database;
import nl.lanvatix.b.tinatimelapse.database.TinaTimeLapseDatabaseDescription;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user would, with Robolectric as the phone. The app's statics (its database
 * thread, the cached time-lapses, the activated one) live on from test to test, so each test sets
 * what it relies on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<Main> controller;
    protected Main main;

    @Before
    public void resetCamera() {
        // These flags are static, so each test starts from a camera that is present, accepts and
        // has a flash.
        TestCamera.missing = false;
        TestCamera.refusing = false;
        TestCamera.flashless = false;
    }

    @After
    public void finish() {
        Recorder recorder = Recorder.getInstance(null);
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
            // A stop waits up to 800 ms for a photo being taken.
            waitFor(() -> {
                // Moves the phone's clock in 100 ms steps until the stop's wait runs out.
                advance(100);
                return !recorder.isRecording();
            });
        }
        // Skips an activity that a test has already destroyed.
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The answers the app still waits for arrive before the next test empties the main
        // looper, as they would on the phone: what is queued asks first, then a last question
        // comes back after all of theirs.
        shadowOf(Looper.getMainLooper()).idle();
        Database.setContext(context());
        query("SELECT 1");
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts Main from the manifest's launcher intent, as the home screen does.
     */
    protected Main startMain() {
        // Same intent the launcher uses, so the manifest's launcher entry is covered too.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        controller = Robolectric.buildActivity(Main.class, launcher).setup();
        main = controller.get();
        return main;
    }

    /**
     * Starts Main with its preview surface created and the camera ready.
     */
    protected Main startMainWithPreview() {
        startMain();
        createSurface();
        // The camera must be both opened and previewing before a test goes on.
        waitFor(() -> TestCamera.opened != null && camera().isPreviewing());
        return main;
    }

    /**
     * What the phone does once the preview's surface exists.
     */
    protected void createSurface() {
        // Every registered callback is told, as the phone would do.
        for (SurfaceHolder.Callback callback : shadowOf(main.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(main.surfaceHolder);
        }
    }

    protected static ShadowCamera camera() {
        return Shadow.extract(TestCamera.opened);
    }

    /**
     * Runs the main thread until the condition holds, while the app's own threads go on.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Real time, 10 s; fail throws and so ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what the app's threads posted to the main looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Gives the app's own threads time to move on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the given time pass on the phone's clock.
     */
    protected static void advance(long millis) {
        // Also runs delayed messages that fall due within this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int textId) {
        return ((TextView) dialog().findViewById(textId)).getText().toString();
    }

    protected static void assertDialog(int stringId) {
        Dialog dialog = dialog();
        // fail throws, so a missing dialog never reaches dialogText.
        if (dialog == null || !dialog.isShowing()) {
            fail("no dialog");
        }
        assertEquals(context().getString(stringId), dialogText(R.id.text));
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Asks the app's database thread, and returns its answer.
     */
    protected static Bundle query(String sql, String... parameters) {
        return query(Database.getInstance(new TinaTimeLapseDatabaseDescription()), sql, parameters);
    }

    protected static Bundle query(Database database, String sql, String... parameters) {
        // An array, so the handler can set the answer that the waiting lambda reads.
        final Bundle[] result = new Bundle[1];
        database.query(sql, parameters,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        result[0] = message.getData();
                    }
                });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    protected static String[] row(int id) {
        // First row of the answer, under key "0".
        return query("SELECT * FROM `timelapses` WHERE `id` = ?", Integer.toString(id)).getStringArray("0");
    }

    protected static void waitForDialog(int stringId) {
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertDialog(stringId);
    }

    /**
     * The activated time-lapse once loaded: on the phone it has loaded long before anyone can tap
     * record.
     */
    protected static TimeLapse activated() {
        TimeLapse timeLapse = TimeLapse.getActivated();
        boolean[] loaded = new boolean[1];
        timeLapse.addOnObjectLoadCompleteListener(object -> loaded[0] = true);
        // Fails after 10 s if the load never completes.
        waitFor(() -> loaded[0]);
        return timeLapse;
    }

    /**
     * Sets what a recording relies on in the activated time-lapse, as Settings' Done does.
     */
    protected static TimeLapse activated(String name, float interval, int limit, String focusMode) {
        TimeLapse timeLapse = activated();
        timeLapse.setName(name);
        timeLapse.setInterval(interval);
        timeLapse.setLimit(limit);
        timeLapse.setFocusMode(focusMode);
        // The default location, so no test records into a location chosen by an earlier one.
        timeLapse.setStorageLocation(TimeLapse.STORAGE_LOCATION_DEFAULT);
        return timeLapse;
    }

    /**
     * The List's row for the time-lapse with this id, or null.
     */
    protected static View listRow(ViewGroup rows, int id) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView idView = rows.getChildAt(i).findViewById(R.id.id);
            // Rows show their id as "#<id>"; the empty-list line has no id view and is skipped.
            if (idView != null && idView.getText().toString().equals("#" + id)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}

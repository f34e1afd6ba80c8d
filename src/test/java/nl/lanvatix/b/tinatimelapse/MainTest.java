package nl.lanvatix.b.tinatimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;

import com.melranor.time_lapse.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class MainTest extends AppTest {
    @Test
    public void startsFullScreenWithThePreviewAndTurnsTheButtons() {
        ShadowSensorManager sensors = shadowOf(context().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        startMainWithPreview();

        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Camera.Size preview = TestCamera.opened.getParameters().getPreviewSize();
        assertEquals(320, preview.width);
        assertEquals(240, preview.height);
        assertTrue(visible(main.settings) && visible(main.record) && visible(main.list));

        // Lying on its right side: gravity along the x axis.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
        assertEquals(90, main.currentAngle);
        assertTrue(main.record.getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void withoutACameraOkClosesMain() {
        TestCamera.missing = true;
        startMain();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertDialog(R.string.could_not_connect_to_camera);
        click(dialog(), R.id.ok);
        assertTrue(main.isFinishing());
    }
}

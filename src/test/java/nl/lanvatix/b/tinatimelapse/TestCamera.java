package nl.lanvatix.b.tinatimelapse;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera in the tests: Robolectric's, remembering the one opened last, and able to
 * be missing, to have no flash or to refuse parameters.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    static volatile Camera opened;
    static volatile boolean missing;
    static volatile boolean refusing;
    static volatile boolean flashless;

    @Implementation
    protected static Camera open() {
        if (missing) {
            // Camera.open throws a RuntimeException when it cannot connect, and this imitates
            // that.
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open();
        if (flashless) {
            // A camera that lists no flash modes.
            camera.getParameters().remove("flash-mode-values");
        }
        return opened = camera;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (refusing) {
            // Camera.setParameters throws a RuntimeException when parameters are refused.
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }
}

/*
 * Drives Renderer through surface creation, a size change and two frames with a GL10 built by
 * java.lang.reflect.Proxy, which records only texture generation, binding and drawing and hands
 * out texture names 7 and 8. Two groups with two bitmaps should give one bind and one four-vertex
 * triangle strip per group, and only the first frame generates textures.
 */
package nl.lanvatix.b.library.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    @Test
    public void eachFrameBindsOneTextureAndDrawsFourVerticesPerGroup() {
        final List<String> calls = new ArrayList<String>();
        // The device's GL: it records the calls and hands out textures 7 and 8.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        ((int[]) args[1])[0] = 7;
                        ((int[]) args[1])[1] = 8;
                    }
                    if (method.getName().matches("glGenTextures|glBindTexture|glDrawArrays")) {
                        calls.add(method.getName() + Arrays.deepToString(args));
                    }
                    return null;
                });
        Renderer renderer = new Renderer();
        // 12 ints hold 4 vertices of 3 coordinates; the 8 texture ints below hold 4 points of 2.
        renderer.setVertexGroups(new int[][] { new int[12], new int[12] });
        renderer.setTexCoordGroups(new int[][] { new int[8], new int[8] });
        renderer.setBitmaps(new Bitmap[] { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) });
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);

        renderer.onDrawFrame(gl);
        List<String> draw = Arrays.asList("glBindTexture[" + GL10.GL_TEXTURE_2D + ", 7]",
                "glDrawArrays[" + GL10.GL_TRIANGLE_STRIP + ", 0, 4]", "glBindTexture[" + GL10.GL_TEXTURE_2D + ", 8]",
                "glDrawArrays[" + GL10.GL_TRIANGLE_STRIP + ", 0, 4]");
        assertEquals("glGenTextures[2, [7, 8], 0]", calls.get(0));
        // Calls 1 and 2 are not checked; the draw takes calls 3 to 6 of the 7.
        assertEquals(draw, calls.subList(3, 7));
        assertEquals(7, calls.size());

        // The textures are loaded once; later frames only draw.
        calls.clear();
        renderer.onDrawFrame(gl);
        assertEquals(draw, calls);
    }
}

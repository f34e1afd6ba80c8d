/*
 * Draws textured quads that spin about the vertical axis and rock about the horizontal one, using
 * fixed-function OpenGL ES on the GL thread. Callers hand over vertex groups, texture-coordinate
 * groups and bitmaps, and group i is drawn with the texture made from bitmap i. Textures are built
 * lazily in onDrawFrame whenever setBitmaps or onResume raises a flag, since GL calls only work on
 * the thread holding the context.
 */
package nl.lanvatix.b.library.util;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
	private IntBuffer vertexBuffers[];

    private IntBuffer texCoordBuffers[];
    
    private Bitmap bitmaps[];
    private boolean refreshTextures;
    private int textures[];
    
    private float angle;

    public void setVertexGroups(int vertexGroups[][]) {
    	vertexBuffers = new IntBuffer[vertexGroups.length];
    	for (int i = 0; i < vertexGroups.length; i++) {
    		// Direct, native-order memory is used because GL reads the buffer outside the Java
    		// heap; at 4 bytes per int, a quad of 4 vertices with 3 coordinates takes 48 bytes.
    		ByteBuffer buffer = ByteBuffer.allocateDirect(vertexGroups[i].length * 4);
                buffer.order(ByteOrder.nativeOrder());
            vertexBuffers[i] = buffer.asIntBuffer();
            vertexBuffers[i].put(vertexGroups[i]);
            // Rewinds after put, which left the position at the end, because GL reads from the
            // current position.
            vertexBuffers[i].position(0);
    	}
    }

    public void setTexCoordGroups(int texCoordGroups[][]) {
    	texCoordBuffers = new IntBuffer[texCoordGroups.length];
    	for (int i = 0; i < texCoordGroups.length; i++) {
    		ByteBuffer buffer = ByteBuffer.allocateDirect(texCoordGroups[i].length * 4);
                buffer.order(ByteOrder.nativeOrder());
    		texCoordBuffers[i] = buffer.asIntBuffer();
    		texCoordBuffers[i].put(texCoordGroups[i]);
    		texCoordBuffers[i].position(0);
    	}
    }
    
    public void setBitmaps(Bitmap bitmaps[]) {
    	this.bitmaps = bitmaps;
    	refreshTextures = true;
    }
    
    public void onResume() {
    	refreshTextures = true;
    }
    private void loadGLTextures(GL10 gl) {  
    	// Earlier textures are let go first; names a lost context no longer knows are ignored.
    	if (textures != null)
    		gl.glDeleteTextures(textures.length, textures, 0);
    	textures = new int[bitmaps.length]; 
    	gl.glGenTextures(bitmaps.length, textures, 0);
    	for (int i = 0; i < bitmaps.length; i++) {
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
    		// The min filter is GL_NEAREST, not a mipmap mode, so each texture is complete with
    		// level 0 alone.
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[i], 0);
    	}
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	gl.glEnable(GL10.GL_BLEND);
	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        // Smooth shading.
        gl.glShadeModel(GL10.GL_SMOOTH);

        // White clear color.
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Enable Alpha transparency
        gl.glEnable(GL10.GL_ALPHA_TEST);
        // Fragments with alpha of 0.1 or less are dropped, so they also leave the depth buffer
        // untouched.
        gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);

        // Depth buffer setup.
        gl.glClearDepthf(1.0f);
        // Enables depth testing.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // The type of depth testing to do.
        gl.glDepthFunc(GL10.GL_LESS);
        // Nicest perspective correction.

	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Height over width keeps the aspect: for 480 by 800, f is about 1.67, so x spans -1 to 1
        // and y -1.67 to 1.67 at the near plane 3.
        float f = (float) h / (float) w;

        gl.glViewport(0, 0, w, h);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-1.0f, 1.0f, -f, f, 3.0f, 10.0f);
    }

    public void onDrawFrame(GL10 gl) {
    	try {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                // Moving back 6 puts the origin between the near plane 3 and the far plane 10.
                gl.glTranslatef(0, 0, -6.0f);
                gl.glRotatef(angle, 0, 1, 0);
                // The tilt swings between -25 and 25 degrees; with angle rising 1.2 per frame, the
                // turn about y repeats every 300 frames and the tilt about every 209.
                gl.glRotatef((float)Math.sin(angle*0.025) * 25.0f, 1, 0, 0);

                // Textures are rebuilt on the GL thread, because a resumed surface may have lost
                // its GL context and the textures with it. The flag is cleared before loading, so
                // bitmaps set meanwhile are loaded on the next frame.
                if(refreshTextures) {
                   refreshTextures = false;
                   loadGLTextures(gl);
                }

                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            	
		// Each group draws 4 vertices as one triangle-strip quad, reading 3 fixed-point 16.16
		// values per vertex and 2 per texture coordinate; textures and texCoordBuffers need at
		// least as many entries as vertexBuffers.
		for (int i = 0; i < vertexBuffers.length; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            	    	gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffers[i]);
            		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffers[i]);
            	
                	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
        	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                // The angle advances only when the whole frame succeeds; any exception, such as
                // buffers not yet set, skips the rest of the frame.
                angle += 1.2f;
            }
            catch(Exception e){
            }
    }
}

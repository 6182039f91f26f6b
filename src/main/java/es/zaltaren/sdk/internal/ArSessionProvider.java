/*
 * Creates ARCore sessions whose camera image goes to an OpenGL ES 2 texture generated on the main
 * thread. createSession first sets up an offscreen EGL context and that texture, recording the
 * outcome in the shared GlTextureState. It then builds the Session and hands it the first texture
 * id. The GL setup is skipped on later calls while glState.initialized is true.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

public class ArSessionProvider {

    public static final String TAG = "ArSessionProvider";
    public final Context context;
    /**
     * One per provider and reused by every createSession call, so sessions from the same provider
     * are given the same texture id.
     */
    public final GlTextureState glState;

    public ArSessionProvider(Context context) {
        this.context = context;
        glState = new GlTextureState();
    }


    /**
     * Creates a new augmented reality session.
     *
     * The returned session has a cameraTextureName set for usage.
     *
     * @return an augmented reality session.
     */
    public Session createSession() throws UnavailableArcoreNotInstalledException,
            UnavailableSdkTooOldException, UnavailableApkTooOldException,
            UnavailableDeviceNotCompatibleException {

        // GL setup runs on the main (UI) thread: at once when called there, so the session below
        // gets the generated texture, else posted
        Runnable glSetup = new Runnable() {
            @Override
            public void run() {
                //init gl
                if (!glState.initialized) {
                    //create an egl
                    EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                    // The two int arrays receive the EGL major and minor version at index 0; those
                    // values are not read afterwards.
                    if (eglDisplay != EGL14.EGL_NO_DISPLAY &&
                            EGL14.eglInitialize(eglDisplay, new int[10], 0, new int[10], 0)) {
                        // Asks for an ES 2 capable config with 8-bit red, green, blue, alpha,
                        // depth and stencil that can back a pbuffer surface.
                        int[] eglAttributes = new int[]{
                                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                                EGL14.EGL_DEPTH_SIZE, 8, EGL14.EGL_STENCIL_SIZE, 8,
                                EGL14.EGL_NONE
                        };
                        // Writes at most one matching config into glState.eglConfigs[0]; the count
                        // of matches goes to a throwaway array.
                        if (EGL14.eglChooseConfig(eglDisplay, eglAttributes, 0,
                                glState.eglConfigs, 0, 1,
                                new int[1], 0)) {
                            // A 640x480 offscreen pbuffer exists only so the context can be made
                            // current; it is not stored anywhere.
                            int[] eglSurfaceAttributes = new int[]{EGL14.EGL_WIDTH, 640, EGL14.EGL_HEIGHT, 480, EGL14.EGL_NONE};
                            EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, glState.eglConfigs[0], eglSurfaceAttributes, 0);
                            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                                int[] eglContextAttributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                                EGLContext eglContext = EGL14.eglCreateContext(eglDisplay, glState.eglConfigs[0], EGL14.EGL_NO_CONTEXT, eglContextAttributes, 0);
                                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                                    // Texture calls need a current context on this thread.
                                    // glGenTextures fills every slot of glState.textureIds, and
                                    // the first is bound to the external OES target that camera
                                    // frames are streamed into.
                                    if (EGL14.eglMakeCurrent(eglDisplay, eglSurface,
                                            eglSurface, eglContext)) {
                                        GLES20.glGenTextures(glState.textureIds.length,
                                                glState.textureIds, 0);
                                        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glState.textureIds[0]);
                                        // Set only when every step succeeds; any failed step
                                        // leaves it false, so the next call runs the whole setup
                                        // again.
                                        glState.initialized = true;
                                    }
                                } else {
                                    EGL14.eglGetError();
                                }
                            } else {
                                EGL14.eglGetError();
                            }
                        }
                    }
                }
            }
        };
        // Posting only queues the setup; this method goes on to the lines below without waiting
        // for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glSetup.run();
        } else {
            new Handler(Looper.getMainLooper()).post(glSetup);
        }

        // Throws the declared ARCore exceptions when ARCore is missing or outdated, or the device
        // is not supported.
        Session session = new Session(context);
        session.setCameraTextureName(glState.textureIds[0]);
        return session;
    }

}

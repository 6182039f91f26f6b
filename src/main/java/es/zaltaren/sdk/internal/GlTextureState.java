package es.zaltaren.sdk.internal;

import android.opengl.EGLConfig;

/**
 * EGL config and camera texture of an ArSessionProvider; initialized once GL setup succeeded.
 */
public class GlTextureState {
    public boolean initialized;
    public final EGLConfig[] eglConfigs = new EGLConfig[1];
    public final int[] textureIds = new int[1];
}

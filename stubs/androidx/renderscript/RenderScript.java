/*
 * Stand-in for androidx.renderscript (support-mode RenderScript, which no registry serves): only
 * what AppManager.blurImage calls. The blur is computed in Java on the pixels.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {

        return new RenderScript();
    }

    /**
     * Releases the context; the Java blur holds nothing to release.
     */
    public void destroy() {
    }
}

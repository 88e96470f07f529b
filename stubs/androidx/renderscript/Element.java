/*
 * Stand-in for androidx.renderscript.Element (see RenderScript): four unsigned bytes per pixel.
 */
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript renderScript) {

        return new Element();
    }
}

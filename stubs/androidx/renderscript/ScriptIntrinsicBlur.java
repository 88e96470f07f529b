/*
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur (see RenderScript): a Gaussian blur of
 * the input's pixels, one pass across and one down, written into the output.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    /**
     * This stub ignores the element, while the library's create throws for an element that is not
     * U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {

        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {

        if (radius <= 0 || radius > 25) {
            // The library throws RSIllegalArgumentException here, which is a RuntimeException but
            // not an IllegalArgumentException, so a catch written for one misses the other.
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {

        this.input = input;
    }

    public void forEach(Allocation output) {

        int reach = (int) Math.ceil(radius);
        double sigma = radius / 2.5;
        double[] kernel = new double[2 * reach + 1];
        double total = 0;
        for (int offset = -reach; offset <= reach; offset++) {
            kernel[offset + reach] = Math.exp(-(offset * offset) / (2 * sigma * sigma));
            total += kernel[offset + reach];
        }
        for (int index = 0; index < kernel.length; index++) {
            kernel[index] /= total;
        }
        int[] across = new int[input.pixels.length];
        pass(input.pixels, across, input.width, input.height, kernel, reach, 1, input.width);
        pass(across, output.pixels, input.height, input.width, kernel, reach, input.width, 1);
    }

    /**
     * Blurs each line of "length" pixels that lie "step" apart; lines start "lineStep" apart.
     */
    private static void pass(int[] source, int[] target, int length, int lines, double[] kernel, int reach, int step, int lineStep) {

        for (int line = 0; line < lines; line++) {
            for (int position = 0; position < length; position++) {
                double[] channels = new double[4];
                for (int offset = -reach; offset <= reach; offset++) {
                    int sample = Math.min(length - 1, Math.max(0, position + offset));
                    int pixel = source[line * lineStep + sample * step];
                    for (int channel = 0; channel < 4; channel++) {
                        channels[channel] += ((pixel >>> (channel * 8)) & 0xFF) * kernel[offset + reach];
                    }
                }
                int blurred = 0;
                for (int channel = 0; channel < 4; channel++) {
                    blurred |= (Math.min(255, (int) Math.round(channels[channel])) << (channel * 8));
                }
                target[line * lineStep + position * step] = blurred;
            }
        }
    }
}

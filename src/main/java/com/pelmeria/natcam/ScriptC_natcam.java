package com.pelmeria.natcam;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The photo turner's kernels. The build has no RenderScript compiler, so this is a plain Java class
 * that does the kernels' work on RGBA pixels moved through Allocation.copyTo and copyFrom.
 * For an input of width x height (rows top to bottom), each kernel fills its output with the input
 * turned clockwise by its angle; a _flip kernel also puts the output's rows in reverse order.
 */
public final class ScriptC_natcam {

    private Allocation input;
    private int width, height;

    public ScriptC_natcam (RenderScript rs) {
    }

    public void set_input (Allocation input) {
        this.input = input;
    }

    public void set_width (int width) {
        this.width = width;
    }

    public void set_height (int height) {
        this.height = height;
    }

    public void forEach_rotate_0_flip (Allocation output) {
        rotate(output, 0, true);
    }

    public void forEach_rotate_90 (Allocation output) {
        rotate(output, 1, false);
    }

    public void forEach_rotate_90_flip (Allocation output) {
        rotate(output, 1, true);
    }

    public void forEach_rotate_180 (Allocation output) {
        rotate(output, 2, false);
    }

    public void forEach_rotate_180_flip (Allocation output) {
        rotate(output, 2, true);
    }

    public void forEach_rotate_270 (Allocation output) {
        rotate(output, 3, false);
    }

    public void forEach_rotate_270_flip (Allocation output) {
        rotate(output, 3, true);
    }

    private void rotate (Allocation output, int quarterTurns, boolean flip) {
        final byte source[] = new byte[width * height * 4];
        final byte result[] = new byte[source.length];
        input.copyTo(source);
        final int outputWidth = quarterTurns % 2 == 0 ? width : height;
        final int outputHeight = quarterTurns % 2 == 0 ? height : width;
        for (int y = 0; y < outputHeight; ++y) {
            final int row = flip ? outputHeight - 1 - y : y;
            for (int x = 0; x < outputWidth; ++x) {
                final int sourceX, sourceY;
                switch (quarterTurns) {
                    case 1: sourceX = row; sourceY = height - 1 - x; break;
                    case 2: sourceX = width - 1 - x; sourceY = height - 1 - row; break;
                    case 3: sourceX = width - 1 - row; sourceY = x; break;
                    default: sourceX = x; sourceY = row; break;
                }
                System.arraycopy(source, (sourceY * width + sourceX) * 4, result, (y * outputWidth + x) * 4, 4);
            }
        }
        output.copyFrom(result);
    }
}

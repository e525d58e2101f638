// Stand-in for Android's RenderScript runtime, which Robolectric lacks: the YUV to RGB intrinsic,
// converting an NV21 input to RGBA (BT.601 full range, clamped, alpha 255).
package com.pelmeria.stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowYuvToRGB {

    private Allocation input;

    @Implementation
    protected void setInput (Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach (Allocation output) {
        final int width = input.getType().getX(), height = input.getType().getY();
        final byte yuv[] = new byte[input.getBytesSize()];
        final byte rgba[] = new byte[width * height * 4];
        input.copyTo(yuv);
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x) {
                // NV21: the luma plane, then a V,U pair for each 2x2 block
                final int luma = yuv[y * width + x] & 0xFF;
                final int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                final int v = (yuv[chroma] & 0xFF) - 128, u = (yuv[chroma + 1] & 0xFF) - 128;
                final int pixel = (y * width + x) * 4;
                rgba[pixel] = clamp(luma + 1.402f * v);
                rgba[pixel + 1] = clamp(luma - 0.344136f * u - 0.714136f * v);
                rgba[pixel + 2] = clamp(luma + 1.772f * u);
                rgba[pixel + 3] = (byte)255;
            }
        output.copyFrom(rgba);
    }

    private static byte clamp (float value) {
        return (byte)Math.max(0, Math.min(255, Math.round(value)));
    }
}

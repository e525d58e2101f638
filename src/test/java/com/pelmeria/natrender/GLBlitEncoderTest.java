/*
 * Checks that GLBlitEncoder.makeTransform, applied to a matrix that already doubles x, turns the
 * texture a quarter about its centre while the earlier scale still takes effect.
 */
package com.pelmeria.natrender;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;

import org.junit.Test;

public class GLBlitEncoderTest {

    @Test
    public void makeTransformTurnsAboutTheTextureCentre () {
        float transform[] = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.scaleM(transform, 0, 2f, 1f, 1f);
        GLBlitEncoder.makeTransform(transform, 90f);
        // (1, 0) turns a quarter about (0.5, 0.5) to (1, 1), then the scale takes it to (2, 1)
        float point[] = new float[4];
        Matrix.multiplyMV(point, 0, transform, 0, new float[] { 1f, 0f, 0f, 1f }, 0);
        // The 1e-5 tolerance absorbs float rounding in the matrix products, so the turned point
        // need not land on exactly 2 and 1.
        assertArrayEquals(new float[] { 2f, 1f, 0f, 1f }, point, 1e-5f);
    }
}

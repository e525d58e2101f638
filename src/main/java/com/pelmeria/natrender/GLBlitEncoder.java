/*
 * Copies one GL texture into another by drawing a quad into a framebuffer that has the destination
 * attached, sampling the source through a 4 × 4 texture-coordinate transform. The private
 * constructor links a program from the shared vertex shader and a caller-chosen fragment shader,
 * uploads the quad and creates the framebuffer. externalBlitEncoder builds such an encoder for
 * external-OES sources. blit binds what it needs and unbinds it again to defaults. release deletes
 * the program, buffer and framebuffer, and every call must run with the context that created them
 * current.
 */
package com.pelmeria.natrender;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one texture into another through a texture-space transform, on the GL context current on
 * the calling thread.
 */
public final class GLBlitEncoder {

    /**
     * Names the texture and sets its parameters only; no image storage is allocated here.
     */
    public static int getTexture () {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * The target a SurfaceTexture's output must be sampled through.
     */
    public static int getExternalTexture () {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Turns a column-major texture transform, as SurfaceTexture.getTransformMatrix gives it, by
     * {@code angle} degrees about the texture's centre: transform × T(0.5, 0.5) × Rz(angle) × T(−0.5, −0.5).
     */
    public static void makeTransform (float transform[], float angle) {
        // translateM and rotateM post-multiply, so the three steps build transform × T × R × T⁻¹:
        // a coordinate is moved so the centre sits at the origin, turned counter-clockwise, moved
        // back, then mapped by the original transform. At 90°, (1, 0.5) goes to (0.5, 1) before
        // the original transform applies.
        Matrix.translateM(transform, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(transform, 0, angle, 0f, 0f, 1f);
        Matrix.translateM(transform, 0, -0.5f, -0.5f, 0f);
    }

    /** An encoder whose source is a GL_TEXTURE_EXTERNAL_OES texture, such as a SurfaceTexture's. */
    public static GLBlitEncoder externalBlitEncoder () {
        // The sampler uniform is never set, so it keeps its default of 0 and reads texture unit 0,
        // where blit binds the source.
        return new GLBlitEncoder(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES source;\n" +
                "varying vec2 uv;\n" +
                "void main () { gl_FragColor = texture2D(source, uv); }\n");
    }

    /** Draws {@code source} over the whole viewport of the 2D texture {@code destination}. */
    public void blit (int source, int destination, float transform[]) {
        // The destination is reattached on every call, so one framebuffer serves any number of
        // destinations.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, destination, 0);
        GLES20.glUseProgram(program);
        // Unit 0 matches the sampler's default value.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(sourceTarget, source);
        // GLES 2 requires transpose false; the array is column-major, as makeTransform builds it.
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transform, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Offset 0 into the bound buffer, two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        // The viewport is not set here, so the area covered is the caller's current viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        // Unbinding everything returns this context to default bindings for other code that shares
        // it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(sourceTarget, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release () {
        // The names belong to the context that was current at construction, so that context must
        // be current here.
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteBuffers(1, new int[] { quadBuffer }, 0);
        GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
    }

    /**
     * Position serves twice. Mapped from [0, 1] to [−1, 1] it is the clip position, so vertex (1,
     * 0) lands at clip (1, −1), the bottom-right corner. Mapped through the transform it is the
     * texture coordinate.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 position;\n" +
            "uniform mat4 transform;\n" +
            "varying vec2 uv;\n" +
            "void main () {\n" +
            "    gl_Position = vec4(2.0 * position - 1.0, 0.0, 1.0);\n" +
            "    uv = (transform * vec4(position, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * Fixed at construction; sourceTarget is where blit binds the source.
     */
    private final int sourceTarget, program, quadBuffer, framebuffer, positionLocation, transformLocation;

    private GLBlitEncoder (int sourceTarget, String fragmentShader) {
        this.sourceTarget = sourceTarget;
        // Program
        program = GLES20.glCreateProgram();
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders can be flagged for deletion once attached; GL frees them along with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Queried after linking, since locations are assigned only then.
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        transformLocation = GLES20.glGetUniformLocation(program, "transform");
        // The quad covers texture space [0, 1]², drawn as a triangle strip
        FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds the buffer so glBufferData reads from its first float.
        quad.put(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f }).position(0);
        int names[] = new int[1];
        GLES20.glGenBuffers(1, names, 0);
        quadBuffer = names[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer);
        // 8 floats × 4 bytes = 32 bytes, marked static because the quad never changes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * 4, quad, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // The names array is reused for the framebuffer; its attachment is made in each blit.
        GLES20.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
    }

    private static int compileShader (int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Ends with the target bound to 0 rather than to whatever was bound before.
     */
    private static int createTexture (int target) {
        int names[] = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(target, names[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return names[0];
    }
}

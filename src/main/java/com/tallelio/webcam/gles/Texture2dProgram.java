/*
 * Compiles a two-shader GLES 2 program that samples an external OES texture, makes textures of
 * that kind, and draws one over a triangle strip. The constructor links the program once and
 * caches its uniform and attribute locations. createTextureObject gives a texture that a
 * SurfaceTexture can fill, and draw binds it, loads the frame's texture matrix and issues the
 * strip, then sets the bound texture and program back to zero. Every call needs a current EGL
 * context on the calling thread, since all of it goes through GLES20.
 */
package com.tallelio.webcam.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/** The GLES 2 program that draws an external (camera) texture through its transform matrix. */
public class Texture2dProgram {
    public enum ProgramType { TEXTURE_EXT }

    /**
     * Positions pass through unchanged, but the texture coordinate is multiplied by uTexMatrix and
     * only .xy is kept, so a SurfaceTexture's flip, crop or rotation is applied per vertex.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external extension line before any other
     * statement, and a plain sampler2D cannot read a camera texture.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The program and location handles are looked up once, in the constructor; a location of -1
     * means the name is not active in the linked program.
     */
    private final int mProgramHandle;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        mProgramHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
    }

    /** Makes a new external texture for a SurfaceTexture to fill. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // External OES textures have no mipmaps, so minification must use a non-mipmap filter such
        // as GL_LINEAR, and wrapping must be CLAMP_TO_EDGE.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Draws the texture over the triangle strip given, two floats a vertex in each buffer. */
    public void draw(float[] texMatrix, FloatBuffer vertexBuffer, FloatBuffer texBuffer,
                     int vertexCount, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // One matrix, not transposed, so texMatrix is read as 16 floats in column-major order
        // starting at offset 0.
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Stride 8 is two four-byte floats, so each buffer must hold vertexCount × 2 floats from
        // its current position; a quad is 4 vertices, which is 8 floats.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Attributes, the texture binding and the program are all undone, so that later GL code
        // using other programs doesn't inherit this state.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Each shader is compiled by loadShader, which throws first on a compile error; the program is
     * then linked, and a failed link throws with GL's info log.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("could not link program: "
                    + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // GL_COMPILE_STATUS is 0 (GL_FALSE) on failure; the message carries the shader type
        // constant and the driver's log.
        if (compiled[0] == 0) {
            throw new RuntimeException("could not compile shader " + shaderType + ": "
                    + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

/*
 * Draws a texture across the whole viewport by passing fixed corner and texture coordinates, the
 * vertex count and the texture id to a Texture2dProgram.
 */
package com.tallelio.webcam.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** A rectangle over the whole viewport, drawn with a texture program. */
public class FullFrameRect {
    /**
     * Four corners in clip space from -1 to 1, each paired with the texture corner at the same
     * index in RECTANGLE_TEX_COORDS, which runs from 0 to 1.
     */
    private static final float[] RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final FloatBuffer VERTEX_BUFFER = createFloatBuffer(RECTANGLE_COORDS);
    private static final FloatBuffer TEX_BUFFER = createFloatBuffer(RECTANGLE_TEX_COORDS);

    private final Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // 8 floats at 2 per vertex gives 4 vertices.
        mProgram.draw(texMatrix, VERTEX_BUFFER, TEX_BUFFER, RECTANGLE_COORDS.length / 2, textureId);
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        // GL vertex arrays read from direct, native-order buffers; 8 floats take 32 bytes. The
        // position is reset to 0 so reading starts at the first vertex.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords).position(0);
        return fb;
    }
}

// Stand-in for ML Kit's InputImage: a camera frame in NV21 or YV12, both of which start with the
// full-size luminance plane.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public final class InputImage {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;

    private InputImage(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    /** Frames are decoded as the camera delivers them, so only rotation 0 is taken. */
    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 frames are supported");
        }
        if (rotationDegrees != 0) {
            throw new IllegalArgumentException("Only unrotated frames are supported");
        }
        return new InputImage(buffer, width, height);
    }
}

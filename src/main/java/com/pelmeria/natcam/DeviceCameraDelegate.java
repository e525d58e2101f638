package com.pelmeria.natcam;

/**
 * Implemented by Unity's C# proxy and handed to {@link DeviceCamera#startPreview}. Every call
 * arrives on the thread that called {@link DeviceCamera#cameras()}.
 */
public interface DeviceCameraDelegate {

    /** The preview's first frame is in the GL texture {@code texture}, upright for the orientation. */
    void onStart (int texture, int width, int height);

    /** A new preview frame is in the GL texture {@code texture}. */
    void onFrame (int texture, long timestamp);

    /** A photo taken by {@link DeviceCamera#capturePhoto()}, as RGBA pixels turned for the orientation. */
    void onPhoto (DeviceCamera.Photo photo);
}

// Stand-in for a phone's camera hardware under Robolectric (a device, not rebuilt): registers a
// back and a front camera with Robolectric's ShadowCameraManager.
package com.pelmeria.stubs.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Registers two fake cameras with Robolectric's ShadowCameraManager: "0" faces back with flash,
 * "1" faces front without. Each camera's characteristics, including its frame-rate ranges and its
 * PRIVATE and YUV_420_888 output sizes, are set through Robolectric's camera shadow. register()
 * fetches the camera service from RuntimeEnvironment, so it only runs inside a Robolectric test.
 */
public final class StandInCameras {

    /** Registers camera "0" (back) and camera "1" (front). */
    @SuppressWarnings("unchecked")
    public static void register () {
        CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true, 4.0f, new SizeF(4.8f, 3.6f),
                new Range<>(-12, 12), new Rational(1, 6), 4.0f, new Rect(0, 0, 4000, 3000), 1,
                new Range[] { new Range<>(15, 30), new Range<>(24, 30), new Range<>(30, 30), new Range<>(60, 60) },
                new Size[] { new Size(640, 480), new Size(1280, 720), new Size(1920, 1080) },
                new Size[] { new Size(320, 240), new Size(640, 480), new Size(2960, 1440) }));
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false, 2.5f, new SizeF(3.6f, 2.7f),
                new Range<>(-6, 6), new Rational(1, 3), 2.0f, new Rect(0, 0, 2592, 1944), 0,
                new Range[] { new Range<>(15, 30), new Range<>(30, 30) },
                new Size[] { new Size(640, 480), new Size(1280, 720) },
                new Size[] { new Size(320, 240), new Size(1280, 960) }));
    }

    private static CameraCharacteristics camera (int facing, boolean flash, float focalLength, SizeF sensor,
            Range<Integer> exposureRange, Rational exposureStep, float maxZoom, Rect activeArray, int maxRegions,
            Range<Integer> frameRates[], Size textureSizes[], Size yuvSizes[]) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { focalLength });
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, sensor);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, exposureRange);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, exposureStep);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        // Autofocus and exposure get the same region count: 1 for the back camera and 0 for the
        // front.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, frameRates);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // ImageFormat.PRIVATE sizes are the ones getOutputSizes(SurfaceTexture.class) returns
        for (Size size : textureSizes)
            streams.addOutputSize(ImageFormat.PRIVATE, size);
        for (Size size : yuvSizes)
            streams.addOutputSize(ImageFormat.YUV_420_888, size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return characteristics;
    }
}

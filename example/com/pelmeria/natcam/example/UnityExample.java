/*
 * Drives DeviceCamera under Robolectric in the order a Unity script would, against the cameras
 * that StandInCameras registers. It installs an activity as UnityPlayer.currentActivity and
 * answers the permission request that DeviceCamera.cameras() starts. It then prints each camera's
 * properties and configures, starts, adjusts, photographs, copies a frame from and stops the first
 * camera. The delegate's onStart and onPhoto set two volatile flags, and await idles the main
 * looper until a flag turns true or five seconds pass. The steps after startPreview and
 * capturePhoto therefore wait on those callbacks.
 */
package com.pelmeria.natcam.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Looper;

import com.pelmeria.natcam.DeviceCamera;
import com.pelmeria.natcam.DeviceCameraDelegate;
import com.pelmeria.stubs.camera.StandInCameras;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part under Robolectric: what the C# scripts call, in the order they call it, on the
 * stand-in cameras. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Written by the delegate's callbacks and polled by await; volatile so each poll reads the
     * latest write.
     */
    private volatile boolean started, photographed;

    @Test
    public void run () throws InterruptedException {
        // Unity's activity, and the phone's cameras
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before DeviceCamera.cameras(), which starts its permission request from this
        // activity; the request's intent is read back from this activity's shadow two lines down.
        UnityPlayer.currentActivity = activity;
        // Registered before cameras() so the returned array holds these cameras, with the back
        // camera at index 0.
        StandInCameras.register();
        DeviceCamera cameras[] = DeviceCamera.cameras();
        // The system's part of the permission request
        DeviceCamera.PermissionsActivity permissions = Robolectric.buildActivity(DeviceCamera.PermissionsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The request PermissionsActivity made while being set up; its request code and permission
        // names are echoed back below so the result is matched to it.
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // complete() prints false here, since the request has not been answered yet.
        System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions) + ", complete: " + DeviceCamera.PermissionsActivity.complete());
        // Granted in the shadow application before the result arrives, so later camera calls find
        // the permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Uses the same request code; a result with any other code is ignored and complete() stays
        // false.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        System.out.println("Permission complete: " + DeviceCamera.PermissionsActivity.complete());
        for (DeviceCamera camera : cameras)
            System.out.printf("Camera %s: front %b, flash %b, torch %b, FOV %.2f x %.2f, exposure bias [%.2f, %.2f], max zoom %.1f%n",
                    camera.uniqueID(), camera.isFrontFacing(), camera.isFlashSupported(), camera.isTorchSupported(),
                    camera.horizontalFOV(), camera.verticalFOV(), camera.minExposureBias(), camera.maxExposureBias(), camera.maxZoomRatio());
        // Configure and start the back camera in portrait
        DeviceCamera camera = cameras[0];
        // 1 is Unity's portrait (Orientation.fromInt), which turns the back preview a quarter, so
        // onStart reports 720 x 1280 for a 1280 x 720 preview.
        camera.setOrientation(1);
        // Each request is met with the smallest supported size at least as large, so the printed
        // sizes can differ from the ones asked for.
        camera.setPreviewResolution(1280, 720);
        camera.setPhotoResolution(640, 480);
        // The closest supported frame-rate range is chosen; on a tie the earlier listed one wins.
        camera.setFramerate(30);
        System.out.println("Preview " + camera.getPreviewResolution() + ", photo " + camera.getPhotoResolution() + ", " + camera.getFramerate() + " fps");
        camera.startPreview(new DeviceCameraDelegate() {
            @Override
            public void onStart (int texture, int width, int height) {
                System.out.println("onStart: texture " + texture + ", " + width + "x" + height);
                started = true;
            }

            @Override
            public void onFrame (int texture, long timestamp) {
                System.out.println("onFrame: texture " + texture + ", timestamp " + timestamp);
            }

            @Override
            public void onPhoto (DeviceCamera.Photo photo) {
                // Row-major indices of the four corner pixels. For a 480 x 640 photo they are 0,
                // 479, 639 × 480 = 306720 and 307199; each pixel takes 4 bytes, R, G, B, A.
                int corners[] = { 0, photo.width - 1, (photo.height - 1) * photo.width, photo.height * photo.width - 1 };
                StringBuilder rgba = new StringBuilder();
                for (int corner : corners)
                    rgba.append(String.format(" (%d,%d,%d,%d)", photo.pixelBuffer[corner * 4] & 0xFF, photo.pixelBuffer[corner * 4 + 1] & 0xFF,
                            photo.pixelBuffer[corner * 4 + 2] & 0xFF, photo.pixelBuffer[corner * 4 + 3] & 0xFF));
                System.out.println("onPhoto: " + photo.width + "x" + photo.height + ", RGBA at top-left, top-right, bottom-left, bottom-right:" + rgba);
                photographed = true;
            }
        });
        // Waits for onStart, since setters only reach the camera once its capture session is
        // running.
        await(() -> started);
        System.out.println("Running: " + camera.isRunning());
        // Controls
        camera.setExposureBias(1);
        camera.setExposureLock(true);
        camera.setExposurePoint(0.25f, 0.75f);
        System.out.println("Exposure bias " + camera.getExposureBias() + ", lock " + camera.getExposureLock());
        camera.setFocusLock(false);
        camera.setFocusPoint(0.5f, 0.5f);
        System.out.println("Focus lock " + camera.getFocusLock());
        // 0, 1 and 2 are accepted and any other value is ignored; 2 is also what a started back
        // camera reports before any setter.
        camera.setFlashMode(2);
        System.out.println("Flash mode " + camera.getFlashMode());
        camera.setTorchEnabled(true);
        System.out.println("Torch " + camera.getTorchEnabled());
        camera.setWhiteBalanceLock(true);
        System.out.println("White balance lock " + camera.getWhiteBalanceLock());
        camera.setZoomRatio(2f);
        System.out.println("Zoom " + camera.getZoomRatio());
        // Photo, frame copy, stop
        camera.capturePhoto();
        // Waits until onPhoto has printed the photo's corners.
        await(() -> photographed);
        // A texture of Unity's, as Texture.GetNativeTexturePtr() gives it
        int frame[] = new int[1];
        // A fresh texture name of the caller's; captureFrame blits the current preview frame into
        // it.
        GLES20.glGenTextures(1, frame, 0);
        camera.captureFrame(frame[0]);
        System.out.println("captureFrame: texture " + frame[0]);
        // isRunning prints false after this.
        camera.stopPreview();
        System.out.println("Running: " + camera.isRunning());
    }

    /** Runs Unity's main thread until {@code done}, for five seconds at most. */
    private static void await (BooleanSupplier done) throws InterruptedException {
        // Returns quietly once five seconds pass, leaving the run to carry on. Each pass idles the
        // main looper to deliver posted callbacks, then sleeps 2 ms.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(2))
            shadowOf(Looper.getMainLooper()).idle();
    }
}

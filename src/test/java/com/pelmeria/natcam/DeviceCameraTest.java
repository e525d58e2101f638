/*
 * Tests DeviceCamera under Robolectric against the two cameras StandInCameras registers: index 0
 * is the back camera with ID "0", index 1 the front with ID "1". setUp installs an activity as
 * UnityPlayer.currentActivity and grants the camera permission before calling cameras(). Tests
 * that need a running session go through startPreview, which sets an orientation, starts with the
 * shared Recorder and waits for a first frame. Assertions on capture requests read the session's
 * recorded calls through session and lastRepeat. await idles the main looper until a condition
 * holds and fails after five seconds; RecordingGLES20 reports which textures a blit draws into.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.opengl.GLES20;
import android.os.Looper;
import android.util.Size;

import com.pelmeria.stubs.camera.ShadowCaptureSession;
import com.pelmeria.stubs.camera.StandInCameras;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceCameraTest {

    private DeviceCamera back, front;
    /**
     * One delegate for all tests; startPreview clears its frame count and assertPhotoCorners its
     * photo before each wait.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp () {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before cameras() so setUp starts no permission activity;
        // camerasAskForThePermissionFirst relies on that before denying it.
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StandInCameras.register();
        DeviceCamera cameras[] = DeviceCamera.cameras();
        back = cameras[0];
        front = cameras[1];
    }

    @Test
    public void camerasAskForThePermissionFirst () {
        ShadowActivity unity = shadowOf(UnityPlayer.currentActivity);
        // The permission was held when setUp called cameras(), so no activity was started.
        assertNull("granted: nothing to ask", unity.getNextStartedActivity());
        shadowOf(UnityPlayer.currentActivity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Even while the permission is denied, cameras() returns both cameras and starts the
        // permission activity.
        assertEquals(2, DeviceCamera.cameras().length);
        Intent request = unity.getNextStartedActivity();
        assertEquals(DeviceCamera.PermissionsActivity.class.getName(), request.getComponent().getClassName());
        DeviceCamera.PermissionsActivity permissions = Robolectric.buildActivity(DeviceCamera.PermissionsActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        assertFalse(DeviceCamera.PermissionsActivity.complete());
        // A result with a different request code leaves the request incomplete.
        permissions.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertFalse("another request's result", DeviceCamera.PermissionsActivity.complete());
        // A denial still completes the request and finishes the activity.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(DeviceCamera.PermissionsActivity.complete());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void describesEachCamera () {
        assertEquals("0", back.uniqueID());
        assertFalse(back.isFrontFacing());
        assertTrue(back.isFlashSupported());
        assertTrue(back.isTorchSupported());
        assertEquals(61.93f, back.horizontalFOV(), 0.01f);
        assertEquals(48.46f, back.verticalFOV(), 0.01f);
        assertEquals(-2f, back.minExposureBias(), 1e-5f);
        assertEquals(2f, back.maxExposureBias(), 1e-5f);
        assertEquals(4f, back.maxZoomRatio(), 0f);
        assertEquals("1", front.uniqueID());
        assertTrue(front.isFrontFacing());
        assertFalse(front.isTorchSupported());
        assertEquals(71.51f, front.horizontalFOV(), 0.01f);
        assertEquals(-2f, front.minExposureBias(), 1e-5f);
    }

    @Test
    public void choosesResolutionsAndFrameRate () {
        // Defaults before any setter is called.
        assertEquals(new Size(1280, 720), back.getPreviewResolution());
        assertEquals(new Size(2960, 1440), back.getPhotoResolution());
        assertEquals(30, back.getFramerate());
        // The smallest size at least as large as asked; none large enough gives the first listed
        back.setPreviewResolution(800, 600);
        assertEquals(new Size(1280, 720), back.getPreviewResolution());
        back.setPreviewResolution(4000, 4000);
        // No listed size is 4000 x 4000 or larger, so the first listed one, 640 x 480, is taken.
        assertEquals(new Size(640, 480), back.getPreviewResolution());
        back.setPhotoResolution(300, 200);
        // 320 x 240 is the smallest listed size at least 300 x 200.
        assertEquals(new Size(320, 240), back.getPhotoResolution());
        // The range of least loss; for 45, [30,30] and [60,60] tie and the earlier one is kept
        back.setFramerate(60);
        assertEquals(60, back.getFramerate());
        back.setFramerate(45);
        assertEquals(30, back.getFramerate());
    }

    @Test
    public void previewRunsIntoATextureTurnedForTheOrientation () throws Exception {
        // 1 is Portrait, whose back preview turn is one quarter, so the 1280 x 720 preview is
        // reported as 720 x 1280.
        startPreview(back, 1);
        assertTrue(back.isRunning());
        assertEquals(720, recorder.width);
        assertEquals(1280, recorder.height);
        assertTrue(recorder.frames > 0);
        back.stopPreview();
        assertFalse(back.isRunning());
        // 3 is LandscapeLeft, whose front preview turn is two quarters, which keeps 1280 x 720.
        startPreview(front, 3);
        assertEquals(1280, recorder.width);
        assertEquals(720, recorder.height);
    }

    @Test
    public void previewStopsWhenDisconnectedOrNotYetConfigured () throws Exception {
        // A disconnected camera drops its session: setters do nothing and stopPreview still works
        startPreview(back, 1);
        // The shadow CameraManager simulates the disconnect, and idling the main looper delivers
        // it.
        ShadowCameraManager manager = Shadow.extract(UnityPlayer.currentActivity.getSystemService(android.content.Context.CAMERA_SERVICE));
        manager.triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        back.setExposureLock(true);
        // With the session dropped, the lock does not take effect.
        assertFalse(back.getExposureLock());
        back.capturePhoto();
        back.stopPreview();
        assertFalse(back.isRunning());
        // Before the camera has opened, a photo and a stop find no session
        front.startPreview(recorder);
        front.capturePhoto();
        front.stopPreview();
        assertFalse(front.isRunning());
    }

    @Test
    public void exposureBiasLockAndPoint () throws Exception {
        assertEquals(0f, back.getExposureBias(), 0f);
        startPreview(back, 1);
        back.setExposureBias(1);
        // A bias of 1 is expected as compensation 6, that is, steps of 1/6 within the back
        // camera's range of −2 to 2.
        assertEquals(6, (int)lastRepeat(back).get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(1f, back.getExposureBias(), 1e-5f);
        back.setExposureBias(-2);
        // −2 is the back camera's minimum bias.
        assertEquals(-2f, back.getExposureBias(), 1e-5f);
        back.setExposureLock(true);
        assertTrue(back.getExposureLock());
        back.setExposurePoint(0.5f, 0.5f);
        MeteringRectangle area = lastRepeat(back).get(CaptureRequest.CONTROL_AE_REGIONS)[0];
        // A 300 x 300 area centred on (2000, 1500), the middle of the 4000 x 3000 area that
        // zoomCropsTheCentre's crop implies.
        assertEquals(new Rect(1850, 1350, 2150, 1650), area.getRect());
        back.stopPreview();
        // The front camera has no exposure regions
        startPreview(front, 1);
        front.setExposurePoint(0.5f, 0.5f);
        // For the front camera, setting an exposure point adds no AE regions to the repeating
        // request.
        assertNull(lastRepeat(front).get(CaptureRequest.CONTROL_AE_REGIONS));
    }

    @Test
    public void focusLockAndPoint () throws Exception {
        // Focus lock starts true.
        assertTrue(back.getFocusLock());
        startPreview(back, 1);
        back.setFocusLock(false);
        assertFalse(back.getFocusLock());
        List<Map.Entry<String, CaptureRequest>> calls = session(back).calls;
        // Calls recorded from this index on come from setFocusPoint.
        int start = calls.size();
        back.setFocusPoint(0.5f, 0.5f);
        // Order matters: the repeating request is stopped first, then a capture cancels AF, then a
        // tagged capture starts it on the focus area.
        assertEquals("stop", calls.get(start).getKey());
        CaptureRequest cancel = calls.get(start + 1).getValue();
        assertEquals("capture", calls.get(start + 1).getKey());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int)cancel.get(CaptureRequest.CONTROL_AF_TRIGGER));
        CaptureRequest trigger = calls.get(start + 2).getValue();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals("NATCAM_FOCUS", trigger.getTag());
        assertEquals(new Rect(1850, 1350, 2150, 1650), trigger.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        // Only these three calls are made during setFocusPoint; the renewed repeat arrives later.
        assertEquals(start + 3, calls.size());
        // The preview request is renewed once the tagged capture completes
        await(() -> calls.size() > start + 3);
        assertEquals("repeat", calls.get(start + 3).getKey());
        // The renewed preview request carries no AF trigger.
        assertNull(calls.get(start + 3).getValue().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void flashModeForPhotos () throws Exception {
        startPreview(back, 1);
        // A started back camera reports 2 before any setter is called.
        assertEquals(2, back.getFlashMode());
        back.setFlashMode(1);
        assertEquals(1, back.getFlashMode());
        back.setFlashMode(0);
        assertEquals(0, back.getFlashMode());
        // 7 lies outside 0 to 2 and leaves the mode at 0.
        back.setFlashMode(7);
        assertEquals("other values are ignored", 0, back.getFlashMode());
        back.setFlashMode(2);
        assertEquals(2, back.getFlashMode());
    }

    @Test
    public void torchWithAndWithoutPreview () throws Exception {
        ShadowCameraManager manager = Shadow.extract(UnityPlayer.currentActivity.getSystemService(android.content.Context.CAMERA_SERVICE));
        // With no preview running, the torch is switched through CameraManager for ID "0".
        back.setTorchEnabled(true);
        assertTrue(manager.getTorchMode("0"));
        assertTrue(back.getTorchEnabled());
        startPreview(back, 1);
        back.setTorchEnabled(false);
        assertFalse(back.getTorchEnabled());
        // While a preview runs, the torch is carried as FLASH_MODE in the repeating request.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int)lastRepeat(back).get(CaptureRequest.FLASH_MODE));
        back.setTorchEnabled(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)lastRepeat(back).get(CaptureRequest.FLASH_MODE));
        assertTrue(manager.getTorchMode("0"));
    }

    @Test
    public void whiteBalanceLock () throws Exception {
        assertFalse(back.getWhiteBalanceLock());
        startPreview(back, 1);
        back.setWhiteBalanceLock(true);
        assertTrue(back.getWhiteBalanceLock());
        // The lock is carried in the repeating request as CONTROL_AWB_LOCK.
        assertTrue(lastRepeat(back).get(CaptureRequest.CONTROL_AWB_LOCK));
    }

    @Test
    public void zoomCropsTheCentre () throws Exception {
        assertEquals(1f, back.getZoomRatio(), 0f);
        startPreview(back, 1);
        back.setZoomRatio(2f);
        // A ratio of 2 keeps half of each side, centred: for a 4000 x 3000 area that is (1000,
        // 750) to (3000, 2250).
        assertEquals(new Rect(1000, 750, 3000, 2250), lastRepeat(back).get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, back.getZoomRatio(), 0f);
    }

    @Test
    public void photoIsTurnedForTheOrientation () throws Exception {
        // The chart's corners, top-left, top-right, bottom-left, bottom-right: 0, 200, 50, 250
        assertPhotoCorners(back, 1, 240, 320, 250, 200, 50, 0);
        // The front camera in portrait expects the back's corners mirrored left to right. Portrait
        // turns the back photo one quarter and the front three; both are odd, so both come out 240
        // x 320.
        assertPhotoCorners(front, 1, 240, 320, 200, 250, 0, 50);
        // 3 is LandscapeLeft, where the back photo is not turned, so it stays 320 x 240.
        assertPhotoCorners(back, 3, 320, 240, 50, 250, 0, 200);
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void captureFrameBlitsIntoTheCallersTexture () throws Exception {
        startPreview(back, 1);
        // 77 need not name a real texture, because the shadowed glFramebufferTexture2D only
        // records it.
        back.captureFrame(77);
        // The blit happens asynchronously, so this polls until 77 has been recorded.
        await(() -> RecordingGLES20.attached.contains(77));
    }

    private void assertPhotoCorners (DeviceCamera camera, int orientation, int width, int height, int... corners) throws Exception {
        // Set before startPreview; 320 x 240 is a listed size, so the photo arrives at that size
        // before it is turned.
        camera.setPhotoResolution(320, 240);
        startPreview(camera, orientation);
        // Cleared so a photo from an earlier call cannot end the wait.
        recorder.photo = null;
        camera.capturePhoto();
        await(() -> recorder.photo != null);
        DeviceCamera.Photo photo = recorder.photo;
        assertEquals(width, photo.width);
        assertEquals(height, photo.height);
        // Row-major corner indices; for 240 x 320 they are 0, 239, 319 × 240 = 76560 and 76799.
        int pixels[] = { 0, width - 1, (height - 1) * width, height * width - 1 };
        for (int i = 0; i < 4; ++i) {
            // Only the red byte is compared with the chart value, and alpha must be 255.
            assertEquals("corner " + i, corners[i], photo.pixelBuffer[pixels[i] * 4] & 0xFF);
            assertEquals(255, photo.pixelBuffer[pixels[i] * 4 + 3] & 0xFF);
        }
        camera.stopPreview();
    }

    private void startPreview (DeviceCamera camera, int orientation) throws InterruptedException {
        // Reset so the wait below ends on a frame from this start.
        recorder.frames = 0;
        camera.setOrientation(orientation);
        camera.startPreview(recorder);
        await(() -> recorder.frames > 0);
    }

    private static ShadowCaptureSession session (DeviceCamera camera) {
        // Reads DeviceCamera's private captureSession by reflection. Its shadow records each call
        // as a name, such as "stop", "capture" or "repeat", paired with its request.
        return Shadow.extract(ReflectionHelpers.getField(camera, "captureSession"));
    }

    private static CaptureRequest lastRepeat (DeviceCamera camera) {
        List<Map.Entry<String, CaptureRequest>> calls = session(camera).calls;
        // Walks back from the newest call to the latest "repeat", the preview request then in
        // force.
        for (int i = calls.size() - 1; ; --i)
            if (calls.get(i).getKey().equals("repeat"))
                return calls.get(i).getValue();
    }

    private static void await (BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Fails the test on timeout rather than returning.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves other threads time to make progress between idles.
            Thread.sleep(2);
        }
    }

    private static final class Recorder implements DeviceCameraDelegate {
        /**
         * Volatile so await's polling sees values the callbacks write.
         */
        volatile int width, height, frames;
        volatile DeviceCamera.Photo photo;

        @Override
        public void onStart (int texture, int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void onFrame (int texture, long timestamp) {
            frames++;
        }

        @Override
        public void onPhoto (DeviceCamera.Photo photo) {
            this.photo = photo;
        }
    }

    /** Records the textures that blits draw into. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * A CopyOnWriteArrayList, so await can read it while blits add to it.
         */
        static final List<Integer> attached = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void glFramebufferTexture2D (int target, int attachment, int textureTarget, int texture, int level) {
            // Records the texture only; the real GL call is not made.
            attached.add(texture);
        }
    }
}

/*
 * Exposes each Android camera2 device to Unity: cameras() builds one instance per camera id, whose
 * capability getters read fixed characteristics and whose setters edit a preview or still-capture
 * request. startPreview opens the device and configures one session with two streams, a
 * SurfaceTexture preview stream and a RenderScript YUV photo stream. It caches the session and
 * both request builders only once the repeating preview starts; until then, and after the device
 * closes, those fields are null and the setters do nothing. Preview frames are latched and blitted
 * into a rotated RGBA texture on a dedicated render thread, while captured photos are converted,
 * rotated and copied into byte arrays. Start, frame and photo events are posted back to the thread
 * that constructed the camera, and stopPreview tears down the session, textures, scripts and
 * render thread in turn.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DeviceCamera {

    /// STATIC MEMBERS
    private static final RenderScript rs = RenderScript.create(UnityPlayer.currentActivity);

    /// PUBLIC API
    public static DeviceCamera[] cameras () {
        // Request camera permissions
        if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Starting the permission activity does not block, so enumeration below runs at once;
            // PermissionsActivity.complete() reports when the user has answered.
            Intent intent = new Intent(UnityPlayer.currentActivity, PermissionsActivity.class);
            UnityPlayer.currentActivity.startActivity(intent);
        }
        // Get camera devices
        DeviceCamera result[];
        CameraManager cameraManager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameras[] = cameraManager.getCameraIdList();
            // One instance per id, in the order getCameraIdList returns them, each holding the
            // characteristics read here for its whole life.
            result = new DeviceCamera[cameras.length];
            for (int i = 0; i < cameras.length; ++i)
                result[i] = new DeviceCamera(cameras[i], cameraManager.getCameraCharacteristics(cameras[i]));
        } catch (CameraAccessException ex) {
            android.util.Log.e("Unity", "NatCam Error: Failed to inspect device cameras", ex);
            // On an access failure the caller gets an empty array rather than null.
            result = new DeviceCamera[0];
        }
        return result;
    }

    public String uniqueID () {
        return cameraId;
    }

    /**
     * True only for LENS_FACING_FRONT; back and external lenses both report false.
     */
    public boolean isFrontFacing () {
        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isFlashSupported () {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /**
     * Torch support is reported as flash-unit support, since setTorchEnabled drives the torch
     * through that same unit.
     */
    public boolean isTorchSupported () {
        return isFlashSupported();
    }

    public float horizontalFOV () {
        float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Pinhole angle from the first listed focal length and the sensor's physical width in
        // millimetres: a 6.4 mm sensor with a 4.0 mm lens gives 2·atan(6.4/8.0), about 77.3
        // degrees.
        double angle = 2 * Math.atan(size.getWidth() / (focalLength * 2));
        return (float)Math.toDegrees(angle);
    }

    public float verticalFOV () {
        float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Same formula over the sensor height, so the two angles differ with the sensor's aspect
        // ratio.
        double angle = 2 * Math.atan(size.getHeight() / (focalLength * 2));
        return (float)Math.toDegrees(angle);
    }

    public float minExposureBias () {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The range is counted in compensation steps and is scaled into EV here: a range of
        // -12..12 with a step of 1/6 gives -2.0, and maxExposureBias gives 2.0.
        return (float)(range.getLower() * step.doubleValue());
    }

    public float maxExposureBias () {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return (float)(range.getUpper() * step.doubleValue());
    }

    public float maxZoomRatio () {
        // A ratio of the full active array to the smallest crop; getZoomRatio reports 1 when no
        // crop has been set.
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    public Size getPreviewResolution () {
        // This is the size closestResolution picked, not necessarily the one requested;
        // startPreview reads it once to size the SurfaceTexture buffer.
        return previewSize;
    }

    public void setPreviewResolution (int width, int height) {
        // Candidates are the sizes the device can output to a SurfaceTexture, the same kind of
        // target startPreview uses for the preview stream.
        Size previewTextureSizes[] = configurationMap.getOutputSizes(SurfaceTexture.class);
        previewSize = closestResolution(previewTextureSizes, width, height);
        android.util.Log.v("Unity", "NatCam: Changed camera " + cameraId + " preview resolution to " + previewSize.toString());
    }

    public Size getPhotoResolution () {
        return photoSize;
    }

    public void setPhotoResolution (int width, int height) {
        // Photo candidates are the YUV_420_888 output sizes because stills land in a YUV
        // allocation and are converted to RGBA afterwards.
        Size photoSizes[] = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        photoSize = closestResolution(photoSizes, width, height);
        android.util.Log.v("Unity", "NatCam: Changed camera " + cameraId + " photo resolution to " + photoSize.toString());
    }

    public int getFramerate () {
        // Only the upper end of the chosen range is reported, so a [15, 30] range reads as 30.
        return framerate.getUpper();
    }

    /**
     * The chosen range reaches the camera only when startPreview configures a session, so a change
     * made while previewing applies on the next start.
     */
    public void setFramerate (int rate) {
        //Cache intermediate values
        Range<Integer> ranges[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        //Find closest range to desired value
        framerate = ranges[0];
        // Loss is the summed distance from the requested rate to both ends of a range: for a
        // request of 30, [15,30] scores 15, [24,30] scores 6 and [30,30] scores 0, so the fixed
        // range wins.
        int bestLoss = Math.abs(rate - framerate.getLower()) + Math.abs(rate - framerate.getUpper());
        for (int i = 1; i < ranges.length; ++i) {
            int loss = Math.abs(rate - ranges[i].getLower()) + Math.abs(rate - ranges[i].getUpper());
            //Check for new best closest range
            if (loss < bestLoss) {
                // Strict less-than keeps the earliest listed range when two ranges tie.
                framerate = ranges[i];
                bestLoss = loss;
            }
        }
        //Log
        android.util.Log.d("Unity", "NatCam: Changed camera " + cameraId + " framerate to " + framerate.toString());
    }

    public float getExposureBias () {
        // previewBuilder stays null until the session is configured and again after the device
        // closes; in that window every getter here returns its default and every setter does
        // nothing.
        if (previewBuilder != null) {
            Integer value = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (value != null) {
                // The request holds an integer step count, so with a step of 1/6 a stored value of
                // 6 returns 1.0 EV.
                float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
                return value * step;
            }
        }
        return 0;
    }

    public void setExposureBias (int bias) {
        // Copy values
        if (previewBuilder != null) {
            float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // The EV bias is divided by the step and truncated toward zero: bias 1 with a step of
            // 1/3 stores 3 steps. Only whole EV values can be requested, since bias is an int.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            // Update repeating request
            try {
                // Builder edits reach the camera only when a new repeating request is built from
                // it, which every preview setter below also does.
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure bias", ex);
            }
        }
    }

    public boolean getExposureLock () {
        if (previewBuilder != null) {
            Boolean lock = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
            // A key never set in the request reads as null and is reported as unlocked.
            return lock != null && lock;
        }
        return false;
    }

    public void setExposureLock (boolean exposureLock) {
        // Copy values
        if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLock);
            // Update repeating request
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure lock", ex);
            }
        }
    }

    public void setExposurePoint (float x, float y) {
        // Calculate values
        if (previewBuilder != null) {
            // Get the user-specified exposure region in SENSOR coordinates [(0,0), (1,1)]
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // x and y are fractions of the active array, scaled here to array pixels: on a
            // 4000-pixel-wide array, x = 0.5 becomes 2000.
            x *= sensorRect.width();
            y *= sensorRect.height();
            // Create metering rectangle
            // Calculate rectangle bounds
            MeteringRectangle exposureArea = new MeteringRectangle(
                    (int)Math.max(x - 150, 0),
                    (int)Math.max(y - 150, 0),
                    300,
                    300,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            // The rectangle is 300 by 300 array pixels with its corner 150 back from the point,
            // clamped at 0 on the left and top only, so x = 2000 gives a left edge of 1850. The
            // region is set only when the device allows at least one AE region, but the request is
            // reissued either way.
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
                previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { exposureArea });
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure point", ex);
            }
        }
    }

    // Flash modes: 0 = off, 1 = on, 2 = auto
    public int getFlashMode () {
        // AE modes map back to the codes above; AUTO_FLASH, any other mode, an unset key and a
        // missing builder all read as 2.
        if (photoBuilder != null) {
            Integer mode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
            if (mode != null) switch (mode) {
                case CaptureRequest.CONTROL_AE_MODE_ON: return 0;
                case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH: return 1;
            }
        }
        return 2;
    }

    public void setFlashMode (int flashMode) {
        // Flash mode goes only into the still-capture request, so it affects capturePhoto and not
        // the preview. Codes outside 0 to 2 are ignored, and nothing is set before the session is
        // configured.
        if (photoBuilder != null) switch (flashMode) {
            case 0: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); break;
            case 1: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH); break;
            case 2: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);break;
        }
    }

    public boolean getFocusLock () {
        if (previewBuilder != null) {
            Integer focusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            // Locked means autofocus is off; with no session, the method reports locked.
            return focusMode != null && focusMode == CaptureRequest.CONTROL_AF_MODE_OFF;
        }
        return true;
    }

    public void setFocusLock (boolean focusLock) {
        if (previewBuilder != null) {
            // Unlocking switches to continuous-picture autofocus rather than restoring the mode
            // from the preview template.
            int focusMode = focusLock ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", ex);
            }
        }
    }

    public void setFocusPoint (float x, float y) {
        if (previewBuilder != null) {
            // Get the user-specified focus region in SENSOR coordinates [(0,0), (1,1)]
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Same scaling and 300-pixel rectangle as setExposurePoint.
            x *= sensorRect.width();
            y *= sensorRect.height();
            // Create metering rectangle
            // Calculate rectangle bounds
            MeteringRectangle focusArea = new MeteringRectangle(
                    (int)Math.max(x - 150, 0),
                    (int)Math.max(y - 150, 0),
                    300,
                    300,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            // Create callback handler
            CameraCaptureSession.CaptureCallback captureCallbackHandler = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // This callback serves both single captures below; only a completed request
                    // carrying the marker tag restarts the repeating preview.
                    if ("NATCAM_FOCUS".equals(request.getTag())) {
                        // Reset focus trigger
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        // The repeating request is rebuilt with the trigger cleared, so it does
                        // not send START again with every frame.
                        try {
                            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                        } catch (CameraAccessException ex) {
                            android.util.Log.e("Unity", "NatCam Error: Failed to restart camera " + cameraId + " preview after focus event", ex);
                        }
                    }
                }

                @Override
                public void onCaptureFailed (CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    android.util.Log.e("Unity", "NatCam Error: Failed to focus camera " + cameraId + " with error: " + failure);
                }
            };
            // Stop repeating request to focus
            try {
                // From here, repeating is restarted only by onCaptureCompleted; each failing step
                // below logs and returns.
                captureSession.stopRepeating();
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to stop camera " + cameraId + " preview for focus event", ex);
                return;
            }
            // Trigger auto focus to cancel current focus action
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // This first capture cancels any focus sweep in progress with autofocus off, before
            // the builder is switched to AUTO.
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            try {
                captureSession.capture(previewBuilder.build(), captureCallbackHandler, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to reset camera " + cameraId + " control mode for focus event", ex);
                return;
            }
            // Trigger auto focus
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
                previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { focusArea });
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // After this capture the builder keeps AF_MODE_AUTO and the focus region, so
            // getFocusLock then reads false and later repeating requests carry the region.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            previewBuilder.setTag("NATCAM_FOCUS");
            try {
                captureSession.capture(previewBuilder.build(), captureCallbackHandler, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to issue camera " + cameraId + " focus event", ex);
                return;
            }
        }
    }

    public boolean getTorchEnabled () {
        // Reflects the last setTorchEnabled call that did not throw, not a state read back from
        // the device.
        return torchEnabled;
    }

    public void setTorchEnabled (boolean torchEnabled) {
        // With a session open, the torch is set through FLASH_MODE in the preview request;
        // otherwise CameraManager.setTorchMode toggles it without a session. In both paths the
        // field changes only when the call does not throw.
        if (previewBuilder != null) {
            int flashMode = torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                this.torchEnabled = torchEnabled;
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", ex);
            }
        } else {
            // Set torch mode
            CameraManager cameraManager = (CameraManager) UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraManager.setTorchMode(cameraId, torchEnabled);
                this.torchEnabled = torchEnabled;
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " torch mode", ex);
            }
        }
    }

    /**
     * An unset AWB lock reads as unlocked, as for the exposure lock.
     */
    public boolean getWhiteBalanceLock () {
        if (previewBuilder != null) {
            Boolean wbLock = previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
            return wbLock != null && wbLock;
        }
        return false;
    }

    public void setWhiteBalanceLock (boolean whiteBalanceLock) {
        if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, whiteBalanceLock);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " white balance lock", ex);
            }
        }
    }

    public float getZoomRatio () {
        if (previewBuilder != null) {
            // The ratio is array width over crop width: a 4000-wide array with a 2000-wide crop
            // gives 2.0, and no crop reads as 1.
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect cropRect = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRect != null)
                return (float)sensorRect.width() / cropRect.width();
        }
        return 1f;
    }

    public void setZoomRatio (float zoomRatio) {
        if (previewBuilder != null) {
            // Calculate crop rectangle
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The crop is centred: a 4000×3000 array at zoom 2 gives a 2000×1500 crop at (1000,
            // 750), i.e. Rect(1000, 750, 3000, 2250). The still request gets the same crop so
            // photos match the preview framing.
            float cropWidth = sensorRect.width() / zoomRatio;
            float cropHeight = sensorRect.height() / zoomRatio;
            float cropMinX = (sensorRect.width() - cropWidth) / 2;
            float cropMinY = (sensorRect.height() - cropHeight) / 2;
            Rect cropRect = new Rect((int)cropMinX, (int)cropMinY, (int)(cropMinX + cropWidth), (int)(cropMinY + cropHeight));
            // Set zoom
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                android.util.Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " zoom", ex);
            }
        }
    }

    public boolean isRunning () {
        // True from startPreview until stopPreview, whether or not the camera device has opened
        // yet.
        return renderContext != null;
    }

    public void startPreview (DeviceCameraDelegate delegate) {
        // Cache values
        this.delegate = delegate;
        // Initialize rendering context
        firstFrame = true;
        // The render context shares with the EGL context current on the calling thread; the first
        // frame resizes it to the rotated preview size.
        renderContext = new GLRenderContext(EGL14.eglGetCurrentContext(), 128, 128);
        renderContext.start();
        renderContextHandler = new Handler(renderContext.getLooper());
        // The blit encoder is built on the render thread, where that thread's context is current;
        // this post precedes any frame callback because the camera is not yet open.
        renderContextHandler.post(new Runnable() {
            @Override
            public void run() {
                blitEncoder = GLBlitEncoder.externalBlitEncoder();
            }
        });
        // Create renderer tools
        final Size previewSize = getPreviewResolution();
        externalTextureID = GLBlitEncoder.getExternalTexture();
        // The frame listener is bound to the render thread's handler, so updateTexImage and each
        // blit run there rather than on the caller's thread.
        previewTexture = new SurfaceTexture(externalTextureID);
        // The buffer size follows previewSize at this moment, so a resolution change needs a stop
        // and restart.
        previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewTexture.setOnFrameAvailableListener(previewFrameDelegate, renderContextHandler);
        // Create photo capturer
        final Size photoSize = getPhotoResolution();
        // Scripts and allocations use the class-wide RenderScript context created from the current
        // Unity activity when the class loads.
        yuvConverter = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        frameRotator = new ScriptC_natcam(rs);
        // The YUV allocation is also a camera output Surface through USAGE_IO_INPUT, fixed at
        // photoSize; photoHandler fires each time a still lands in it.
        Type yuvType = new Type.Builder(rs, Element.YUV(rs)).setYuvFormat(ImageFormat.YUV_420_888).setX(photoSize.getWidth()).setY(photoSize.getHeight()).create();
        photoYUVAllocation = Allocation.createTyped(rs, yuvType, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        photoYUVAllocation.setOnBufferAvailableListener(photoHandler);
        final Surface previewSurface = new Surface(previewTexture);
        final Surface photoSurface = photoYUVAllocation.getSurface();
        // Open camera
        final DeviceCamera camera = this;
        // The callbacks below set fields through camera, because inside them this names the
        // callback object.
        openCamera(cameraId, new CameraAccessDelegate() {
            @Override
            public void onOpen (CameraDevice device) {
                // Cache device
                camera.device = device;
                // Start capture session
                try {
                    // The preview request targets only the SurfaceTexture and the still request
                    // only the YUV allocation, while the session is configured with both surfaces.
                    final CaptureRequest.Builder previewBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    final CaptureRequest.Builder photoBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    previewBuilder.addTarget(previewSurface);
                    photoBuilder.addTarget(photoSurface);
                    device.createCaptureSession(Arrays.asList(previewSurface, photoSurface), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured (CameraCaptureSession cameraCaptureSession) {
                            // Build preview request
                            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                            // The fps range picked by setFramerate is applied here, once per
                            // session.
                            previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                            try {
                                // The fields are cached only after this call succeeds, so a
                                // non-null previewBuilder in any setter also means captureSession
                                // is set.
                                cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                                // Cache values
                                camera.captureSession = cameraCaptureSession;
                                camera.previewBuilder = previewBuilder;
                                camera.photoBuilder = photoBuilder;
                                android.util.Log.v("Unity", "NatCam: Camera " + cameraId + " started preview");
                            } catch (CameraAccessException ex) {
                                android.util.Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to start preview", ex);
                            }
                        }

                        @Override
                        public void onConfigureFailed (CameraCaptureSession cameraCaptureSession) {
                            // On failure the session fields stay null and the setters remain
                            // no-ops, while the rendering and photo resources stay allocated until
                            // stopPreview.
                            android.util.Log.e("Unity", "NatCam Error: Failed to configure capture session to start preview");
                        }
                    }, null);
                } catch (CameraAccessException ex) {
                    android.util.Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to start preview", ex);
                }
            }

            @Override
            public void onClose (CameraDevice device) {
                // Close events for any device other than the one this camera holds are ignored,
                // since the static state callback serves every open.
                if (camera.device != device)
                    return;
                // Clearing these fields turns the setters, capturePhoto and the session calls in
                // stopPreview into no-ops for a closed device.
                camera.device = null;
                camera.captureSession = null;
                camera.previewBuilder = null;
                camera.photoBuilder = null;
            }
        });
    }

    public void stopPreview () {
        // Stop capture. The session and device are null if the camera failed to open, was
        // disconnected, or has not finished configuring.
        if (captureSession != null) try {
            captureSession.stopRepeating();
        } catch (CameraAccessException ex) {
            android.util.Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to stop preview", ex);
        }
        if (captureSession != null) captureSession.close();
        if (device != null) device.close();
        // Clean up
        device = null;
        captureSession = null;
        previewBuilder = null;
        photoBuilder = null;
        // The SurfaceTexture is released before its texture name is deleted; both names are
        // deleted in the calling thread's context.
        previewTexture.release();
        previewTexture = null;
        int textures[] = new int[] { externalTextureID, previewTextureID };
        // If no frame ever arrived, previewTextureID is still 0, which glDeleteTextures ignores.
        GLES20.glDeleteTextures(2, textures, 0);
        externalTextureID = 0;
        previewTextureID = 0;
        photoYUVAllocation.setOnBufferAvailableListener(null);
        photoYUVAllocation.destroy();
        photoYUVAllocation = null;
        frameRotator = null;
        yuvConverter.destroy();
        yuvConverter = null;
        renderContextHandler.post(new Runnable() {
            @Override
            public void run() {
                blitEncoder.release();
                blitEncoder = null;
            }
        });
        // quitSafely still runs messages already queued, so the encoder release posted above runs
        // on the render thread before its looper exits.
        renderContext.quitSafely();
        renderContext = null;
        renderContextHandler = null;
        android.util.Log.v("Unity", "NatCam: Camera " + cameraId + " stopped preview");
    }

    public void capturePhoto () {
        // Capture photo. Nothing is captured until the session is configured.
        if (photoBuilder != null) try {
            // The result arrives later through photoHandler, which posts onPhoto to the delegate
            // handler; the current flash mode and crop in photoBuilder apply.
            captureSession.capture(photoBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            android.util.Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to capture photo", ex);
        }
    }

    public void captureFrame (final long frameId) {
        // frameId names a texture of Unity's, sized as onStart reported. The render thread's
        // context shares names with Unity's, so the current frame is blitted into it there.
        renderContextHandler.post(new Runnable() {
            @Override
            public void run() {
                // previewTransform is read here on the render thread, the same thread that
                // rewrites it on each first frame.
                blitEncoder.blit(externalTextureID, (int)frameId, previewTransform);
            }
        });
    }

    /// PRIVATE MEMBERS
    private final String cameraId;
    /**
     * Read once at construction; every capability query and sensor-size calculation uses it.
     */
    private final CameraCharacteristics characteristics;
    private final StreamConfigurationMap configurationMap;
    /**
     * Bound to the looper of the thread that constructed the camera, so delegate events arrive on
     * the thread that called cameras().
     */
    private final Handler delegateHandler;
    // State
    private Size previewSize;
    private Size photoSize;
    private Range<Integer> framerate;
    /**
     * Set only through setOrientation, and dereferenced by both the frame listener and
     * photoHandler, so it must be set before preview frames or photos arrive.
     */
    private Orientation orientation;
    /**
     * Raised by startPreview and setOrientation; the next preview frame clears it and rebuilds the
     * output texture and transform.
     */
    private boolean firstFrame;
    // Session
    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private CaptureRequest.Builder photoBuilder;
    private boolean torchEnabled;
    // Delegates
    private DeviceCameraDelegate delegate;
    /**
     * Guards orientation and firstFrame, which the caller's thread writes and the callback threads
     * read.
     */
    private final Object stateFence = new Object();
    // Rendering
    private GLBlitEncoder blitEncoder;
    private SurfaceTexture previewTexture;
    /**
     * A 4×4 matrix filled by SurfaceTexture.getTransformMatrix and then rotated by makeTransform.
     */
    private final float previewTransform[] = new float[16];
    /**
     * externalTextureID backs the SurfaceTexture; previewTextureID is the RGBA texture that frames
     * are blitted into, sized to the rotated preview.
     */
    private int externalTextureID, previewTextureID;
    private GLRenderContext renderContext;
    private Handler renderContextHandler;
    // Photo
    private ScriptIntrinsicYuvToRGB yuvConverter;
    private ScriptC_natcam frameRotator;
    /**
     * The YUV input is shared with the camera session, while the RGBA buffers before and after
     * rotation are recreated by photoHandler for each photo.
     */
    private Allocation photoYUVAllocation, photoRGBAInAllocation, photoRGBAOutAllocation;

    /// CONSTRUCTOR
    private DeviceCamera (String id, CameraCharacteristics characteristics) {
        this.cameraId = id;
        this.characteristics = characteristics;
        // configurationMap must be assigned before the resolution setters below, which read it.
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Looper.myLooper() is null on a thread without a looper, and the Handler constructor then
        // throws, so cameras() must run on a looper thread.
        this.delegateHandler = new Handler(Looper.myLooper());
        // Use a default preview resolution
        setPreviewResolution(1280, 720);
        // Defaults pass through closestResolution too, so a device with no covering size falls
        // back to its first listed size.
        setPhotoResolution(2960, 1440);
        // Set a default framerate
        setFramerate(30);
    }

    public void setOrientation (final int orientation) {
        synchronized (stateFence) {
            // Raising firstFrame makes the next preview frame recreate the output texture and
            // transform for the new rotation.
            this.orientation = Orientation.fromInt(orientation);
            firstFrame = true;
        }
    }

    /// PRIVATE METHODS
    private static Size closestResolution (Size choices[], int width, int height) {
        // Check if any sizes are large enough
        List<Size> bigEnough = new ArrayList<>();
        // Keeps the sizes that cover the request in both dimensions; if none do, the first listed
        // size is returned, however small.
        for (Size choice : choices)
            if (choice.getWidth() >= width && choice.getHeight() >= height)
                bigEnough.add(choice);
        // Use the smallest possible resolution
        return bigEnough.size() == 0 ? choices[0] : Collections.min(bigEnough, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // Areas are compared as longs so the difference cannot overflow an int. For
                // 1280×720 among 1920×1080, 1280×720 and 640×480, the last is excluded and
                // 1280×720 is the smallest remaining.
                return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
            }
        });
    }

    /**
     * Runs on the render thread; updateTexImage latches the newest camera frame into the external
     * texture before it is blitted.
     */
    private final SurfaceTexture.OnFrameAvailableListener previewFrameDelegate = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable (final SurfaceTexture surfaceTexture) {
            // Update surface texture
            surfaceTexture.updateTexImage();
            // Flag whether this is the first frame
            boolean isFirstFrame;
            synchronized (stateFence) {
                // The flag is read and cleared under the lock, so a concurrent setOrientation is
                // picked up by the next frame.
                isFirstFrame = firstFrame;
                firstFrame = false;
            }
            // Calculate the rotated dimensions
            final int rotation = DeviceCamera.this.orientation.previewRotation(isFrontFacing());
            // An odd rotation swaps the sides: a 1280×720 preview at rotation 1 gives a 720×1280
            // output.
            final int rotatedWidth = rotation % 2 == 0 ? previewSize.getWidth() : previewSize.getHeight();
            final int rotatedHeight = rotation % 2 == 0 ? previewSize.getHeight() : previewSize.getWidth();
            // Create rendering objects
            if (isFirstFrame) {
                // Create output texture
                int oldTextureID = previewTextureID;
                // The new texture is obtained before the old name is deleted; on the first frame
                // after a start the old name is 0, which GL ignores.
                previewTextureID = GLBlitEncoder.getTexture();
                GLES20.glDeleteTextures(1, new int[] { oldTextureID }, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTextureID);
                // Storage is allocated with no data at the rotated size, matching the dimensions
                // reported to onStart.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, rotatedWidth, rotatedHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                // Resize rendering context
                renderContext.resize(rotatedWidth, rotatedHeight);
                // Create new transform to pre-rotate frame
                surfaceTexture.getTransformMatrix(previewTransform);
                // The angle is (5 − rotation) × 90 degrees: rotation 0 gives 450, rotation 1 gives
                // 360 and rotation 3 gives 180.
                GLBlitEncoder.makeTransform(previewTransform, (5 - rotation) * 90f);
            }
            // Render frame
            blitEncoder.blit(externalTextureID, previewTextureID, previewTransform);
            // Dispatch event
            // Delegate events run on the constructing thread, not the render thread. For the first
            // frame, onStart always runs before onFrame.
            delegateHandler.post(new Runnable() {
                // isFirstFrame and the rotated sizes are captured as final locals, so a later
                // frame cannot change what this posted event reports.
                @Override
                public void run() {
                    // Trigger first frame event
                    if (isFirstFrame)
                        delegate.onStart(previewTextureID, rotatedWidth, rotatedHeight);
                    // Trigger frame event
                    delegate.onFrame(previewTextureID, surfaceTexture.getTimestamp());
                }
            });
        }
    };

    private final Allocation.OnBufferAvailableListener photoHandler = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable (Allocation allocation) {
            // Check for mirror
            allocation.ioReceive();
            // Mirroring is applied for lenses that are not front facing.
            final boolean mirror = !isFrontFacing();
            final int rotation;
            synchronized (stateFence) {
                // photoRotation is read under the lock, since setOrientation may replace
                // orientation from another thread.
                rotation = orientation.photoRotation(isFrontFacing());
            }
            // Get dimensions
            final int width = allocation.getType().getX();
            final int height = allocation.getType().getY();
            final int rotatedWidth = rotation % 2 == 0 ? width : height;
            final int rotatedHeight = rotation % 2 == 0 ? height : width;
            // Input is at sensor dimensions and output at rotated dimensions; both are rebuilt for
            // every photo, so a changed rotation or size cannot leave a mismatched buffer.
            Type rgbaInType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).setMipmaps(false).create();
            Type rgbaOutType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(rotatedWidth).setY(rotatedHeight).setMipmaps(false).create();
            // Destroy old allocations and recreate
            if (photoRGBAInAllocation != null) {
                // The two RGBA allocations are always created together, so checking one covers
                // both.
                photoRGBAInAllocation.destroy();
                photoRGBAOutAllocation.destroy();
            }
            photoRGBAInAllocation = Allocation.createTyped(DeviceCamera.rs, rgbaInType, Allocation.USAGE_SCRIPT);
            photoRGBAOutAllocation = Allocation.createTyped(DeviceCamera.rs, rgbaOutType, Allocation.USAGE_SCRIPT);
            // Convert to RGBA
            yuvConverter.setInput(allocation);
            // Converts the YUV buffer just taken by ioReceive into the unrotated RGBA buffer.
            yuvConverter.forEach(photoRGBAInAllocation);
            // Rotate frame
            Allocation photoRGBAAllocation = photoRGBAInAllocation;
            // With no rotation and no mirror the converted buffer is used as is; otherwise the
            // kernel reads it at the unrotated width and height and writes the rotated output.
            if (rotation != 0 || mirror) {
                frameRotator.set_input(photoRGBAInAllocation);
                frameRotator.set_width(width);
                frameRotator.set_height(height);
                switch (rotation) {
                    // Reaching rotation 0 here implies mirror is true, so only the flipped kernel
                    // is needed.
                    case 0:
                        frameRotator.forEach_rotate_0_flip(photoRGBAOutAllocation);
                        break;
                    case 1:
                        if (mirror) frameRotator.forEach_rotate_90_flip(photoRGBAOutAllocation);
                        else frameRotator.forEach_rotate_90(photoRGBAOutAllocation);
                        break;
                    case 2:
                        if (mirror) frameRotator.forEach_rotate_180_flip(photoRGBAOutAllocation);
                        else frameRotator.forEach_rotate_180(photoRGBAOutAllocation);
                        break;
                    case 3:
                        if (mirror) frameRotator.forEach_rotate_270_flip(photoRGBAOutAllocation);
                        else frameRotator.forEach_rotate_270(photoRGBAOutAllocation);
                        break;
                }
                photoRGBAAllocation = photoRGBAOutAllocation;
            }
            // Copy photo to buffer
            final byte pixels[] = new byte[photoRGBAAllocation.getBytesSize()];
            // RGBA_8888 holds four bytes per pixel; a 2960×1440 still at rotation 1 is reported as
            // 1440×2960.
            photoRGBAAllocation.copyTo(pixels);
            // Dispatch event on handler
            delegateHandler.post(new Runnable() {
                // pixels is a fresh array for each photo, so the delegate may keep it after
                // onPhoto returns.
                @Override
                public void run() {
                    // Send delegate photo
                    delegate.onPhoto(new Photo(pixels, rotatedWidth, rotatedHeight));
                }
            });
        }
    };

    private interface CameraAccessDelegate {
        void onOpen (CameraDevice device);
        void onClose (CameraDevice device);
    }

    /**
     * A single static slot: each openCamera call replaces it, so callbacks for any device go to
     * the delegate of the most recent call.
     */
    private static CameraAccessDelegate cameraAccessDelegate;

    private static void openCamera (String cameraId, CameraAccessDelegate delegate) {
        // Set delegate
        cameraAccessDelegate = delegate;
        // Open
        try {
            CameraManager cameraManager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
            // Device callbacks run on the main looper, so the delegate in startPreview sets camera
            // fields from the main thread.
            cameraManager.openCamera(cameraId, stateCallback, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException ex) {
            android.util.Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId, ex);
        } catch (SecurityException ex) {
            // openCamera throws SecurityException while the camera permission is not granted, for
            // instance when cameras() has only just launched the request.
            android.util.Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId + " due to permissions error", ex);
        }
    }

    private final static CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened (CameraDevice device) {
            cameraAccessDelegate.onOpen(device);
        }

        @Override
        public void onDisconnected (CameraDevice device) {
            // The camera drops its session, so setters and stopPreview skip the closed device
            cameraAccessDelegate.onClose(device);
            device.close();
        }

        @Override
        public void onError (CameraDevice device, int error) {
            // An error is handled like a disconnect, clearing the session fields and closing the
            // device, and its code is then logged.
            cameraAccessDelegate.onClose(device);
            device.close();
            android.util.Log.e("Unity", "NatCam Error: Active camera encountered error:" + error);
        }
    };

    /// ACTIVITY FOR PERMISSIONS
    public static class PermissionsActivity extends Activity {
        /**
         * The code only matches the answer in onRequestPermissionsResult to this request.
         */
        private final int REQUEST_CODE = 0x1234;
        private static boolean complete;

        @Override
        protected void onCreate (Bundle state) {
            super.onCreate(state);
            // Reset on each launch, so complete() reads false until this request is answered,
            // whether granted or denied.
            complete = false;
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult (int requestCode, String permissions[], int results[]) {
            if (requestCode == REQUEST_CODE) {
                complete = true;
                // The activity finishes after any answer; whether the permission was granted is
                // not checked here.
                finish();
            }
        }

        /**
         * Lets a caller poll for the answer after cameras() has started this activity.
         */
        public static boolean complete () { return complete; }
    }

    /// CLASS TYPES
    public class Photo {
        /**
         * RGBA pixels in rows, with width and height already swapped for odd rotations.
         */
        public final byte pixelBuffer[];
        public final int width, height;
        public Photo (byte pixelBuffer[], int width, int height) {
            this.pixelBuffer = pixelBuffer;
            this.width = width;
            this.height = height;
        }
    }
}

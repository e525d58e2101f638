// Stand-in for a phone's camera device under Robolectric (a device, not rebuilt): a capture
// session that exposes one frame on each target of every request it is given. A SurfaceTexture
// gets a frame; a RenderScript allocation gets a photo of a test chart, and its buffer listener is
// called. Then the request's callback gets onCaptureCompleted. As on Android, a session whose
// camera device is closed throws an IllegalStateException.
package com.pelmeria.stubs.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.view.Surface;

import com.pelmeria.stubs.renderscript.ShadowAllocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** What the session was asked, in order: "repeat", "capture" or "stop", with the request ("stop" has none). */
    public final List<Map.Entry<String, CaptureRequest>> calls = new ArrayList<>();

    @RealObject
    private CameraCaptureSessionImpl session;

    @Implementation
    @Override
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        return expose("repeat", request, callback, handler);
    }

    @Implementation
    @Override
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        return expose("capture", request, callback, handler);
    }

    @Implementation
    protected void stopRepeating () {
        ReflectionHelpers.callInstanceMethod(session.getDevice(), "checkIfCameraClosedOrInError");
        calls.add(new AbstractMap.SimpleEntry<>("stop", null));
    }

    private int expose (String kind, final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        ReflectionHelpers.callInstanceMethod(session.getDevice(), "checkIfCameraClosedOrInError");
        calls.add(new AbstractMap.SimpleEntry<>(kind, request));
        for (Surface target : request.getTargets()) {
            if (target instanceof ShadowAllocation.AllocationSurface) {
                Allocation allocation = ((ShadowAllocation.AllocationSurface)target).allocation;
                allocation.copyFrom(chart(allocation.getType().getX(), allocation.getType().getY()));
                Allocation.OnBufferAvailableListener listener = ReflectionHelpers.getField(allocation, "mBufferNotifier");
                if (listener != null)
                    listener.onBufferAvailable(allocation);
            } else {
                SurfaceTexture texture = Shadow.<ShadowSurface>extract(target).getSurfaceTexture();
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
        if (callback != null)
            (handler != null ? handler : new Handler(Looper.myLooper())).post(new Runnable() {
                @Override
                public void run () {
                    callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build());
                }
            });
        return calls.size();
    }

    /** NV21 chart of luma Y(x, y) = 200·x/(w−1) + 50·y/(h−1), neutral chroma. */
    private static byte[] chart (int width, int height) {
        byte nv21[] = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                nv21[y * width + x] = (byte)(200 * x / (width - 1) + 50 * y / (height - 1));
        Arrays.fill(nv21, width * height, nv21.length, (byte)128);
        return nv21;
    }
}

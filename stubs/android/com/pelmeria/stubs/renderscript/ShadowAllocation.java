// Stand-in for Android's RenderScript runtime, which Robolectric lacks: an Allocation keeps its
// bytes in Java storage behind copyTo and copyFrom, and its Surface is one the camera stand-in can
// trace back to it.
package com.pelmeria.stubs.renderscript;

import android.renderscript.Allocation;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Allocation.class)
public class ShadowAllocation {

    /** The Surface through which a producer writes into an allocation. */
    public static final class AllocationSurface extends Surface {
        public final Allocation allocation;

        AllocationSurface (Allocation allocation) {
            this.allocation = allocation;
        }
    }

    @RealObject
    private Allocation allocation;
    private byte storage[];
    private Surface surface;

    @Implementation
    protected void copyFrom (byte data[]) {
        System.arraycopy(data, 0, storage(), 0, Math.min(data.length, storage.length));
    }

    @Implementation
    protected void copyTo (byte data[]) {
        System.arraycopy(storage(), 0, data, 0, Math.min(data.length, storage.length));
    }

    @Implementation
    protected Surface getSurface () {
        if (surface == null)
            surface = new AllocationSurface(allocation);
        return surface;
    }

    private byte[] storage () {
        if (storage == null)
            storage = new byte[allocation.getBytesSize()];
        return storage;
    }
}

package com.pelmeria.natcam;

/**
 * The screen orientation Unity reports, and the quarter turns it asks of preview frames and photos.
 * Photos come straight off a sensor mounted at 90° on the back and 270° on the front; the preview's
 * SurfaceTexture transform already stands it upright for portrait, and mirrors it on the front.
 */
public enum Orientation {
    //                 preview back, front; photo back, front
    Portrait            (1, 1, 1, 3),
    LandscapeLeft       (0, 2, 0, 0),
    PortraitUpsideDown  (3, 3, 3, 1),
    LandscapeRight      (2, 0, 2, 2);

    private final int previewBack, previewFront, photoBack, photoFront;

    Orientation (int previewBack, int previewFront, int photoBack, int photoFront) {
        this.previewBack = previewBack;
        this.previewFront = previewFront;
        this.photoBack = photoBack;
        this.photoFront = photoFront;
    }

    /** Takes Unity's ScreenOrientation value; any value other than 1 to 4 gives Portrait. */
    public static Orientation fromInt (int orientation) {
        switch (orientation) {
            case 2: return PortraitUpsideDown;
            case 3: return LandscapeLeft;
            case 4: return LandscapeRight;
            default: return Portrait;
        }
    }

    public int previewRotation (boolean frontFacing) {
        return frontFacing ? previewFront : previewBack;
    }

    public int photoRotation (boolean frontFacing) {
        return frontFacing ? photoFront : photoBack;
    }
}

// Stand-in for Unity's com.unity3d.player.UnityPlayer (a host program, not rebuilt). On a device
// Unity's own classes.jar supplies it; here it holds only the member this library reads. It is
// compiled with the main code and left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity Unity runs in; the host sets it before any C# script calls the library. */
    public static Activity currentActivity;
}

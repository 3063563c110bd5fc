package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's own UnityPlayer, which the engine supplies at run time. It holds only the
 * member this code uses; the host sets it to the game's Activity.
 */
public class UnityPlayer
{
    public static Activity currentActivity;
}

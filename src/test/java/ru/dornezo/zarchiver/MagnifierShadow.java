package ru.dornezo.zarchiver;

import android.os.Build;
import android.widget.Magnifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: a Magnifier draws into a surface of its own, which the host has none of (its window
 * had no surface, and dismiss threw). Here show draws nothing, so update and dismiss find no window.
 */
@Implements(value = Magnifier.class, minSdk = Build.VERSION_CODES.Q)
public class MagnifierShadow {
    @Implementation
    protected void show(float sourceCenterX, float sourceCenterY, float magnifierCenterX, float magnifierCenterY) {
    }
}

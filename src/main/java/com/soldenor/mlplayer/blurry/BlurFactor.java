/*
 * Mutable blur settings: radius and sampling with defaults, an overlay color that is transparent
 * by default, and a target size.
 */
package com.soldenor.mlplayer.blurry;

import android.graphics.Color;

public class BlurFactor
{
    public static final int DEFAULT_RADIUS = 25;
    public static final int DEFAULT_SAMPLING = 1;
    public int radius = DEFAULT_RADIUS;
    public int sampling = DEFAULT_SAMPLING;
    public int color = Color.TRANSPARENT;
    public int width;
    public int height;
}

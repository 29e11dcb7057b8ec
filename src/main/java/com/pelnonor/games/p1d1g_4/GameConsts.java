package com.pelnonor.games.p1d1g_4;

import com.badlogic.gdx.graphics.Color;

public class GameConsts {
    public static final int GameVersion = 1;

    /**
     * Window size in pixels, set when the game starts
     */
    public static float screenWidth;
    public static float screenHeight;
    /**
     * The layout is designed for a 720 x 1280 portrait screen; devScale maps design pixels to the
     * window, e.g. 360 x 640 gives 0.5
     */
    public static final float devWidth = 720;
    public static final float devHeight = 1280;
    public static float devScaleX;
    public static float devScaleY;

    public static final int tabCount = 2;
    /**
     * Design pixels: the tab strip starts at half height, its labels sit on dispLine2 and the
     * "$/s" and "reset" line on dispLine1 above both; prodLine1 and prodLine2 are the two text
     * lines of each 128-pixel producer row
     */
    public static final float tabHeight = 100;
    public static final float dispLine1 = 130;
    public static final float dispLine2 = 20;
    public static final float prodLine1 = 122;
    public static final float prodLine2 = 62;
    /**
     * Height of the count's centre over half height, as a fraction of screenHeight
     */
    public static final float cookieCountPos = 0.25f;

    /**
     * Seconds over which the scrolling speed is averaged
     */
    public static final float kineticScrollingSampleTime = 0.1f;
    /**
     * Deceleration of the list after a drag, in pixels per second per second
     */
    public static final float kineticScrollingVelocityDecrease = 2000;

    public static final Color fontColorTop = new Color(1, 1, 1, 1);
    public static final Color fontColorBottom = new Color(0.9f, 0.9f, 0.9f, 1);
    public static final Color fontColorActiveTab = new Color(1, 0.85f, 0.2f, 1);
}

package com.pelnonor.games.p1d1g_4.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.pelnonor.games.p1d1g_4.P1d1g4Game;

public class DesktopLauncher {
    /**
     * @param args the stats server's URL, else the smxstat.server property, else the stand-in of
     *             stubs/ on this machine
     */
    public static void main(String[] args) {
        String statServer = args.length > 0 ? args[0] : System.getProperty("smxstat.server", "http://localhost:8765/");
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.title = "p1d1g_4";
        // Portrait, half the 720 x 1280 design size; GameWorld lays out once, so no resizing.
        config.width = 360;
        config.height = 640;
        config.resizable = false;
        new LwjglApplication(new P1d1g4Game(statServer), config);
    }
}

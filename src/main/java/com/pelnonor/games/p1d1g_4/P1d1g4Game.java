/*
 * Starts the game: create stores the window size and the design-to-window scales in GameConsts,
 * and only then loads the assets (one of whose fonts is scaled by them), starts the stats client
 * and builds the GameWorld. Each frame clears to black, advances the world by the frame's time and
 * draws it; pause saves the world.
 */
package com.pelnonor.games.p1d1g_4;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.pelnonor.games.p1d1g_4.world.GameWorld;
import com.pelnonor.games.smxstat.smxstat;

public class P1d1g4Game extends ApplicationAdapter {
    private final String statServer;
    private GameWorld world;

    /**
     * @param statServer URL of the stats server that smxstat posts to
     */
    public P1d1g4Game(String statServer) {
        this.statServer = statServer;
    }

    @Override
    public void create() {
        GameConsts.screenWidth = Gdx.graphics.getWidth();
        GameConsts.screenHeight = Gdx.graphics.getHeight();
        // A 360 x 640 window gives 0.5 on both axes.
        GameConsts.devScaleX = GameConsts.screenWidth / GameConsts.devWidth;
        GameConsts.devScaleY = GameConsts.screenHeight / GameConsts.devHeight;
        Assets.load();
        smxstat.init(statServer, "com.pelnonor.games.p1d1g_4.smxstat", 4, GameConsts.GameVersion);
        world = new GameWorld();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        world.update(Gdx.graphics.getDeltaTime());
        world.render();
    }

    @Override
    public void pause() {
        // Also runs when the window closes, keeping what the autosave has not stored yet.
        world.saveGameState();
    }
}

package com.pelnonor.games.p1d1g_4;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;

public class Assets {
    /**
     * DejaVu Sans Mono stands in for the missing Letter Gothic, and the images are plain
     * placeholders for the missing art.
     */
    public static BitmapFont letterGothic64;
    public static BitmapFont letterGothic256;
    public static Texture cookie;
    public static Array<Texture> tabs;
    public static Array<Texture> producers;

    /**
     * Loads everything GameWorld draws; the screen values of GameConsts must be set first.
     */
    public static void load() {
        letterGothic64 = new BitmapFont(Gdx.files.internal("letterGothic64.fnt"));
        // GameWorld scales everything else by devScale itself, but draws this font as it is.
        letterGothic64.setScale(GameConsts.devScaleX, GameConsts.devScaleY);
        letterGothic256 = new BitmapFont(Gdx.files.internal("letterGothic256.fnt"));
        cookie = new Texture(Gdx.files.internal("cookie.png"));
        tabs = new Array<Texture>();
        Texture tab = new Texture(Gdx.files.internal("tab.png"));
        for(int i=0; i<GameConsts.tabCount; i++) {
            tabs.add(tab);
        }
        // One row image for each of GameWorld's eight producers.
        producers = new Array<Texture>();
        Texture producer = new Texture(Gdx.files.internal("producer.png"));
        for(int i=0; i<8; i++) {
            producers.add(producer);
        }
    }
}

/*
 * Integration tests that run the real game in an LWJGL window and drive it through a proxy Input
 * that reads three static fields set by the helpers. Each test stores a saved game in the
 * preferences, builds a GameWorld that loads it, feeds taps, drags and elapsed time through
 * update, then saves and checks the stored keys; onRenderThread runs each test's body on the
 * render thread and rethrows what it threw.
 */
package com.pelnonor.games.p1d1g_4;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.pelnonor.games.p1d1g_4.world.GameWorld;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game in a 360 x 640 window (devScale 0.5) and drives GameWorld through Gdx.input.
 * Points are window pixels with y up: row i spans y 64 i to 64 i + 64 while the list is unscrolled.
 */
public class P1d1g4GameTest {
    /**
     * The one simulated finger, read by the Input proxy; onRenderThread clears touched before each
     * step.
     */
    private static boolean touched;
    private static float touchX;
    private static float touchY;

    @BeforeClass
    public static void startGame() {
        // Assume makes JUnit skip the tests, rather than fail them, on other processor
        // architectures.
        Assume.assumeTrue("libGDX 1.5.5 has desktop natives for x86 only",
                System.getProperty("os.arch").matches("x86|i386|amd64|x86_64"));
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.width = 360;
        config.height = 640;
        // The application's exit then does not call System.exit and end the test run.
        config.forceExit = false;
        // Keeps the tests off a player's saved game.
        config.preferencesDirectory = ".prefs/p1d1g_4-test/";
        LwjglApplicationConfiguration.disableAudio = true;
        // No stats server listens here; smxstat's requests fail and the game goes on.
        new LwjglApplication(new P1d1g4Game("http://localhost:1/"), config);
        // Installed on the render thread, where the game polls input; the proxy answers isTouched,
        // getX and getY from the fields.
        onRenderThread(() -> Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(),
                new Class<?>[]{Input.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTouched": return touched;
                        case "getX": return (int) touchX;
                        // Input's y runs down from the top, so a test's y 32 becomes 608 in the
                        // 640-pixel window.
                        case "getY": return (int) (640 - touchY);
                        default: return null;
                    }
                }));
    }

    @Test
    public void tapOnMoneyAddsTheClickValue() {
        onRenderThread(() -> {
            // 50 lemonade stands make 25 $/s, so a click is worth 1 + 2.5, truncated to 3.
            GameWorld world = newWorld(0, "prodCount1", 50);
            // y 480 is the count's centre: half height 320 plus cookieCountPos 0.25 times 640.
            tap(world, 180, 480);
            world.saveGameState();
            assertEquals(3, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void tapOnRowBuysWhatThePlayerCanAfford() {
        onRenderThread(() -> {
            GameWorld world = newWorld(20);
            // y 32 is the middle of row 0, and y 96, tapped ten seconds later with too little
            // money, the middle of row 1.
            tap(world, 180, 32);
            world.update(10);
            tap(world, 180, 96);
            world.saveGameState();
            assertEquals(1, prefs().getLong("prodCount0"));
            assertEquals(0, prefs().getLong("prodCount1"));
            // 20 - 15 for the piggybank, then 10 s at 0.1 $/s; the lemonade stand costs 100.
            assertEquals(6, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void upgradeTabUpgradesTheRowAtItsUpgradePrice() {
        onRenderThread(() -> {
            GameWorld world = newWorld(10, "prodCount0", 1);
            // y 340 is 20 pixels into the tab strip, which starts at half height 320 and is 50
            // pixels tall here; x 270, in its right half, selects the upgrade tab.
            tap(world, 270, 340);
            tap(world, 180, 32);
            world.update(10);
            world.saveGameState();
            assertEquals(1, prefs().getLong("prodCount0"));
            assertEquals(1, prefs().getLong("prodUpgradeCount0"));
            // 10 - 0.5, then 10 s at twice 0.1 $/s.
            assertEquals(11, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void dragScrollsTheListAndBuysNothing() {
        onRenderThread(() -> {
            GameWorld world = newWorld(100000);
            // The finger moves 200 pixels down within 0.1 s, a drag rather than a tap, so its
            // release buys nothing.
            touchAt(180, 250);
            world.update(0.05f);
            touchAt(180, 150);
            world.update(0.05f);
            touchAt(180, 50);
            world.update(0.05f);
            touched = false;
            world.update(0.05f);
            // The list stops with its top at the top of the list area, offset -192: y 32 is row 3.
            tap(world, 180, 32);
            world.saveGameState();
            assertEquals(0, prefs().getLong("prodCount0"));
            assertEquals(1, prefs().getLong("prodCount3"));
            // No producer was owned during the drag, so its 0.2 s of updates earned nothing.
            assertEquals(100000 - 4444, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void holdingResetOverTenSecondsZeroesTheGame() {
        onRenderThread(() -> {
            GameWorld world = newWorld(100, "prodCount0", 3);
            // Five seconds fall short of ten, so after the release the producers stay and 1.5 $ of
            // their income lifts the money past 100.
            holdReset(world, 5);
            touched = false;
            world.update(0);
            world.saveGameState();
            assertEquals(3, prefs().getLong("prodCount0"));
            assertTrue(prefs().getLong("cookieCount") > 100);

            // Twelve one-second frames, still held at the end, pass the ten-second mark.
            holdReset(world, 12);
            world.saveGameState();
            assertEquals(0, prefs().getLong("prodCount0"));
            assertEquals(0, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void incomeAccruesAndTheAutosaveStoresIt() {
        onRenderThread(() -> {
            // Two stands earn 1 $/s: 5 $ in the first frame, and the second frame's 6 $ come after
            // the save.
            GameWorld world = newWorld(0, "prodCount1", 2);
            world.update(5);
            world.update(6);
            // The autosave runs at the start of the frame that passes 10 s, before its income.
            assertEquals(5, prefs().getLong("cookieCount"));
        });
    }

    @Test
    public void savedGameLoadsIntoANewWorld() {
        onRenderThread(() -> {
            GameWorld world = newWorld(20);
            tap(world, 180, 32);
            world.saveGameState();
            // It reads the saved piggybank and the 5 $ left, then earns 1 $ in 10 s at 0.1 $/s.
            GameWorld loaded = new GameWorld();
            loaded.update(10);
            loaded.saveGameState();
            assertEquals(1, prefs().getLong("prodCount0"));
            assertEquals(6, prefs().getLong("cookieCount"));
        });
    }

    private static Preferences prefs() {
        return Gdx.app.getPreferences("com.pelnonor.games.p1d1g_4");
    }

    /**
     * A new GameWorld that loads a saved game of the given money and one producer key set.
     */
    private static GameWorld newWorld(long cookieCount, String key, long value) {
        // Clearing first drops keys left by earlier tests, so only the two given keys are stored.
        prefs().clear();
        prefs().putLong("cookieCount", cookieCount);
        prefs().putLong(key, value);
        prefs().flush();
        return new GameWorld();
    }

    private static GameWorld newWorld(long cookieCount) {
        return newWorld(cookieCount, "prodCount0", 0);
    }

    private static void touchAt(float x, float y) {
        touched = true;
        touchX = x;
        touchY = y;
    }

    /**
     * One frame down and one up, both with no time passing, so a tap earns no income.
     */
    private static void tap(GameWorld world, float x, float y) {
        touchAt(x, y);
        world.update(0);
        touched = false;
        world.update(0);
    }

    private static void holdReset(GameWorld world, int seconds) {
        touchAt(20, 395);
        for(int i=0; i<seconds; i++) {
            world.update(1);
        }
    }

    private static void onRenderThread(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // The step runs on the render thread, where the game and GL live; the latch makes the test
        // thread wait up to 60 s.
        Gdx.app.postRunnable(() -> {
            touched = false;
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("the render thread did not run the step", done.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Errors, assertion failures among them, are rethrown as they are so JUnit reports the
        // failure itself; other throwables are wrapped.
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }
}

/*
 * Runs an idle money-clicker game: it holds the money total, a fixed list of producers that earn
 * per second, and the touch state that turns taps into clicks, purchases, tab switches and list
 * scrolling. The constructor builds the camera, hit rectangles and producers, then restores saved
 * progress from Preferences. update(delta) advances one frame (autosave, stat upload, the
 * hold-to-reset timer, touch handling, fling scrolling, passive income), and render() draws the
 * top half plus a clipped, scrollable producer list in the bottom half. calcCPS has to run after
 * any change to producer counts so the rate, its display string and the click value stay in step.
 */
package com.pelnonor.games.p1d1g_4.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.pelnonor.games.p1d1g_4.Assets;
import com.pelnonor.games.p1d1g_4.GameConsts;
import com.pelnonor.games.smxstat.smxstat;

public class GameWorld {
    private SpriteBatch spriteBatch;
    private OrthographicCamera camera;
    private Array<CookieProducer> producers;
    /**
     * Lower half of the screen in world coordinates; a touch that starts here scrolls or buys
     * instead of clicking.
     */
    private Rectangle prodBounds;
    /**
     * Screen-space clip derived from prodBounds once in the constructor, so later changes to
     * prodBounds do not move the clip.
     */
    private Rectangle prodScissors;
    private Rectangle resetRect;
    private Array<Rectangle> tabRects;
    /**
     * Pool of floating "+ n $" texts; finished ones are reused by onClick rather than removed.
     */
    private Array<BitmapFontCache> plusOnes;
    private Vector3 touchPoint;
    private Preferences prefs;

    /**
     * Kept as a double so fractional per-second income builds up across frames; it is saved
     * truncated to a long.
     */
    private double cookieCount;
    private double cookiesPerSecond;
    private long clicksPerClick;
    private String cookiesPerSecondString;
    /**
     * Seconds since the last save and since the last stat upload.
     */
    private float lastSave;
    private float lastStatSubmit;
    private int activeTab;
    /**
     * Vertical scroll of the producer list, kept between a negative minimum and 0 by
     * clampProdOffset.
     */
    private float prodOffset;
    /**
     * -1 while no reset is pending, otherwise the seconds the reset label has been held.
     */
    private float resetTime;

    /**
     * Touch state carried from the previous frame: last unprojected position, whether a touch was
     * down, whether it began in the producer area, and whether it moved far enough to count as a
     * drag.
     */
    private float lastX;
    private float lastY;
    private boolean wasClick;
    private boolean wasInProd;
    private boolean wasDrag;

    /**
     * Velocity in which the user scrolls in the producer screen
     */
    private float kineticScrollingVelocity;
    /**
     * Sample variable for kineticScrollingVelocity, resets in update()
     */
    private float kineticScrollingVelocitySample;
    /**
     * time var for kineticScrollingVelocitySample
     */
    private float kineticScrollingVelocitySampleTime;

    public GameWorld() {
        camera = new OrthographicCamera();
        camera.setToOrtho(false, GameConsts.screenWidth, GameConsts.screenHeight);
        spriteBatch = new SpriteBatch();
        spriteBatch.setProjectionMatrix(camera.combined);

        producers = new Array<CookieProducer>();
        createProducers();
        prodBounds = new Rectangle(0, 0, GameConsts.screenWidth, GameConsts.screenHeight / 2);
        prodScissors = new Rectangle();
        // Converts the producer rectangle into screen-space scissor bounds once, using the camera
        // set up above.
        ScissorStack.calculateScissors(camera, spriteBatch.getTransformMatrix(), prodBounds, prodScissors);
        resetRect = new Rectangle(0,
                GameConsts.screenHeight * 0.5f + (GameConsts.dispLine1 - 10) * GameConsts.devScaleY,
                Assets.letterGothic64.getBounds("reset").width + GameConsts.devScaleX * 20,
                Assets.letterGothic64.getBounds("reset").height + GameConsts.devScaleY * 20);
        tabRects = new Array<Rectangle>();
        for(int i=0; i<GameConsts.tabCount; i++) {
            // Tabs split the screen width equally, sitting just above the middle line at the
            // dispLine2 row.
            tabRects.add(new Rectangle(GameConsts.screenWidth * i / GameConsts.tabCount,
                    GameConsts.screenHeight * 0.5f + (GameConsts.dispLine2 - 10) * GameConsts.devScaleY,
                    GameConsts.screenWidth / GameConsts.tabCount,
                    Assets.letterGothic64.getBounds("bla").height + GameConsts.devScaleY * 20));
        }
        plusOnes = new Array<BitmapFontCache>();
        touchPoint = new Vector3();
        kineticScrollingVelocity = 0;
        prodOffset = 0;

        reset();

        // prefs must be set before loadGameState, which reads it and may write a first save.
        prefs = Gdx.app.getPreferences("com.pelnonor.games.p1d1g_4");
        loadGameState();
    }

    /**
     * List order is the index used for save keys, producer images, row position in the list and
     * stat codes 100+i and 200+i, so reordering changes what existing saves and rows mean.
     */
    private void createProducers() {
        producers.clear();
        producers.add(new CookieProducer("piggybank", 0.1,15, 0.5));
        producers.add(new CookieProducer("lemonade stand", 0.5, 100, 2.5));
        producers.add(new CookieProducer("credit card", 4, 500, 8));
        producers.add(new CookieProducer("lottery", 36, 4444, 22));
        producers.add(new CookieProducer("good fella", 222, 10000, 199));
        producers.add(new CookieProducer("corruptionist", 842, 42000, 789));
        producers.add(new CookieProducer("bank", 6666, 2345678, 6666));
        producers.add(new CookieProducer("snb", 3141592, 543210987, 31415926));
    }

    /**
     * Clears money and all producer counts and upgrades; it does not touch prefs, so the cleared
     * state reaches storage only on the next save.
     */
    public void reset() {
        cookieCount = 0;
        cookiesPerSecond = 0;
        for(CookieProducer producer : producers) {
            producer.setCount(0);
            producer.setUpgradeCount(0);
        }
        lastSave = 0;
        lastStatSubmit = 0;
        clicksPerClick = 1;
        resetTime = -1;
        activeTab = 0;
        // Recomputes the rate, its string and the click value from the cleared producers.
        calcCPS();
    }

    /**
     * Money is stored truncated, so 12.7 is saved as 12; producers are keyed by list index.
     */
    public void saveGameState() {
        prefs.putInteger("version", GameConsts.GameVersion);
        prefs.putLong("cookieCount", (long) cookieCount);
        for(int i=0; i<producers.size; i++) {
            prefs.putLong("prodCount" + i, producers.get(i).getCount());
            prefs.putLong("prodUpgradeCount" + i, producers.get(i).getUpgradeCount());
        }
        prefs.flush();
    }

    /**
     * Resetting first means any key missing from storage falls back to the fresh value 0.
     */
    public void loadGameState() {
        reset();
        // With no save yet, the fresh state is written so later reads find every key.
        if(!prefs.contains("cookieCount")) {
            saveGameState();
        }
        cookieCount = prefs.getLong("cookieCount", 0);
        for(int i=0; i<producers.size; i++) {
            producers.get(i).setCount(prefs.getLong("prodCount" + i, 0));
            producers.get(i).setUpgradeCount(prefs.getLong("prodUpgradeCount" + i, 0));
        }
        calcCPS();
    }

    /**
     * Sums every producer's total rate; one click is then worth 1 plus a tenth of the rate,
     * truncated, so 25 $/s gives 1 + 2.5 = 3.5, stored as 3.
     */
    private void calcCPS() {
        cookiesPerSecond = 0;
        for(CookieProducer producer : producers) {
            cookiesPerSecond += producer.getTotalCreatesPerSecond();
        }
        cookiesPerSecondString = String.format("%.1f", cookiesPerSecond);
        clicksPerClick = (long) (1 + cookiesPerSecond / 10);
    }

    /**
     * The list is 1024 scaled units tall, so the offset may go down to minus the part that does
     * not fit; with devScaleY 1 and a 400-unit area the range is -624 to 0.
     */
    private void clampProdOffset() {
        prodOffset = MathUtils.clamp(prodOffset, -1024 * GameConsts.devScaleY + prodBounds.getHeight(), 0);
    }

    public void update(float delta) {
        lastSave += delta;
        // Autosaves once more than 10 seconds have built up, and uploads buffered stats every 120
        // seconds.
        if(lastSave > 10) {
            saveGameState();
            lastSave = 0;
        }
        lastStatSubmit += delta;
        if(lastStatSubmit > 120) {
            smxstat.submitBuffer();
            lastStatSubmit = 0;
        }
        // After more than 10 seconds of holding the reset label, the game resets; reset sets
        // resetTime to -1, and if the label is still held the check below starts a new countdown
        // in the same frame.
        if(resetTime >= 0) {
            resetTime += delta;
            if(resetTime > 10) {
                reset();
                smxstat.postActivity(13);
            }
        }

        if(Gdx.input.isTouched()) {
            touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0);
            camera.unproject(touchPoint);
            // Only the first frame of a touch decides whether the whole gesture belongs to the
            // producer area.
            if(!wasClick) {
                wasInProd = prodBounds.contains(touchPoint.x, touchPoint.y);
            }
            // Scrolling needs a previous touched frame so lastY holds this gesture's last
            // position.
            if(wasInProd && wasClick) {
                // Vertical movement over 2 units marks the gesture as a drag, so its release will
                // not buy anything.
                if(Math.abs(touchPoint.y - lastY) > 2) {
                    wasDrag = true;
                }
                prodOffset+= touchPoint.y - lastY;
                clampProdOffset();

                // Movement and time are summed until the sample window passes, then turned into
                // units per second; 30 units over 0.1 s gives a velocity of 300.
                kineticScrollingVelocitySample += touchPoint.y - lastY;
                kineticScrollingVelocitySampleTime += delta;
                if(kineticScrollingVelocitySampleTime > GameConsts.kineticScrollingSampleTime) {
                    kineticScrollingVelocity = kineticScrollingVelocitySample / kineticScrollingVelocitySampleTime;
                    kineticScrollingVelocitySampleTime = 0;
                    kineticScrollingVelocitySample = 0;
                    System.out.println(kineticScrollingVelocity);
                }
            }
            lastX = touchPoint.x;
            lastY = touchPoint.y;
            wasClick = true;

            // Entering the reset label starts the timer only if it is not already running; leaving
            // it cancels the timer.
            if(resetRect.contains(lastX, lastY)) {
                if(resetTime < 0) {
                    resetTime = 0;
                }
            }
            else {
                resetTime = -1;
            }
        }
        else {
            // A release outside the producer area selects the tab it lands on; if it lands on no
            // tab, it counts as a click on the money, including releases on the reset label.
            if (wasClick && !wasInProd) {
                boolean found = false;
                for (int i=0; i<tabRects.size; i++) {
                    if (tabRects.get(i).contains(lastX, lastY)) {
                        found = true;
                        activeTab = i;
                    }
                }
                if(!found) {
                    onClick();
                }
            }
            // A release in the producer area without a drag is a purchase on the row under the
            // last touch point.
            if (wasClick && wasInProd && !wasDrag) {
                onProdClick(lastX, lastY);
            }
            // Fling scrolling slows by kineticScrollingVelocityDecrease per second and stops below
            // a tenth of that rate; with velocity 300, decrease 600 and delta 0.1, the list moves
            // 30 and the velocity drops to 240.
            if (Math.abs(kineticScrollingVelocity) > GameConsts.kineticScrollingVelocityDecrease * 0.1f) {
                prodOffset += kineticScrollingVelocity * delta;
                kineticScrollingVelocity = Math.signum(kineticScrollingVelocity) *
                        Math.max(0, Math.abs(kineticScrollingVelocity) - GameConsts.kineticScrollingVelocityDecrease * delta);
                clampProdOffset();
            }

            wasClick = false;
            wasInProd = false;
            wasDrag = false;
            // The sample time is preset past its window, so the first drag frame of the next touch
            // replaces the old velocity at once.
            kineticScrollingVelocitySampleTime = GameConsts.kineticScrollingSampleTime * 2;
            kineticScrollingVelocitySample = 0;
            // Lifting the finger always cancels a pending reset.
            resetTime = -1;
        }

        // A float's progress is (y - 50) / 100 clamped to 0..1, and its alpha is 1 minus that; it
        // rises 100 units per second, stays opaque until y passes 50 and counts as finished at
        // progress 0.95, near y = 145.
        for(int i=0; i<plusOnes.size; i++) {
            if(MathUtils.clamp((plusOnes.get(i).getY() - 50) / 100.0f, 0, 1) < 0.95f) {
                plusOnes.get(i).setColors(
                        GameConsts.fontColorTop.r,
                        GameConsts.fontColorTop.g,
                        GameConsts.fontColorTop.b,
                        1 - MathUtils.clamp((plusOnes.get(i).getY() - 50) / 100.0f, 0, 1));
                plusOnes.get(i).translate(0, 100 * delta);
            }
        }
        // Passive income is scaled by frame time, so it does not depend on frame rate.
        cookieCount += cookiesPerSecond * delta;
    }

    /**
     * Adds one click's worth of money and shows it as a rising "+ n $" text at the money total's
     * position.
     */
    public void onClick() {
        cookieCount += clicksPerClick;

        Assets.letterGothic256.setColor(GameConsts.fontColorTop);
        BitmapFontCache plusOne = null;
        // Each finished cache is cleared, and the last one found is reused; a new cache is added
        // only when none has finished.
        for(int i=0; i<plusOnes.size; i++) {
            if(MathUtils.clamp((plusOnes.get(i).getY() - 50) / 100.0f, 0, 1) > 0.95f) {
                plusOne = plusOnes.get(i);
                plusOne.clear();
            }
        }
        if(plusOne == null) {
            plusOne = new BitmapFontCache(Assets.letterGothic256);
            plusOnes.add(plusOne);
        }
        // getBounds measures with the font's current scale, which is whatever render last set.
        plusOne.addText("+ " + clicksPerClick + " $",
                GameConsts.screenWidth - Assets.letterGothic256.getBounds("+ " + clicksPerClick + " $").width - GameConsts.devScaleX * 50,
                GameConsts.screenHeight / 2 + Assets.letterGothic256.getBounds("+ " + clicksPerClick + " $").height / 2 +
                        GameConsts.screenHeight * GameConsts.cookieCountPos);
    }

    /**
     * Maps the touch height to a row: with y 300, offset -100 and devScaleY 1, (300 + 100) / 128 =
     * 3.125, so row 3; tab 0 buys and tab 1 upgrades, only when the money covers the price.
     */
    public void onProdClick(float x, float y) {
        int prod = (int)((y - prodOffset) / (128 * GameConsts.devScaleY));
        if(prod >= 0 && prod < producers.size) {
            if(activeTab == 0) {
                if(cookieCount >= producers.get(prod).getPrice()) {
                    cookieCount -= producers.get(prod).getPrice();
                    producers.get(prod).addCount(1);
                    smxstat.postActivity(100 + prod);
                }
            }
            else if(activeTab == 1) {
                if(cookieCount >= producers.get(prod).getUpgradePrice()) {
                    cookieCount -= producers.get(prod).getUpgradePrice();
                    producers.get(prod).addUpgradeCount(1);
                    smxstat.postActivity(200 + prod);
                }
            }
        }
        // Runs even when nothing was bought, keeping the rate and click value current.
        calcCPS();
    }

    public void render() {
        spriteBatch.begin();

        Assets.letterGothic256.setColor(GameConsts.fontColorTop);
        spriteBatch.draw(Assets.cookie,
                (GameConsts.screenWidth - 512 * GameConsts.devScaleX) / 2,
                (GameConsts.screenHeight * 1.5f - 512 * GameConsts.devScaleY) / 2,
                512 * GameConsts.devScaleX,
                512 * GameConsts.devScaleY);
        // This scale is the one the reset countdown is drawn at; the money branch replaces it.
        Assets.letterGothic256.setScale(GameConsts.devScaleX * 0.25f);

        if(resetTime < 0) {
            Assets.letterGothic256.setScale(1);
            String cookieCountString = (long) (cookieCount) + " $";
            // Padding to five characters is only for measuring: the scale makes the padded text
            // span devWidth - 100 at scale 1, so "7 $" sizes like "007 $" while longer totals
            // shrink to fit, and the unpadded text is drawn.
            while(cookieCountString.length() < 5) {
                cookieCountString = "0" + cookieCountString;
            }
            float cookieCountScale = (GameConsts.devWidth - 100) / Assets.letterGothic256.getBounds(cookieCountString).width;
            Assets.letterGothic256.setScale(GameConsts.devScaleX * cookieCountScale);
            cookieCountString = (long) (cookieCount) + " $";
            Assets.letterGothic256.draw(spriteBatch, cookieCountString,
                    GameConsts.screenWidth - Assets.letterGothic256.getBounds(cookieCountString).width - 50 * GameConsts.devScaleX,
                    GameConsts.screenHeight / 2 + Assets.letterGothic256.getBounds(cookieCountString).height / 2 +
                            GameConsts.screenHeight * GameConsts.cookieCountPos);
        }
        else {
            // Shows the whole seconds left, so a resetTime of 3.4 displays 6.
            Assets.letterGothic256.draw(spriteBatch, "reset in " + (long)(10 - resetTime) + " s",
                    GameConsts.screenWidth -
                    Assets.letterGothic256.getBounds("reset in " + (long)(10 - resetTime) + " s").width - 50 * GameConsts.devScaleX,
                            (GameConsts.screenHeight * 1.5f + Assets.letterGothic256.getBounds("reset in " + (long)(10 - resetTime) + " s").height) / 2);
        }

        // Finished floats are skipped, matching the pool rule in update.
        for(int i=0; i<plusOnes.size; i++) {
            if(MathUtils.clamp((plusOnes.get(i).getY() - 50) / 100.0f, 0, 1) < 0.95f) {
                plusOnes.get(i).draw(spriteBatch);
            }
        }

        Assets.letterGothic64.setColor(GameConsts.fontColorTop);
        Assets.letterGothic64.draw(spriteBatch, cookiesPerSecondString + " $/s",
                GameConsts.screenWidth - Assets.letterGothic64.getBounds(cookiesPerSecondString + " $/s").width - 10 * GameConsts.devScaleX,
                GameConsts.screenHeight * 0.5f + Assets.letterGothic64.getBounds(cookiesPerSecondString + " $/s").height
                + GameConsts.dispLine1 * GameConsts.devScaleY);

        Assets.letterGothic64.draw(spriteBatch, "reset",
                10, GameConsts.screenHeight * 0.5f + Assets.letterGothic64.getBounds("reset").height
                        + GameConsts.dispLine1 * GameConsts.devScaleY);

        for(int i=0; i<GameConsts.tabCount; i++) {
            // The active tab is drawn at full brightness and the others are dimmed.
            if(i == activeTab) {
                spriteBatch.setColor(1, 1, 1, 1);
            }
            else  {
                spriteBatch.setColor(0.25f, 0.25f, 0.25f, 1);
            }
            spriteBatch.draw(Assets.tabs.get(i),
                    GameConsts.screenWidth * i / GameConsts.tabCount,
                    GameConsts.screenHeight * 0.5f,
                    GameConsts.screenWidth / GameConsts.tabCount,
                    GameConsts.tabHeight * GameConsts.devScaleY);
        }
        spriteBatch.setColor(1, 1, 1, 1);

        if(activeTab == 0) {
            Assets.letterGothic64.setColor(GameConsts.fontColorActiveTab);
        }
        else {
            Assets.letterGothic64.setColor(GameConsts.fontColorBottom);
        }
        Assets.letterGothic64.draw(spriteBatch, "buy",
                10, GameConsts.screenHeight * 0.5f + Assets.letterGothic64.getBounds("buy").height
                    + GameConsts.dispLine2 * GameConsts.devScaleY);

        if(activeTab == 1) {
            Assets.letterGothic64.setColor(GameConsts.fontColorActiveTab);
        }
        else {
            Assets.letterGothic64.setColor(GameConsts.fontColorBottom);
        }
        Assets.letterGothic64.draw(spriteBatch, "upgrade",
                GameConsts.screenWidth - Assets.letterGothic64.getBounds("upgrade").width - 10 * GameConsts.devScaleX,
                GameConsts.screenHeight * 0.5f + Assets.letterGothic64.getBounds("upgrade").height
                        + GameConsts.dispLine2 * GameConsts.devScaleY);

        Assets.letterGothic64.setColor(GameConsts.fontColorBottom);
        // Flushing draws the top half before the clip is pushed, so those sprites are not cut off
        // by the producer scissors.
        spriteBatch.flush();

        ScissorStack.pushScissors(prodScissors);
        // Row i sits at i times 128 scaled units plus prodOffset and is dimmed when the money does
        // not cover the price for the active tab.
        for(int i=0; i<producers.size; i++) {
            if((cookieCount < producers.get(i).getPrice() && activeTab == 0) ||
                    (cookieCount < producers.get(i).getUpgradePrice() && activeTab == 1)) {
                spriteBatch.setColor(0.25f, 0.25f, 0.25f, 1);
            }
            else {
                spriteBatch.setColor(1, 1, 1, 1);
            }
            spriteBatch.draw(Assets.producers.get(i), 0, i * 128 * GameConsts.devScaleY + prodOffset, GameConsts.screenWidth, 128 * GameConsts.devScaleY);

            spriteBatch.setColor(1, 1, 1, 1);
            Assets.letterGothic64.draw(spriteBatch, producers.get(i).getCount() + " x " + producers.get(i).createsPerSecondString + " $/s",
                    GameConsts.screenWidth - Assets.letterGothic64.getBounds(producers.get(i).getCount() + " x " + producers.get(i).createsPerSecondString + " $/s").width
                            - 10 * GameConsts.devScaleX, i* 128  * GameConsts.devScaleY + prodOffset + GameConsts.prodLine2 * GameConsts.devScaleY);
            Assets.letterGothic64.draw(spriteBatch, producers.get(i).createsTotalPerSecondString + " $/s",
                    GameConsts.screenWidth - Assets.letterGothic64.getBounds(producers.get(i).createsTotalPerSecondString + " $/s").width
                            - 10 * GameConsts.devScaleX, i * 128  * GameConsts.devScaleY  + prodOffset + GameConsts.prodLine1 * GameConsts.devScaleY);
            Assets.letterGothic64.draw(spriteBatch, producers.get(i).getName(),
                    10 * GameConsts.devScaleX,  i * 128  * GameConsts.devScaleY + prodOffset + GameConsts.prodLine1 * GameConsts.devScaleY);
            // The price column shows the buy price on tab 0 and the upgrade price on the other
            // tab.
            Assets.letterGothic64.draw(spriteBatch, activeTab == 0 ?
                            producers.get(i).priceString : producers.get(i).upgradePriceString,
                    10 * GameConsts.devScaleX,  i * 128  * GameConsts.devScaleY + prodOffset + GameConsts.prodLine2 * GameConsts.devScaleY);
        }
        // Rows must be flushed while the clip is still pushed, otherwise they would be drawn
        // unclipped.
        spriteBatch.flush();
        ScissorStack.popScissors();

        spriteBatch.end();
    }
}

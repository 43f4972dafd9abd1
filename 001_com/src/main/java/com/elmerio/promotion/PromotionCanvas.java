package com.elmerio.promotion;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * White full-screen canvas. In ACTIVE, fire or any touch opens the promotion view with fixed
 * puzzle parameters.
 */
public final class PromotionCanvas extends Canvas implements Runnable {

    private static final int ACTIVE = 1;

    private int state;
    private PromotionView promotionView;
    private MIDlet midlet;

    /**
     * Colors are 0xRRGGBB ints, copied to the PromotionView when it opens.
     */
    public int accentColor = 0x023457;
    private int secondaryColor = 0x023457;
    private int textColor = 0xffffff;
    private int titleColor = 0xccd4d7;
    public int highlightColor = 0xdbedf9;

    public PromotionCanvas(MIDlet m) {
        setFullScreenMode(true);
        setAccentColor(accentColor);
        setHighlightColor(highlightColor);
        this.midlet = m;
    }

    /**
     * state must be ACTIVE before anything happens. In the initial state 0, paint draws
     * nothing and input is ignored.
     */
    final void activate() {
        this.state = ACTIVE;

        Thread t = new Thread(this);
        t.start();
    }

    protected final void paint(Graphics g) {
        switch (state) {
            case ACTIVE:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                break;
            default:
                break;
        }
    }

    public final void run() {
        while (true) {
            repaint();
            long frameStart = System.currentTimeMillis();
            // Holds each frame at least 83 ms, checking every 20 ms. That gives roughly 83–100 ms
            // per repaint, about 10–12 frames per second. Interruptions are ignored.
            while (System.currentTimeMillis() - frameStart < 83) {
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public final void setAccentColor(int color) {
        this.accentColor = color;
    }

    public final void openPromotion(final Canvas c, final MIDlet callerMidlet,
            String gameType, final String language,
            final String app_category, final String app_id) {
        // gameType is reused to hold the URL. Arguments are appended as given, so they must
        // already be valid in a query string, and app_store is left empty.
        // The server's address is the JAD setting Promotion-Host, by default the one written here.
        String host = callerMidlet.getAppProperty("Promotion-Host");
        gameType = "http://" + (host != null ? host : "203.0.113.10") + "/promotion/newpromotion1.aspx?screentype=1&categories_a="
                + gameType + "&language_a="
                + language
                + "&app_id="
                + app_id + "&app_store=";
        promotionView = new PromotionView(gameType, c, callerMidlet, app_category);
        promotionView.setAccentColor(this.accentColor);
        promotionView.setTitleColor(this.titleColor);
        promotionView.setHighlightColor(this.highlightColor);
        promotionView.setTextColor(this.textColor);
        promotionView.setSecondaryColor(this.secondaryColor);
        // The view is shown through this canvas's own midlet, not the callerMidlet argument.
        Display.getDisplay(midlet).setCurrent(promotionView);
    }

    protected final void keyPressed(int keycode) {
        final int gameAction = getGameAction(keycode);
        switch (state) {
            case ACTIVE:
                if (gameAction == FIRE)
                    openPromotion(this, midlet, "Puzzle", "English", "3", "101");
                break;
            default:
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        switch (state) {
            case ACTIVE:
                // Any touch opens the promotion except one at x or y of 0.
                if (x > 0 && y > 0) {
                    openPromotion(this, midlet, "Puzzle", "English", "3", "101");
                }
                break;
            default:
                break;
        }
    }
}

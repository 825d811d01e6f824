import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gunman at one of six fixed spots on the street. Its own loop keeps it down a while, then up and
 * firing a while, then down again; a hit puts it down for a moment.
 */
public final class Enemy extends Sprite implements Runnable {

    // Spot 1..6 by index. GameLevel paints 4 and 5 first, then 6 and 3, then 1 and 2, so 4 and 5
    // are the farthest and 1 and 2 the nearest.
    private static final int[] SPOT_X = {0, 12, 148, 44, 20, 136, 112};
    private static final int[] SPOT_Y = {0, 92, 88, 60, 30, 30, 60};
    private static final int WIDTH = 20, HEIGHT = 32;
    // how long a hit keeps it down
    private static final int HIT_DOWN_TIME = 600;

    // taken by GameLevel until setActive(false)
    boolean inUse = true;
    // set by GameLevel when a hit is scored, cleared each time the enemy comes up
    boolean counted;
    private int spot;
    // Each level shortens both phases: down about 1600, 1200 or 800 ms, up 2400, 1800 or 1200 ms.
    private int downTime, upTime;
    private long phaseEnd;
    private Random random = new Random();
    private Image image;

    public Enemy(int spot, int level) {
        this.spot = spot;
        x = SPOT_X[spot];
        y = SPOT_Y[spot];
        downTime = 2000 - 400 * level;
        upTime = 3000 - 600 * level;
        phaseEnd = System.currentTimeMillis() + nextDownTime();
        try {
            image = Image.createImage("/enemy.png");
        } catch (Exception ex) {
        }
    }

    // between half and one and a half downTime, so two enemies don't rise together
    private int nextDownTime() {
        return downTime / 2 + random.nextInt(downTime);
    }

    public final void run() {
        while (isRunning) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (isRunning && now >= phaseEnd) {
                    if (visible) {
                        visible = false;
                        phaseEnd = now + nextDownTime();
                    } else {
                        visible = true;
                        counted = false;
                        phaseEnd = now + upTime;
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Stopped, the enemy is hidden, fires no more and leaves its spot free.
     */
    final synchronized void setActive(boolean active) {
        inUse = active;
        setRunning(active);
        if (!active) {
            visible = false;
        }
    }

    // the spot, 1..6
    final int getSpot() {
        return spot;
    }

    final boolean isFiring() {
        return visible;
    }

    /**
     * A hit is the crosshair's rectangle overlapping the enemy's while it is up; it puts the enemy
     * down.
     */
    final synchronized boolean checkHit(Item crosshair, Image crosshairImage) {
        if (visible && crosshair.x < x + WIDTH && x < crosshair.x + crosshairImage.getWidth()
                && crosshair.y < y + HEIGHT && y < crosshair.y + crosshairImage.getHeight()) {
            visible = false;
            phaseEnd = System.currentTimeMillis() + HIT_DOWN_TIME;
            return true;
        }
        return false;
    }

    final void draw(Graphics g) {
        if (visible) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

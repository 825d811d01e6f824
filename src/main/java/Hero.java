/*
 * Animates the player's sprite on its own thread. Each 100 ms pass of run turns a pending frame
 * request into a lane-dependent shot that spends one ammo. Once ammo hits zero, run switches to
 * state 1, which plays the attack frames and refills ammo to 20. draw reads the images,
 * coordinates and flags that run sets, so it shows whatever run last produced. takeDamage may come
 * from another thread; it and run share the hurt flag and timer under the object's lock. Set lane
 * with chooseLane before requestFrameUpdate, since run reads lane only when it sees the request.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite implements Runnable {

    // hero`s current state; 1 means out of ammo (plays the attack frames and refills ammo)
    int state;
    // lane: 0 left, 1 middle, 2 right
    int lane;
    /**
     * True while animateFrames or playAttack steps through frames; draw paints the active frame
     * only then, and animateFrames ignores a request that arrives while it is set.
     */
    boolean animating = false;
    boolean hurt = false;
    /**
     * When false, running out of ammo never switches to state 1, so ammo simply stays at zero.
     */
    boolean canDie = true;
    /**
     * Set by requestFrameUpdate and cleared by run after it has played the request, so several
     * requests within one pass collapse into one shot.
     */
    boolean frameDirty = false;
    // frame coordinates
    int frameX, frameY;
    // health, hurtTimer, ammo 
    int health;
    int hurtTimer;
    int ammo;
    // current basic hero image;
    Image currentImage;
    // idle frame, active frame, hurt overlay, ammo icon
    Image idleImage, frame, hurtImage, ballIcon;
    // per-lane frames, played while ammo lasts
    Image[] leftWalkFrames;
    Image[] midWalkFrames;
    Image[] rightWalkFrames;
    // frames for attacking
    Image[] attackFrames;
    // per-lane aiming frames
    Image[] aimFrames;
    // frames currently played, lane dependent
    Image[] activeFrames;

    /** 
     * Creates the Hero and loads its frames
     */
    public Hero() {
        state = 0;
        lane = 1;
        // Loading stops at the first failing image, leaving it and every later entry null; reset
        // still runs either way.
        try {
            leftWalkFrames = new Image[2];
            leftWalkFrames[0] = Image.createImage("/lh0.png");
            leftWalkFrames[1] = Image.createImage("/lh1.png");

            midWalkFrames = new Image[2];
            midWalkFrames[0] = Image.createImage("/mh0.png");
            midWalkFrames[1] = Image.createImage("/mh1.png");

            rightWalkFrames = new Image[2];
            rightWalkFrames[0] = Image.createImage("/rh0.png");
            rightWalkFrames[1] = Image.createImage("/rh1.png");

            attackFrames = new Image[3];
            attackFrames[0] = Image.createImage("/goodman4.png");
            attackFrames[1] = Image.createImage("/goodman5.png");
            attackFrames[2] = Image.createImage("/goodman4.png");

            aimFrames = new Image[3];
            aimFrames[0] = Image.createImage("/goodman0.png");
            aimFrames[1] = Image.createImage("/goodman1.png");
            aimFrames[2] = Image.createImage("/goodman2.png");

            idleImage = Image.createImage("/goodman3.png");
            hurtImage = Image.createImage("/red.png");
            ballIcon = Image.createImage("/ball.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        reset();
    }

    /**
     * Starts with 20 health and the same 20 ammo, matching the refill amount in playAttack.
     */
    final void reset() {
        health = 20;
        ammo = health;
    }

    /**
     * Ignored while in state 1, so the out-of-ammo attack cannot be cut short; playAttack leaves
     * state 1 by assigning 0 directly.
     */
    final void setState(int st) {
        if (this.state != 1) {
            this.state = st;
        }
    }

    final void requestFrameUpdate() {
        frameDirty = true;
    }

    // choosing position
    final int chooseLane(int mx) {
        // The three tests cover every x with no overlap: 64 gives lane 0, 65 to 105 give lane 1,
        // 106 gives lane 2.
        if (mx >= 65 && mx <= 105) {
            lane = 1;
        }
        if (mx < 65) {
            lane = 0;
        }
        if (mx > 105) {
            lane = 2;
        }
        return lane;
    }

    /**
     * Runs on the hero's thread and blocks it for 100 ms per frame, 200 ms for the two walk
     * frames, during which the hurt countdown in run also pauses.
     */
    private void animateFrames() {
        if (!animating) {
            animating = true;
            switch (lane) {
                case 0:
                    activeFrames = leftWalkFrames;
                    frameX = 55;
                    frameY = 120;
                    break;
                case 1:
                    activeFrames = midWalkFrames;
                    frameX = 96;
                    frameY = 112;
                    break;
                case 2:
                    frameX = 128;
                    frameY = 115;
                    activeFrames = rightWalkFrames;
                    break;
            }
            // if ammo is ok
            if (ammo != 0) {
                // Ammo is spent before the frames play and only when nonzero; at zero the request
                // shows no walk frames and costs nothing.
                --ammo;
                for (int i = 0; i < activeFrames.length; i++) {
                    frame = activeFrames[i];
                    try {
                        Thread.sleep(100);
                    } catch (Exception exc) {
                    }
                }
            }
            animating = false;
        }
    }

    final boolean isReady() {
        if (state == 0 || state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the hero's thread for 1.2 s, three frames at 400 ms each, before refilling ammo and
     * returning to state 0.
     */
    private void playAttack() {
        animating = true;
        for (int i = 0; i < attackFrames.length; i++) {
            frame = attackFrames[i];
            try {
                Thread.sleep(400);
            } catch (Exception exc) {
            }
        }
        this.ammo = 20;
        this.state = 0;
        animating = false;
    }

    final void draw(Graphics g) {
        //paint basic frame

        if (state != 1) {
            // Skipped in state 1 so only the attack frame, at its own fixed spot, shows.
            g.drawImage(currentImage, 40, 110, Graphics.TOP | Graphics.LEFT);
        }
        // Paint ACTIVE FRAME, like running, attacking
        if (animating) {
            if (state == 1) {
                g.drawImage(frame, 25, 105, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(frame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // paint ammo at the bottom corner
        g.setColor(0xff9933);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // A one-digit count starts 8 px further right so both widths end near the X at 155: 5 is
        // drawn from 145, 20 from 137.
        if (ammo < 10) {
            g.drawString(ammo + "", 145, 187, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(ammo + "", 137, 187, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("X", 155, 187, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ballIcon, 165, 185, Graphics.LEFT | Graphics.TOP);
        // paint hurt overlay
        if (hurt) {
            g.drawImage(hurtImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void run() {
        while (isRunning) {
            // Checked before the frame request, so a pass that spends the last ammo enters state 1
            // only on the next pass.
            if (ammo == 0 && canDie) {
                this.state = 1;
            }
            // The aiming image stays up while animateFrames plays the shot; in state 0 the branch
            // below swaps back to the idle image right after.
            if (frameDirty) {
                // lane-dependent aiming frame
                switch (lane) {
                    case 0:
                        currentImage = aimFrames[0];
                        break;
                    case 1:
                        currentImage = aimFrames[1];
                        break;
                    case 2:
                        currentImage = aimFrames[2];
                        break;
                }

                // if ammo is ok.. shoot, run to action
                animateFrames();

                // clear the request
                frameDirty = false;
            }

            // if just idle (pause) just set normal idle image
            if (this.state == 0) {
                currentImage = idleImage;
            } // out of ammo
            else if (this.state == 1) {
                // The whole attack runs inside this pass, so run does nothing else, including the
                // hurt countdown, until it ends.
                playAttack();
            }
            else if (this.state == 3) {
                switch (lane) {
                    case 0:
                        currentImage = aimFrames[0];
                        break;
                    case 1:
                        currentImage = aimFrames[1];
                        break;
                    case 2:
                        currentImage = aimFrames[2];
                        break;
                }
            }
            // The red overlay lasts 3 passes, about 300 ms; each takeDamage restarts the count.
            // Both hold the lock, so a restart from the game's thread is not lost here.
            synchronized (this) {
                if (hurt) {
                    --hurtTimer;
                    if (hurtTimer == 0) {
                        hurt = false;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (Exception exc) {
            }
        }
    }

    public final int getHealth() {
        return this.health;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Health has no lower bound here and can go below zero; callers read it back through
     * getHealth.
     */
    public final synchronized void takeDamage(int amount) {
        health -= amount;
        hurt = true;
        hurtTimer = 3;
    }
}

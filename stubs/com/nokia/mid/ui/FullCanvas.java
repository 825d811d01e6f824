package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a Canvas that puts
 * itself in full-screen mode, with the codes of the two soft keys as MicroEmulator hands them to
 * keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    // left soft key
    public static final int KEY_SOFTKEY1 = -6;
    // right soft key
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

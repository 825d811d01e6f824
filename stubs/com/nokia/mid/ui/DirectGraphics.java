package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's extended graphics type, which no registry serves. The game only
 * asks for it and calls none of its members.
 */
public interface DirectGraphics {
}

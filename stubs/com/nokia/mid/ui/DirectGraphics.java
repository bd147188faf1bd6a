/*
 * Stand-in for the Nokia UI API that a Nokia phone provides (com.nokia.mid.ui.DirectGraphics).
 * Not the game's code: a small working replacement for the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Extra drawing on top of a MIDP Graphics. */
public interface DirectGraphics {

    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** Draws the image at (x, y) by the MIDP anchor, changed as manipulation says. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

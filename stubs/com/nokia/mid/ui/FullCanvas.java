/*
 * Stand-in for the Nokia UI API that a Nokia phone provides (com.nokia.mid.ui.FullCanvas).
 * Not the game's code: a small working replacement for the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen, without a title or soft-key labels. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

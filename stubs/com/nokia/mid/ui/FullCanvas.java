/*
 * Stand-in for Nokia's FullCanvas, which no registry serves: a Canvas shown full screen, with
 * nothing more than GameCanvas reaches.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

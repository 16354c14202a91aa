/*
 * Starts the rally game by building its canvas, and on shutdown clears the screen before the
 * canvas saves its settings and best times.
 */
package com.sellaza.games.XRally;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XRallyMain extends MIDlet {

    RallyCanvas game;

    protected void startApp() throws MIDletStateChangeException {
        System.gc();
        // MIDP calls startApp again after each resume from pause, so every resume builds a fresh
        // canvas.
        game = new RallyCanvas(this);
    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
        game.saveSettings();
        game.saveBestTimes();
    }

}

package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet: creates the game's canvas on the first start, and saves through it at the end. */
public class MonkeyApp extends MIDlet {
    private boolean started;
    private boolean destroyed;

    public MonkeyApp() {
    }

    protected void startApp() {
        // startApp runs again each time the app resumes from a pause. This flag keeps the canvas
        // from being created, shown and started a second time.
        if (this.started) {
            return;
        }
        this.started = true;
        GameCanvas.create(this);
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.init();
        canvas.start();
    }

    protected void pauseApp() {
    }

    // Public: the game loop calls it once the canvas stops running
    public void destroyApp(boolean unconditional) {
        // Both the game loop and the platform can call this. The flag makes shutdown and
        // notifyDestroyed run only once.
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        GameCanvas.getInstance().shutdown();
        this.notifyDestroyed();
    }
}

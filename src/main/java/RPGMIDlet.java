import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The start: the host creates this MIDlet, which shows the one GameCanvas. */
public final class RPGMIDlet extends MIDlet {
    static RPGMIDlet instance;

    private GameCanvas canvas;

    public RPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // After a pause the same canvas is shown again, so the game goes on where it was.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // The emulator pauses without hiding the canvas. An empty screen in its place makes the
        // host hide it, so the game stops its music until startApp shows it again.
        Display.getDisplay(this).setCurrent(new Form(""));
    }

    /** Called by the game loop on quit, and by the host. */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

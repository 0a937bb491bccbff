/*
 * MIDlet lifecycle: the constructor creates the canvas and starts MainCanvas.gameThread, startApp
 * shows the canvas, pauseApp calls hideNotify before pausing, and destroyApp calls
 * MainCanvas.stopThread and clears the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static MainCanvas screen;
    public static Display display;



    public final void startApp() {
        display.setCurrent(screen);
    }

    public final void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            MainCanvas.stopThread();
        }
        // Cleared after stopThread so that a later pauseApp skips hideNotify.
        screen = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }



   public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            screen = new MainCanvas(this);
            // Any exception here is only printed.
            MainCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

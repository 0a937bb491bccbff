/*
 * Runs the MIDlet lifecycle: the constructor builds a MainScreen and starts its static thread,
 * startApp shows it, pauseApp hides it, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    private static MIDlet midlet;
    public static MainScreen screen;
    public static Display display;

    public final void startApp() {
        display.setCurrent(screen);
    }

    public final void pauseApp() {
        // The screen stays null if the MainScreen constructor threw.
        if (screen != null) {
            screen.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        MainScreen.shutdown();
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public Main() {
        midlet = this;
        display = Display.getDisplay(this);
        try {
            screen = new MainScreen(this);
            // The thread starts only if constructing the screen succeeded.
            MainScreen.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

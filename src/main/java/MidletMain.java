/*
 * MIDlet lifecycle: the constructor publishes itself and the Display in static fields, builds the
 * game canvas and starts its thread; startApp shows the canvas, pauseApp hides it, and destroyApp
 * shuts the game down and clears the statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletMain extends MIDlet {
	public static GameScreen gameCanvas;
	public static Display display;
	public static MIDlet midlet;

	public final void startApp() {
		display.setCurrent(gameCanvas);
	}

	public final void pauseApp() {
		if (gameCanvas != null)
			gameCanvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(final boolean unconditional) {
		// Skipped when construction failed and no canvas exists.
		if (gameCanvas != null)
			GameScreen.shutdown();
		gameCanvas = null;
		if (display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void shutdown() {
		destroyApp(false);
	}

	public MidletMain() {
		midlet = this;
		display = Display.getDisplay(this);
		// A failure here is only printed, which can leave gameCanvas null.
		try {
			gameCanvas = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch (final Exception error) {
			error.printStackTrace();
		}
	}
}

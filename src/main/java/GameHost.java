/*
 * Runs the game as a MIDlet. The constructor builds the canvas and starts its game thread,
 * startApp shows the canvas, pauseApp forwards hideNotify, and destroyApp stops the game and
 * clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameHost extends MIDlet {
	public static GameCanvas canvas;
	public static Display display;

	public final void startApp() {
		display.setCurrent(canvas);
	}

	public final void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(final boolean unconditional) {
		if (canvas != null)
			GameCanvas.stopGame();
		// With canvas null, a later pauseApp or destroyApp skips the canvas.
		canvas = null;
		if (display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void shutdown() {
		destroyApp(false);
	}

	public GameHost() {
		display = Display.getDisplay(this);
		try {
			canvas = new GameCanvas(this);
			// Started here, not in startApp, because startApp runs again after each pause.
			GameCanvas.gameThread.start();
		} catch (final Exception error) {
			error.printStackTrace();
		}
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	
	public static Display  display = null;
	public static GameView canvas  = null;

	/**
	 * Shows the game canvas.
	 */
	public final void startApp() {
		display.setCurrent(canvas);
	}

	/**
	 * Pauses the MIDlet, notifying the canvas that it is hidden.
	 */
	public final void pauseApp() {
		if (null != canvas)
			canvas.hideNotify();
		notifyPaused();
	}

	/**
	 * Stops the game, releases the canvas and the display, and destroys the MIDlet.
	 */
	public final void destroyApp(boolean unconditional) {
		// Both fields are nulled afterwards, so a repeated call skips stopping the game and
		// resetting the display.
		if (null != canvas)
			GameView.destroy();
		canvas = null;
		if (null != display)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	/**
	 * Quit the MIDlet.
	 *
	 * Destroy the MIDlet.
	 */
	public final void quit() {
		destroyApp(false);
	}

	/**
	 * Constructs a new GameMidlet object.
	 *
	 * Creates the GameView and starts the game thread.
	 */
	public GameMidlet() {
		display = Display.getDisplay(this);
		try {
			// If this throws, canvas stays null and the thread is never started, so pauseApp and
			// destroyApp check for null.
			canvas = new GameView(this);
			GameView.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

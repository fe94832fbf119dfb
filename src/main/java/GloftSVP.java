/*
 * Starts the game once: the first startApp publishes this MIDlet and its Display in the statics,
 * hands the version bytes to GameCanvas and shows a new canvas; later startApp calls only redraw
 * that canvas, and pauseApp asks for a refresh.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and shows it. GameCanvas reaches the running MIDlet and
 * its display through the two statics.
 */
public final class GloftSVP extends MIDlet {

	static GloftSVP midlet;
	static Display display;
	private GameCanvas canvas;

	protected void startApp() {
		// A resumed MIDlet only redraws the canvas it already has.
		if (canvas != null) {
			canvas.refreshScreen();
			return;
		}
		midlet = this;
		display = Display.getDisplay(this);
		// Text 29 shows the version digits, e.g. bytes 0, 2 and 4 of "1.0.3".
		String version = getAppProperty("MIDlet-Version");
		if (version != null)
			GameCanvas.codeDigits = version.getBytes();
		canvas = new GameCanvas();
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
		GameCanvas.requestRefresh();
	}

	protected void destroyApp(boolean unconditional) {
		// Ends at once, whatever unconditional says; nothing is saved here.
		notifyDestroyed();
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the single game canvas on the first start; the canvas runs everything
 * else and calls destroyApp when the game exits.
 */
public final class Init extends MIDlet {
	private MainCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas(this, Display.getDisplay(this));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}

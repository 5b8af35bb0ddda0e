/*
 * Ties the MIDlet lifecycle to one GameCanvas. The first startApp creates it, shows it and runs it
 * on a new thread, and later starts call showNotify. Pausing calls hideNotify, and destroying
 * calls shutdown before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	public cMIDlet() {
		cMIDlet.instance = this;
	}

	public void startApp() {
		if (cMIDlet.gameCanvas == null) {
			cMIDlet.gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(cMIDlet.gameCanvas);
			new Thread(cMIDlet.gameCanvas).start();
		} else {
			cMIDlet.gameCanvas.showNotify();
		}
	}

	public void pauseApp() {
		cMIDlet.gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		cMIDlet.gameCanvas.shutdown();
		notifyDestroyed();
	}

	public static long seed = 0x12345678L;
	public static cMIDlet instance;
	public static GameCanvas gameCanvas;
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets up PyramidCanvas.canvas and its off-screen image PyramidCanvas.buffer, and
 * hands the host's commands and pauses to the game loop in PyramidCanvas.play().
 */
public class FW extends MIDlet implements CommandListener {

	public static FW midlet;
	// The rules screen.
	public static Form rules;
	// The Displayable on show.
	public static Displayable current;
	// The Command chosen last; PyramidCanvas reads and clears it.
	public static Command lastcommand;
	// Nonzero while the host has paused the MIDlet.
	public static int paused;

	public void startApp() {
		paused = 0;
		if (midlet != null) {
			return;
		}
		midlet = this;
		PyramidCanvas.canvas = new PyramidCanvas();
		PyramidCanvas.buffer = Image.createImage(PyramidCanvas.canvas.getWidth(),
				PyramidCanvas.canvas.getHeight());
		PyramidCanvas.graphics = PyramidCanvas.buffer.getGraphics();
		rules = new Form("");
		rules.setCommandListener(this);
		PyramidCanvas.canvas.setCommandListener(this);
		current = PyramidCanvas.canvas;
		Display.getDisplay(this).setCurrent(PyramidCanvas.canvas);
		new Thread(PyramidCanvas.canvas).start();
	}

	public void pauseApp() {
		paused = 1;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public synchronized void commandAction(Command c, Displayable d) {
		lastcommand = c;
	}
}

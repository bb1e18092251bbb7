import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image and text helpers of PyramidCanvas.
 */
public class Util {

	// A new Image of a region of PyramidCanvas.buffer.
	public static Image subimage(int x, int y, int w, int h) {
		return Image.createImage(PyramidCanvas.buffer, x, y, w, h, Sprite.TRANS_NONE);
	}

	// 0 for a text that is no number.
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

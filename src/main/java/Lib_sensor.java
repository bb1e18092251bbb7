/**
 * The pointer as PyramidCanvas.play() reads it. PyramidCanvas's pointerPressed and
 * pointerReleased set it.
 */
public class Lib_sensor {

	// 1 while the pointer is down, else 0.
	public static int state;
	// Where the pointer last went down.
	public static int x;
	public static int y;

	public static void init() {
		state = 0;
	}

	public static int pointer_state() {
		return state;
	}

	public static int pointer_pressed_x() {
		return x;
	}

	public static int pointer_pressed_y() {
		return y;
	}
}

/*
 * Runs the game in MicroEmulator's headless host and steers it from the test thread, calling the
 * canvas's key and pointer handlers and FW.commandAction directly, then polling PyramidCanvas's
 * static fields until the play() loop has acted. Each test inherits the board, height and
 * selection the previous one left: test 6 ends on 19 rows with cell 1 selected, which tests 8 and
 * 9 rely on. Tests 10 to 12 call the static board methods and overwrite fields directly, with no
 * loop left to race them.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.microemu.app.Headless;

/**
 * Starts FW once in MicroEmulator's headless host and drives it as the emulator does, job after
 * job; the rules tests run last, once Quit has ended the game loop. A test that hangs fails after
 * a minute. The default device has a 176x220 screen: on 4 rows the cells are 44x38 and the
 * pyramid starts at y 34.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class GameTest {

	/**
	 * The board paintpyramid builds on 4 rows: blue cells 1 to 3, green 4, 7 and 8 bottom-left,
	 * red 6, 9 and 10 bottom-right, white 5 in the centre. init rebuilds it on every resize.
	 */
	static final int[] BOARD = { 3, 3, 3, 2, 0, 1, 2, 2, 1, 1 };
	static Thread game;

	@BeforeAll
	static void startGame() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "FW" });
		// play() zeroes lastactiontime and init sets it from the clock once the first board is
		// drawn.
		waitFor("the board", () -> PyramidCanvas.lastactiontime != 0);
		// The thread inside PyramidCanvas.play is the game loop; test 9 joins it to see the loop
		// end.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("PyramidCanvas") && e.getMethodName().equals("play")) {
					game = t;
				}
			}
		}
	}

	/**
	 * Polls every 10 ms and fails after 10 s, inside the class's one-minute limit.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static int[] board() {
		return Arrays.copyOfRange(PyramidCanvas.pyramid, 1, PyramidCanvas.lastnum + 1);
	}

	/**
	 * lastkey survives the immediate release until the loop reads it, so each call counts as one
	 * press, while heldkey is cleared at once.
	 */
	static void key(int keyCode) {
		PyramidCanvas.canvas.keyPressed(keyCode);
		PyramidCanvas.canvas.keyReleased(keyCode);
	}

	/**
	 * Waiting on the expected cell both syncs with the loop and checks the move.
	 */
	static void action(int gameAction, int selected) throws InterruptedException {
		key(PyramidCanvas.canvas.getKeyCode(gameAction));
		waitFor("cell " + selected, () -> PyramidCanvas.selected == selected);
	}

	/**
	 * py is the signal because checkclick may replace px with an icon code, while py keeps the
	 * pressed y.
	 */
	static void press(int x, int y) throws InterruptedException {
		PyramidCanvas.canvas.pointerPressed(x, y);
		waitFor("the press", () -> PyramidCanvas.py == y);
	}

	static void release() throws InterruptedException {
		PyramidCanvas.canvas.pointerReleased(0, 0);
		waitFor("the release", () -> PyramidCanvas.px == -1);
	}

	static void tap(int x, int y) throws InterruptedException {
		press(x, y);
		release();
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		PyramidCanvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	@Order(1)
	void startPaintsTheBoardOfFourRows() {
		assertEquals(4, PyramidCanvas.pyramidheight);
		assertArrayEquals(BOARD, board());
		// Each point is 25 px into a cell at its centre column: cell 1 at x 66..110 from y 34,
		// cells 7 and 10 on row 4 from y 148, cell 5 on row 3 from y 110.
		assertEquals(0x0000FF, pixel(88, 59));
		assertEquals(0x00FF00, pixel(22, 173));
		assertEquals(0xFF0000, pixel(154, 173));
		assertEquals(0xFFFFFF, pixel(88, 135));
		assertEquals(0x6F6F6F, pixel(0, 0));
		assertEquals(0x6F6F6F, pixel(165, 0));
	}

	@Test
	@Order(2)
	void arrowsMoveTheSelectionAndWrap() throws Exception {
		assertEquals(1, PyramidCanvas.selected);
		// UP from the apex wraps to firstinrow(4) = 7; DOWN from 7, index 0 of the bottom row,
		// wraps to lastinrow(1) = 1.
		action(Canvas.UP, 7);
		action(Canvas.RIGHT, 8);
		action(Canvas.LEFT, 7);
		action(Canvas.DOWN, 1);
	}

	@Test
	@Order(3)
	void fireAndSelectMirrorAtTheSelectedCell() throws Exception {
		key(PyramidCanvas.canvas.getKeyCode(Canvas.FIRE));
		int[] flipped = { 3, 3, 3, 1, 0, 2, 1, 1, 2, 2 };
		waitFor("FIRE", () -> Arrays.equals(flipped, board()));
		// Select goes through FW.lastcommand, read at the end of one pass and acted on in the
		// next; a second mirror at cell 1 restores the board.
		FW.midlet.commandAction(PyramidCanvas.cmdselect, PyramidCanvas.canvas);
		waitFor("Select", () -> Arrays.equals(BOARD, board()));
	}

	@Test
	@Order(4)
	void tapMirrorsInATriangleAndNotInAGap() throws Exception {
		tap(88, 135);
		assertEquals(5, PyramidCanvas.selected);
		int[] mirrored = { 3, 2, 1, 3, 0, 3, 2, 1, 2, 1 };
		assertArrayEquals(mirrored, board());
		// x 44 borders cells 7 and 8; the scan picks 8, and 7 px below the row top the point lies
		// left of 8's slanted edge, so nothing is mirrored, and py above 10 rules out the icons.
		tap(44, 155);
		assertEquals(5, PyramidCanvas.selected);
		assertArrayEquals(mirrored, board());
	}

	@Test
	@Order(5)
	void shuffleIconShufflesWhileHeld() throws Exception {
		int[] before = board();
		// x 35 falls only in the icon box 30..40, giving -3, which shuffles each pass until the
		// release resets px.
		press(35, 5);
		waitFor("a shuffle", () -> !Arrays.equals(before, board()));
		release();
		int[] after = board();
		Thread.sleep(300);
		assertArrayEquals(after, board());
	}

	@Test
	@Order(6)
	void starAndPoundResizeWithinFourAndTwenty() throws Exception {
		action(Canvas.DOWN, 8);
		// 4 - 1 is clamped back to 4, yet init still repaints BOARD.
		key('*');
		waitFor("a new board", () -> Arrays.equals(BOARD, board()));
		assertEquals(4, PyramidCanvas.pyramidheight);
		for (int h = 5; h <= 20; h++) {
			final int height = h;
			key('#');
			waitFor(h + " rows", () -> PyramidCanvas.pyramidheight == height);
		}
		action(Canvas.DOWN, 2);
		// 21 is clamped to 20; init resetting the selection from 2 to 1 shows it ran.
		key('#');
		waitFor("a new board", () -> PyramidCanvas.selected == 1);
		assertEquals(20, PyramidCanvas.pyramidheight);
		assertEquals(210, PyramidCanvas.lastnum);
		// A key is read only once the new board is done.
		action(Canvas.DOWN, 2);
		press(5, 5);
		waitFor("19 rows", () -> PyramidCanvas.pyramidheight == 19);
		release();
	}

	@Test
	@Order(7)
	void helpShowsTheRulesAndBackReturns() throws Exception {
		Display display = Display.getDisplay(FW.midlet);
		// showrules loops inside play() until Back arrives, so the game waits there.
		FW.midlet.commandAction(PyramidCanvas.cmdhelp, PyramidCanvas.canvas);
		// showrules sets FW.current just after the display, so the test waits for both.
		waitFor("the rules", () -> display.getCurrent() == FW.rules && FW.current == FW.rules);
		assertEquals("Alden's Pyramid", FW.rules.getTitle());
		assertEquals(2, FW.rules.size());
		FW.midlet.commandAction(PyramidCanvas.cmdback, FW.rules);
		waitFor("the board",
				() -> display.getCurrent() == PyramidCanvas.canvas && FW.current == PyramidCanvas.canvas);
	}

	@Test
	@Order(8)
	void pauseHoldsTheLoopUntilStartApp() throws Exception {
		assertEquals(1, PyramidCanvas.selected);
		// The 200 ms lets the loop reach its paused wait, so the key stays unread in lastkey.
		// startApp only clears paused, as midlet is already set, and the loop wakes within its 1 s
		// sleep.
		FW.midlet.pauseApp();
		Thread.sleep(200);
		key(PyramidCanvas.canvas.getKeyCode(Canvas.DOWN));
		Thread.sleep(1500);
		assertEquals(1, PyramidCanvas.selected);
		assertNotEquals(0, PyramidCanvas.lastkey);
		FW.midlet.startApp();
		waitFor("the move", () -> PyramidCanvas.selected == 2);
	}

	@Test
	@Order(9)
	void crossIconSavesTheHeightAndQuits() throws Exception {
		// x 170 lies in the cross box 165..175; the -2 code ends the loop, which stores the height
		// before destroyApp.
		PyramidCanvas.canvas.pointerPressed(170, 5);
		game.join(10000);
		assertFalse(game.isAlive());
		PyramidCanvas.canvas.pointerReleased(0, 0);
		RecordStore rs = RecordStore.openRecordStore("height", false);
		// In the fresh in-memory store, record 1 was added as "4" at start and now holds the 19
		// rows test 6 left.
		assertEquals("19", new String(rs.getRecord(1)));
	}

	@Test
	@Order(10)
	void rowFirstAndLastAtTheEndsOfRows() throws Exception {
		assertEquals(1, PyramidCanvas.row(1));
		assertEquals(2, PyramidCanvas.row(2));
		assertEquals(2, PyramidCanvas.row(3));
		assertEquals(3, PyramidCanvas.row(4));
		assertEquals(4, PyramidCanvas.row(10));
		// 190 = lastinrow(19) needs the exact root of 8*190+1 = 1521 = 39*39.
		assertEquals(19, PyramidCanvas.row(190));
		assertEquals(20, PyramidCanvas.row(191));
		assertEquals(20, PyramidCanvas.row(210));
		assertEquals(191, PyramidCanvas.firstinrow(20));
		assertEquals(210, PyramidCanvas.lastinrow(20));
	}

	@Test
	@Order(11)
	void mirrorAndRotateOnFourRows() throws Exception {
		PyramidCanvas.pyramidheight = 4;
		PyramidCanvas.lastnum = 10;
		int[] cells = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		System.arraycopy(cells, 0, PyramidCanvas.pyramid, 1, 10);
		// mirror(1) reverses all of rows 2 to 4 and a second call undoes it; mirror(2) reverses
		// 4..5 and 7..9; mirror(10) is on the last row, so it changes nothing.
		PyramidCanvas.mirror(1);
		assertArrayEquals(new int[] { 1, 3, 2, 6, 5, 4, 10, 9, 8, 7 }, board());
		PyramidCanvas.mirror(1);
		PyramidCanvas.mirror(2);
		assertArrayEquals(new int[] { 1, 2, 3, 5, 4, 6, 9, 8, 7, 10 }, board());
		PyramidCanvas.mirror(2);
		PyramidCanvas.mirror(10);
		assertArrayEquals(cells, board());
		// Cell 10 took the contents of cell 1, so 10 is returned; three turns restore the board.
		assertEquals(10, PyramidCanvas.rotatepyramid(1));
		assertArrayEquals(new int[] { 7, 8, 4, 9, 5, 2, 10, 6, 3, 1 }, board());
		PyramidCanvas.rotatepyramid(1);
		PyramidCanvas.rotatepyramid(1);
		assertArrayEquals(cells, board());
	}

	@Test
	@Order(12)
	void checkclickMissesOutsideTheTriangleInsideItsBox() throws Exception {
		PyramidCanvas.pyramidheight = 4;
		PyramidCanvas.lastnum = 10;
		PyramidCanvas.inittriangles();
		// Cell 1's box spans x 66..110; 19 px down its drawn row spans x 77..98.
		PyramidCanvas.py = 53;
		// At dy 19 the local test allows px - x from 19/1.732 ≈ 10.97 to 57/1.732 ≈ 32.9, so 76
		// (10) and 99 (33) both miss; px unchanged shows no icon code was set.
		for (int x : new int[] { 76, 99 }) {
			PyramidCanvas.selected = 5;
			PyramidCanvas.px = x;
			PyramidCanvas.checkclick();
			assertEquals(5, PyramidCanvas.selected, "x " + x);
			assertEquals(x, PyramidCanvas.px);
		}
	}
}

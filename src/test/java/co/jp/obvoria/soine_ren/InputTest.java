/*
 * Feeds touch and key events through the activity and the framework and reads the polled state
 * through getInputData. The array holds five slots each for fingers 0 to 4, then the key mask at
 * index 25. Each poll moves a finger one step: a press shows as began, then touched or ended, then
 * invalid on the next poll, while the old position keeps the last polled one. Pausing the activity
 * cancels fingers and destroying it drops the purchaser.
 */
package co.jp.obvoria.soine_ren;

import static com.Library.AndroidFramework.AndroidFramework.FingerPoint.STATE_BEGAN;
import static com.Library.AndroidFramework.AndroidFramework.FingerPoint.STATE_CANCELED;
import static com.Library.AndroidFramework.AndroidFramework.FingerPoint.STATE_ENDED;
import static com.Library.AndroidFramework.AndroidFramework.FingerPoint.STATE_INVALID;
import static com.Library.AndroidFramework.AndroidFramework.FingerPoint.STATE_TOUCHED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;

public class InputTest extends AppTest {
	/** Sends a touch event of the pointers {id, x, y, ...} through the activity, below its action bar. */
	private void touch(int action, int... pointers) {
		// Each pointer takes three ints, id, x and y; a leftover int or two is ignored.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointers[i * 3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i * 3 + 1];
			coords[i].y = pointers[i * 3 + 2];
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private int[] poll() throws Exception {
		// 26 = 5 fingers times 5 slots, plus the key mask in the last slot.
		int[] data = new int[26];
		call("getInputData", data);
		return data;
	}

	/** The five slots of a finger: state, x, y, old x, old y. */
	private static int[] finger(int[] data, int id) {
		// Finger 1, for example, occupies slots 5 to 9.
		return Arrays.copyOfRange(data, id * 5, id * 5 + 5);
	}

	private static int pointerAction(int action, int index) {
		// The pointer index goes into the action's upper bits: ACTION_POINTER_DOWN is 5, so index
		// 1 gives 5 | (1 << 8) = 0x105.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void twoFingersArePolledFromBeganToInvalid() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0, 10, 200);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 10, 200, 1, 30, 400);
		int[] data = poll();
		// A finger's first poll has no earlier position, so its old x and y are -1.
		assertArrayEquals(new int[] {STATE_BEGAN, 10, 200, -1, -1}, finger(data, 0));
		assertArrayEquals(new int[] {STATE_BEGAN, 30, 400, -1, -1}, finger(data, 1));

		touch(MotionEvent.ACTION_MOVE, 0, 11, 210, 1, 31, 410);
		data = poll();
		// The old position is the one reported by the previous poll.
		assertArrayEquals(new int[] {STATE_TOUCHED, 11, 210, 10, 200}, finger(data, 0));
		assertArrayEquals(new int[] {STATE_TOUCHED, 31, 410, 30, 400}, finger(data, 1));

		touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 0, 11, 210, 1, 31, 410);
		touch(MotionEvent.ACTION_UP, 0, 11, 210);
		data = poll();
		// Nothing moved since the last poll, so an ended finger reports the same position as both
		// current and old.
		assertArrayEquals(new int[] {STATE_ENDED, 11, 210, 11, 210}, finger(data, 0));
		assertArrayEquals(new int[] {STATE_ENDED, 31, 410, 31, 410}, finger(data, 1));
		data = poll();
		// After ended comes invalid, with the current position -1 but the old one kept.
		assertArrayEquals(new int[] {STATE_INVALID, -1, -1, 11, 210}, finger(data, 0));
		assertArrayEquals(new int[] {STATE_INVALID, -1, -1, 31, 410}, finger(data, 1));
	}

	@Test
	public void tapBeforeAPollIsReportedBeganThenEnded() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0, 5, 100);
		touch(MotionEvent.ACTION_UP, 0, 5, 100);
		// A press and release between two polls are not merged: began comes first and ended on the
		// next poll.
		assertEquals(STATE_BEGAN, poll()[0]);
		assertEquals(STATE_ENDED, poll()[0]);
		assertEquals(STATE_INVALID, poll()[0]);
	}

	@Test
	public void pointerWithoutASlotAndShortArrayChangeNothing() throws Exception {
		// Pointer id 5 has no slot among 0 to 4, so the press is dropped and every finger stays
		// invalid.
		touch(MotionEvent.ACTION_DOWN, 5, 50, 100);
		int[] data = poll();
		for (int id = 0; id < 5; id++) assertEquals(STATE_INVALID, data[id * 5]);

		touch(MotionEvent.ACTION_DOWN, 0, 1, 100);
		// One int short of 26, so nothing is written and the pending press is not used up, as the
		// next poll still shows began.
		int[] shortData = new int[25];
		Arrays.fill(shortData, 7);
		call("getInputData", shortData);
		for (int value : shortData) assertEquals(7, value);
		assertEquals(STATE_BEGAN, poll()[0]);
	}

	@Test
	public void hookedKeysSetTheMaskAndAreConsumed() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// BACK sets bit 1 of the mask and MENU bit 2; releasing the key clears its bit.
		assertEquals(1, poll()[25]);
		assertTrue(fw.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(0, poll()[25]);
		assertTrue(fw.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertEquals(2, poll()[25]);
		assertTrue(fw.onKeyUp(KeyEvent.KEYCODE_MENU, menu));
		// Keys other than BACK and MENU are not hooked, so they are passed on with false.
		assertFalse(fw.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// Once a menu is set, MENU is left to the activity's options menu: it returns false and
		// sets no bit.
		call("setMenu", "options");
		assertFalse(fw.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertEquals(0, poll()[25]);
	}

	@Test
	public void keyHookOffClearsTheMaskAndPassesKeys() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(fw.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Turning the hook off clears the mask even while BACK is still down.
		call("setEnabledKeyHook", false);
		assertEquals(0, poll()[25]);
		assertFalse(fw.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(0, poll()[25]);
	}

	@Test
	public void pauseCancelsFingersAndDestroyDisposesThePurchaser() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0, 3, 100);
		// Pausing turns a held finger into canceled for one poll.
		controller.pause();
		assertEquals(STATE_CANCELED, poll()[0]);
		assertEquals(STATE_INVALID, poll()[0]);

		// The lifecycle is walked back through resume, pause and stop to reach destroy, after
		// which the framework holds no purchaser.
		controller.resume().pause().stop().destroy();
		assertNull(call("getPurchaser"));
	}
}

/*
 * Checks the font texture and the text field that the framework builds for the native side. A font
 * image is a width times height pixel buffer, then one slot for the line height, then a record of
 * code, x, y and width for each distinct character. Both calls wait for the UI thread, so they run
 * on a worker while this thread idles the main looper.
 */
package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.Library.AndroidFramework.EditTextEx;

import java.util.Arrays;

import org.junit.Test;

public class FontAndTextTest extends AppTest {
	private int[] fontImage(int width, int height, String text) throws Exception {
		return onWorker(() -> (int[]) call("createFontImage", width, height, 16, 0, text, null));
	}

	@Test
	public void fontImageDrawsEachDistinctCharacterWithItsMs932Code() throws Exception {
		int[] image = fontImage(64, 64, "AあA");
		// Worked size: 64 * 64 = 4096 pixels, one line-height slot, and four ints for each of the
		// two distinct characters, so 4096 + 1 + 8 = 4105.
		assertEquals(64 * 64 + 1 + 2 * 4, image.length);
		assertTrue(Arrays.stream(image, 0, 64 * 64).anyMatch(pixel -> pixel != 0));
		assertTrue(image[64 * 64] > 0);
		int[] glyphs = Arrays.copyOfRange(image, 64 * 64 + 1, image.length);
		// Distinct characters are taken from the end of the text: A first, then あ to its right.
		assertArrayEquals(new int[] {0x41, 0, 0}, Arrays.copyOfRange(glyphs, 0, 3));
		// あ has the MS932 code 0x82A0 and starts at x equal to A's width, on the same row.
		assertArrayEquals(new int[] {0x82A0, glyphs[3], 0}, Arrays.copyOfRange(glyphs, 4, 7));
		assertTrue(glyphs[3] > 0 && glyphs[7] > 0);
	}

	@Test
	public void fontImageWrapsRowsAndFailsWhenTheTextureIsTooSmall() throws Exception {
		int[] image = fontImage(64, 64, "ABCDEFGH");
		int lineHeight = image[64 * 64];
		int[] last = Arrays.copyOfRange(image, image.length - 4, image.length);
		// Characters are laid out from the end of the text, so A, the first character, is the last
		// record, and its y of one line height shows the row wrapped.
		assertEquals('A', last[0]);
		assertEquals(lineHeight, last[2]);
		assertTrue(last[1] + last[3] <= 64);

		// Eighteen characters do not fit in 64 by 64, so the call gives null instead of a partial
		// image.
		assertNull(fontImage(64, 64, "ABCDEFGHIJKLMNOPQR"));
	}

	@Test
	public void editTextShowsTakesTextAndFocusAndHides() throws Exception {
		EditTextEx edit = onWorker(() -> (EditTextEx) call("createEditText", 12, 1));
		assertEquals(EditTextEx.STATE_HIDE, edit.getState());
		edit.show(10, 20);
		// show and hide take effect on the UI thread, so the looper is idled before the parent is
		// checked.
		idle();
		assertSame(fw.getLayout(), edit.getParent());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edit.getLayoutParams();
		assertArrayEquals(new int[] {10, 20}, new int[] {params.leftMargin, params.topMargin});
		assertEquals(EditTextEx.STATE_INACTIVE, edit.getState());

		edit.setString("hello");
		assertEquals("hello", edit.getString());
		// The limit cuts later strings: abcdef with a limit of 3 gives abc.
		edit.setTextLimit(3);
		edit.setString("abcdef");
		assertEquals("abc", edit.getString());

		edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(edit.hasFocus());
		assertEquals(EditTextEx.STATE_ACTIVE, edit.getState());
		// Enter leaves editing but keeps the field shown, so the state goes back to inactive.
		edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(EditTextEx.STATE_INACTIVE, edit.getState());

		edit.hide();
		idle();
		assertNull(edit.getParent());
		assertEquals(EditTextEx.STATE_HIDE, edit.getState());

		// Hiding while the field is active still ends in the hidden state, and a later show puts
		// it back under the framework's layout.
		edit.show(10, 20);
		idle();
		edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		edit.hide();
		idle();
		assertEquals(EditTextEx.STATE_HIDE, edit.getState());
		edit.show(10, 20);
		idle();
		assertSame(fw.getLayout(), edit.getParent());
	}
}

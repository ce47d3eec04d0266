/*
 * Checks what a launcher start leaves: the GL view first in the content view with the framework's
 * layout over it, volume keys bound to the music stream, and BACK hooked by default.
 */
package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.Library.AndroidFramework.GLSurfaceViewEx;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherStartShowsTheGlViewUnderTheOverlayAndHooksKeys() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof GLSurfaceViewEx);
		assertSame(fw.getLayout(), content.getChildAt(1));
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertTrue(fw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}

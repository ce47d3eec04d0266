package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.Library.AndroidFramework.AndroidFramework;
import com.Library.AndroidFramework.GLSurfaceViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartShowsTheGlViewUnderTheOverlayAndHooksKeys() throws Exception {
		SoineActivity activity = Robolectric.buildActivity(SoineActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		java.lang.reflect.Field field = SoineActivity.class.getDeclaredField("fw");
		field.setAccessible(true);
		AndroidFramework fw = (AndroidFramework) field.get(activity);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof GLSurfaceViewEx);
		assertSame(fw.getLayout(), content.getChildAt(1));
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}

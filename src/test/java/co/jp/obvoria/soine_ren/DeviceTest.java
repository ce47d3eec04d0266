/*
 * Calls the framework's device methods by name, as the native side does, and checks each result
 * against what Robolectric's Android shows. Raw resources are read and copied to app and external
 * storage, screen size, orientation, the keep-screen-on flag and vibration reach the window and
 * services, and the boot parameter comes from the launch intent. Heap logging is checked with the
 * static debug flag off and on.
 */
package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.Library.AndroidFramework.AndroidFramework;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DeviceTest extends AppTest {
	@Test
	public void rawDataIsLoadedAndCopiedToLocalAndExternalFiles() throws Exception {
		// The path is relative, so it resolves against the working directory the tests run from.
		byte[] title = Files.readAllBytes(Paths.get("src/main/res/raw/title.png"));
		assertArrayEquals(title, (byte[]) call("loadRawData", "title"));
		// A raw name with no resource gives null rather than an exception.
		assertNull(call("loadRawData", "no_such_name"));

		assertEquals(true, call("copyFileRawToLocal", "title"));
		try (InputStream local = activity.openFileInput("title")) {
			assertArrayEquals(title, local.readAllBytes());
		}

		// The call also makes the directory, which is why isDirectory holds right after it.
		String external = (String) call("getExternalStorageDirectory");
		assertTrue(external.endsWith("/soine_ren"));
		assertTrue(new File(external).isDirectory());
		assertEquals(true, call("copyFileRawToExternal", "title"));
		// A second copy onto a file that already exists still reports true, and the file keeps the
		// same bytes as the resource.
		assertEquals(true, call("copyFileRawToExternal", "title"));
		assertArrayEquals(title, Files.readAllBytes(Paths.get(external, "title")));
	}

	@Test
	public void displayOrientationSleepAndVibrateReachTheDevice() throws Exception {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, call("getDisplayWidth"));
		assertEquals(metrics.heightPixels, call("getDisplayHeight"));

		call("setOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking the flags with the bit leaves keepOn while it is set and 0 once cleared, so
		// sleep mode off means the screen stays on.
		call("setEnabledSleepMode", false);
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		call("setEnabledSleepMode", true);
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

		// Robolectric's vibrator shadow records the duration of the last vibration, here 120 ms.
		call("vibrate", 120);
		assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void appCallsGiveBrowserBootParamVersionAndFinish() throws Exception {
		call("launchBrowser", "http://localhost/page");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://localhost/page"), browser.getData());

		// The start intent is ACTION_MAIN with no data, so there is no boot parameter.
		assertNull(call("getBootParam"));
		assertEquals("1.0", call("getVersionName"));
		assertEquals("co.jp.obvoria.soine_ren", call("getPackageName"));
		call("finish");
		assertTrue(activity.isFinishing());

		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("soine://param/more")));
		assertEquals("param", call("getBootParam"));
		// A fresh launch without data gives null again, so the parameter does not carry over from
		// the previous activity.
		launch(new Intent());
		assertNull(call("getBootParam"));
	}

	@Test
	public void heapInfoIsLoggedOnlyInDebug() throws Exception {
		call("printHeapInfo");
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("HEAP:")));
		// DEBUG is static and shared by every test, so the finally block puts it back even if the
		// call throws.
		AndroidFramework.DEBUG = true;
		try {
			call("printHeapInfo");
		} finally {
			AndroidFramework.DEBUG = false;
		}
		// The log also holds the first call's lines, but that call logged no HEAP line, so both
		// counted lines come from the debug call, each tagged with the source file name.
		assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("HEAP:") && log.tag.startsWith("AndroidFramework.java:")).count());
	}
}

/*
 * Checks the dialogs, toasts and menu that the framework shows for the native side. Each call
 * posts its view to the UI thread, so the tests idle the main looper before reading Robolectric's
 * latest dialog or toast. Defaults are checked where the native side passes null: button labels,
 * and the icon picked by the dialog kind.
 */
package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Library.AndroidFramework.AndroidFramework;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UiTest extends AppTest {
	/**
	 * The latest alert is null when nothing has been shown since the test began.
	 */
	private AlertDialog shownAlert() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertHasDefaultLabelAndIconAndItsButtonClosesIt() throws Exception {
		// A null message shows no dialog at all.
		call("showAlert", null, "Title", null, AndroidFramework.DIALOG_INFO);
		assertNull(shownAlert());

		call("showAlert", "Message", "Title", null, AndroidFramework.DIALOG_INFO);
		AlertDialog alert = shownAlert();
		assertTrue(alert.isShowing());
		assertEquals("Message", shadowOf(alert).getMessage().toString());
		assertEquals("Title", shadowOf(alert).getTitle().toString());
		// DIALOG_INFO picks the info icon, and a null button label becomes OK.
		assertEquals(android.R.drawable.ic_dialog_info, shadowOf(alert).getIconId());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void htmlFlagShowsTheMessageInAScrollView() throws Exception {
		// Adding 0x10 to the dialog kind makes the message HTML inside a scroll view, so the tags
		// are gone from the shown text, while the kind still picks the warning icon.
		call("showAlert", "<b>Bold</b> text", null, null, 0x10 | AndroidFramework.DIALOG_WARNING);
		AlertDialog alert = shownAlert();
		ScrollView scroll = (ScrollView) shadowOf(alert).getView();
		assertEquals("Bold text", ((TextView) scroll.getChildAt(0)).getText().toString());
		assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(alert).getIconId());
	}

	@Test
	public void yesNoDialogHasDefaultLabels() throws Exception {
		call("showYesNoDialog", "Sure?", null, null, null, AndroidFramework.DIALOG_SIMPLE);
		AlertDialog alert = shownAlert();
		assertEquals("YES", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("NO", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// DIALOG_SIMPLE shows no icon, and null labels become YES and NO.
		assertEquals(0, shadowOf(alert).getIconId());
	}

	@Test
	public void progressDialogClosesOnAMessageToItsHandler() throws Exception {
		Handler handler = (Handler) call("showProgressDialog", "Loading", "Title", AndroidFramework.DIALOG_SIMPLE);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		// Any message to the returned handler closes the dialog once the looper delivers it.
		handler.sendEmptyMessage(0);
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newToastReplacesTheLast() throws Exception {
		call("showToast", "first", Toast.LENGTH_LONG);
		idle();
		Toast first = ShadowToast.getLatestToast();
		call("showToast", "second", Toast.LENGTH_SHORT);
		idle();
		assertEquals("second", ShadowToast.getTextOfLatestToast());
		// Showing a new toast cancels the one still on screen.
		assertTrue(shadowOf(first).isCancelled());
	}

	@Test
	public void menuWithoutAResourceStaysEmptyAndItemsGoToTheNativeSide() throws Exception {
		RoboMenu menu = new RoboMenu(activity);
		menu.add("stale");
		call("setMenu", "options");
		// Without a menu resource the prepared menu is cleared of earlier items and stays empty,
		// and a selected item is still handled, giving true.
		assertTrue(activity.onPrepareOptionsMenu(menu));
		assertEquals(0, menu.size());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(3)));
	}
}

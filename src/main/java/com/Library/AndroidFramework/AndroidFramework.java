/*
 * Connects an Android Activity to a native library loaded at class-load time. Lifecycle, touch,
 * key, menu and dialog-click events are forwarded to the native so* methods. Touch and key state
 * is kept in Java and copied out by getInputData. The class also offers helpers for display,
 * resources, files, dialogs and font textures. onCreate must run first, because it stores the
 * activity, creates the UI handler and calls soInitialize; most helpers do nothing when no
 * activity is set. onTouchEvent writes the finger slots and getInputData reads and advances them,
 * and both are synchronized on this instance.
 */
package com.Library.AndroidFramework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class AndroidFramework implements DialogInterface.OnClickListener {
	/**
	 * Dialog kinds, read from the low two bits of a dialog's flags (flags & 0x3). ERROR and
	 * WARNING show the alert icon, INFO shows the info icon and SIMPLE shows none.
	 */
	public static final int	DIALOG_SIMPLE = 0x0;
	public static final int	DIALOG_INFO = 0x1;
	public static final int	DIALOG_ERROR = 0x2;
	public static final int	DIALOG_WARNING = 0x3;
	
	public static final int	DIALOG_ID_ALERT = 0x08000;
	public static final int	DIALOG_ID_YESNO = 0x08001;
	public static final int	DIALOG_ID_PROGRESS = 0x08002;

	/**
	 * Gates debugLog; while false, nothing is logged.
	 */
	public static boolean		DEBUG = false;

	static {
		// Runs once when the class loads, before any native so* method can be called. If the
		// library cannot be found, class loading fails with UnsatisfiedLinkError.
		System.loadLibrary("NativeApplication");
	}
	/**
	 * The log tag is taken from the throwable's creation point, as the file name plus a
	 * zero-padded line, e.g. "Foo.java:00042". The "java.lang.Throwable: " prefix is stripped, so
	 * new Throwable("msg") logs just "msg".
	 */
	public static void debugLog(Throwable e) {
		if (DEBUG == true) {
			StackTraceElement[]	el = e.getStackTrace();
			String	tag = el[0].getFileName() + ":" + String.format("%05d", el[0].getLineNumber());
			String	text = e.toString(), prefix = "java.lang.Throwable: ";
			if (text.startsWith(prefix) == true) text = text.substring(prefix.length());
			Log.d(tag, text);
		}
	}
	
	/**
	 * State of one pointer slot. Down moves it INVALID to BEGAN, and the next getInputData moves
	 * BEGAN to TOUCHED. Up moves TOUCHED to ENDED, then the next read moves it to INVALID. An up
	 * that comes before BEGAN was read gives IMMEDIATE_ENDED instead.
	 */
	public static final class FingerPoint {
		public static final int	STATE_INVALID = -1;
		public static final int	STATE_BEGAN = 0;
		public static final int	STATE_TOUCHED = 1;
		public static final int	STATE_ENDED = 3;
		public static final int	STATE_CANCELED = 4;
		public static final int	STATE_IMMEDIATE_ENDED = 5;
		/**
		 * The default 0 equals STATE_BEGAN, so the framework constructor resets every slot to
		 * STATE_INVALID.
		 */
		public int				state = 0;
		public int				nowX = 0;
		public int				nowY = 0;
		/**
		 * Hold the coordinates as they were at the previous getInputData call.
		 */
		public int				oldX = 0;
		public int				oldY = 0;
	}
	/**
	 * Pointer ids at or above this are ignored by onTouchEvent. getInputData writes five ints per
	 * slot.
	 */
	public static final int	MAX_FINGERPOINT = 5;

	private Activity		activity = null;
	private View			view = null;
	/**
	 * While false, onKeyDown and onKeyUp leave key alone and return false, so the system handles
	 * the key.
	 */
	private boolean			keyHook = false;
	/**
	 * Bitmask of held keys: bit 0 is back and bit 1 is menu. getInputData copies it into the last
	 * slot of the data array.
	 */
	private int				key = 0;
	private FingerPoint		point[] = new FingerPoint[MAX_FINGERPOINT];
	/**
	 * Created in onCreate. Every Runnable the show* methods and createFontImage post runs on its
	 * thread, and any Message sent to it dismisses the progress dialog.
	 */
	private Handler			handler = null;
	/**
	 * The current progress dialog, set by createProgressDialog and cleared when the handler gets a
	 * message.
	 */
	private Dialog			dialog = null;
	private Toast			toast = null;
	private String			menuName = null;
	private RelativeLayout	layout = null;
	private InAppPurchaser	purchaser = null;
	/**
	 * Cache for getExternalStorageDirectory; it holds the final path including the package
	 * subfolder.
	 */
	private String			ext_dir = null;
	private int				platformVersion = 0;
	
	/**
	 * Every slot starts INVALID with all coordinates -1, so unused fingers report -1 positions.
	 */
	public AndroidFramework() {
		for (int i = MAX_FINGERPOINT - 1; i >= 0; i--) {
			point[i] = new FingerPoint();
			point[i].state = FingerPoint.STATE_INVALID;
			point[i].nowX = point[i].nowY = point[i].oldX = point[i].oldY = -1;
		}
	}
	/**
	 * Returns false when activity is null or soInitialize fails; in those cases no layout is added
	 * and the key hook stays off. key and poolSize go to the native side unchanged.
	 */
	public boolean onCreate(Activity activity, int key, int poolSize) {
		boolean	ret = (activity != null);
		
		if (ret == true) {
			this.activity = activity;
			platformVersion = Build.VERSION.SDK_INT;
			// The no-argument Handler binds to the Looper of the calling thread, so onCreate must
			// be called on a thread that has one, such as the UI thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (dialog != null) {
						dialog.dismiss();
					}
					dialog = null;
				}
			};
			purchaser = new InAppPurchaser();
			
			// handler and purchaser are already set when native initialization runs.
			ret = soInitialize(key, poolSize);
			if (ret == true) {
				activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				// Create relative layout.
				ViewGroup	content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				layout = new RelativeLayout(activity);
				content.addView(layout);
				// Hook key-event.
				keyHook = true;
			}
		}
		
		return ret;
	}
	/**
	 * Native state is disposed before the purchaser, and the view reference is dropped. activity
	 * stays set, so helpers that check it still act after this call.
	 */
	public void onDestroy() {
		soDispose();
		if (purchaser != null) {
			purchaser.dispose();
			purchaser = null;
		}
		view = null;
		System.gc();
	}
	/**
	 * The GL view resumes before the native side, which is the reverse of the order in onPause.
	 */
	public void onResume() {
		System.gc();
		if (view instanceof GLSurfaceView) {
			((GLSurfaceView)view).onResume();
		}
		soResume();
	}
	/**
	 * Every active finger is marked CANCELED, so the next getInputData reports the cancel once and
	 * then resets the slot to INVALID.
	 */
	public synchronized void onPause() {
		for (int i = MAX_FINGERPOINT - 1; i >= 0; i--) {
			if (point[i].state != FingerPoint.STATE_INVALID) point[i].state = FingerPoint.STATE_CANCELED;
		}
		soPause();
		if (view instanceof GLSurfaceView) {
			((GLSurfaceView)view).onPause();
		}
		System.gc();
	}
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Splits the packed action into pointer index and action code. For example, 0x0105 gives
		// index 1 and t = ACTION_POINTER_DOWN (5).
		int	t = event.getAction(), index = (t & MotionEvent.ACTION_POINTER_ID_MASK);
        index = (index >> MotionEvent.ACTION_POINTER_ID_SHIFT); t &= MotionEvent.ACTION_MASK;
		// Only the pointer named by the action index changes state, but every pointer in the event
		// gets its position updated.
		for (int i = event.getPointerCount() - 1; i >= 0; i--) {
			int		id = event.getPointerId(i);
			if (id < MAX_FINGERPOINT) {
				try {
					if (i == index) {
						switch (point[id].state) {
						// A finished or unused slot starts a new touch only on a down action.
						case FingerPoint.STATE_INVALID : // FALL THROUGH.
						case FingerPoint.STATE_ENDED : // FALL THROUGH.
							if ((t == MotionEvent.ACTION_DOWN) || (t == MotionEvent.ACTION_POINTER_DOWN)) point[id].state = FingerPoint.STATE_BEGAN;
								break;
	
						// An up that arrives while BEGAN has not yet been read becomes
						// IMMEDIATE_ENDED, so the press is still reported before the release.
						case FingerPoint.STATE_BEGAN:
							if ((t == MotionEvent.ACTION_UP) || (t == MotionEvent.ACTION_POINTER_UP)) {
								point[id].state = FingerPoint.STATE_IMMEDIATE_ENDED;
							}
							break;

						case FingerPoint.STATE_TOUCHED :
							if ((t == MotionEvent.ACTION_UP) || (t == MotionEvent.ACTION_POINTER_UP)) {
								point[id].state = FingerPoint.STATE_ENDED;
							}
							break;
						}
					}
					point[id].nowX = (int)event.getX(i);
					point[id].nowY = (int)event.getY(i);
				}
				catch (Exception e) {
					point[id].state = FingerPoint.STATE_ENDED;
				}
			}
		}
		
		// The event is always reported as consumed.
		return true;
	}
	/**
	 * Returns true only when the bitmask changed, so auto-repeat of a held key returns false. The
	 * menu bit is set only when no menu resource is named; otherwise the key is left for the
	 * options menu.
	 */
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean	ret = false;
		
		if (keyHook == true) {
			int	temp = key;
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				key |= 0x00000001;
				break;

			case KeyEvent.KEYCODE_MENU:
				if ((menuName == null) || (menuName.length() == 0)) key |= 0x00000002;
				break;
			}
			if (key != temp) ret = true;
		}
		
		return ret;
	}
	/**
	 * Unlike onKeyDown, the menu bit is cleared whatever menuName is.
	 */
	public synchronized boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean	ret = false;
		
		if (keyHook == true) {
			int	temp = key;
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				key &= ~0x00000001;
				break;

			case KeyEvent.KEYCODE_MENU:
				key &= ~0x00000002;
				break;
			}
			if (key != temp) ret = true;
		}
		
		return ret;
	}
	/**
	 * The menu is rebuilt on every call from the "menu" resource named by menuName. If the name is
	 * empty or not found, the menu stays empty. The method always returns true.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (activity != null) {
			menu.clear();
			
			// ここでオプションメニュー状態をセットする。
			if ((menuName != null) && (menuName.length() > 0)) {
				Resources	res = activity.getResources();
				int			id = res.getIdentifier(menuName, "menu", getPackageName());
				if (id != 0) {
					MenuInflater	inflater = activity.getMenuInflater();
					inflater.inflate(id, menu);
				}
			}
			System.gc();
		}
		
		return true;
	}
	/**
	 * The native side receives the resource name together with the item id, so it can tell which
	 * menu the id belongs to.
	 */
	public boolean onOptionsItemSelected(int itemID) {
		soOptionsMenuItemSelected(menuName, itemID);
		
		return true;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		soClickDialog(dialog, which);
	}
	
	/**
	 * Implemented in the library loaded by the static block.
	 */
	private native boolean soInitialize(int key, int poolSize);
	private native void soDispose();
	private native void soResume();
	private native void soPause();
	private native void soOnQueueEvent();
	private native void soClickDialog(DialogInterface dialog, int which);
	private native void soOptionsMenuItemSelected(String resName, int itemID);

	public Activity getActivity() {
		return activity;
	}
	public Handler getHandler() {
		return handler;
	}
	public RelativeLayout getLayout() {
		return layout;
	}
	private InAppPurchaser getPurchaser() {
		return purchaser;
	}
	private int getPlatformVersion() {
		return platformVersion;
	}
	private String getPackageName() {
		return ((activity != null) ? activity.getPackageName() : null);
	}
	/**
	 * Returns "0" when there is no activity or the package lookup throws.
	 */
	private String getVersionName() {
		String	ret = "0";
		
		if (activity != null) {
			try {
				PackageInfo			package_info = activity.getPackageManager().getPackageInfo(getPackageName(),	PackageManager.GET_META_DATA);
				ret = package_info.versionName;
			} catch (Exception e) {
			}
		}
		
		return (ret);
	}
	/**
	 * The view is stored so lifecycle calls can pause and resume it and queueEvent can cast it to
	 * GLSurfaceView.
	 */
	private void setView(View view) {
		if (activity != null) {
			this.view = view; activity.setContentView(view);
		}
	}
	private void finish() {
		if (activity != null) activity.finish();
	}
	private void moveTaskToBack() {
		if (activity != null) activity.moveTaskToBack(true);
	}
	/**
	 * Kills the process at once; no further lifecycle callbacks run.
	 */
	private void shutdown() {
		Process.killProcess(Process.myPid());
	}
	/**
	 * Returns 0 without an activity. The height, orientation and sleep helpers behave the same
	 * way.
	 */
	private int getDisplayWidth() {
		int	ret = 0;
		
		if (activity != null) {
			WindowManager	manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			Display			display = manager.getDefaultDisplay();
			ret = display.getWidth();
		}
		
		return ret;
	}
	private int getDisplayHeight() {
		int	ret = 0;
		
		if (activity != null) {
			WindowManager	manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			Display			display = manager.getDefaultDisplay();
			ret = display.getHeight();
		}
		
		return ret;
	}
	/**
	 * Returns the Configuration.ORIENTATION_* value, or 0 without an activity.
	 */
	private int getOrientation() {
		int		ret = 0;
	    
		if (activity != null) {
			Configuration config = activity.getResources().getConfiguration();
			ret = config.orientation;
		}
		
		return ret;
	}
	private void setOrientation(int orientation) {
		if (activity != null) activity.setRequestedOrientation(orientation);
	}
	/**
	 * enable = true clears FLAG_KEEP_SCREEN_ON so the screen may sleep, and false keeps it on.
	 */
	private void setEnabledSleepMode(boolean enable) {
		int		flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		
		if (activity != null) {
			if (enable == true) activity.getWindow().clearFlags(flag);
			else activity.getWindow().addFlags(flag);
		}
	}
	/**
	 * Reads 1 KB chunks until end of stream. Returns null if a read throws. The caller's stream is
	 * not closed here.
	 */
	private byte[] getByteArrayFromInputStream(InputStream stream) {
		final int		COPY_BUFSIZE = 1024;
		byte[]			ret = null;
		ByteArrayOutputStream	inner = new ByteArrayOutputStream();
		byte[]			buffer = new byte[COPY_BUFSIZE];
		int				size = 0;
		
		try {
			while((size = stream.read(buffer)) != -1) inner.write(buffer, 0, size);
			ret = inner.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				inner.close(); inner = null;
			} catch (Exception e) {
			}
		}
		buffer = null; System.gc();

		return ret;
	}
	/**
	 * The name is resolved as a "raw" resource in this package. Returns null when no such resource
	 * exists or reading fails.
	 */
	private byte[] loadRawData(String szFilename) {
		byte[]	ret = null;
		
		if (activity != null) {
			Resources	res = activity.getResources();
			int			id = res.getIdentifier(szFilename, "raw", getPackageName());
			if (id != 0) {
				InputStream	istream = res.openRawResource(id);
				try {
					ret = getByteArrayFromInputStream(istream);
					istream.close(); istream = null;
				} catch (Exception e) {
				} finally {
					try {
						istream.close(); istream = null;
					} catch (Exception e) {
					}
				}
				System.gc();
			}
		}
		
		return ret;
	}
	/**
	 * Layout: slot i fills data[i*5 .. i*5+4] with state, nowX, nowY, oldX, oldY, and data[25]
	 * holds key. Arrays shorter than 26 are left untouched. Each call also advances the state
	 * machine. For a tap whose down and up both land between two calls, the first call reports
	 * BEGAN, the second reports ENDED, and the third reports INVALID.
	 */
	private synchronized void getInputData(int data[]) {
		if (data.length < (MAX_FINGERPOINT * 5 + 1)) return;

		for (int i = MAX_FINGERPOINT - 1; i >= 0; i--) {
			if (data != null) {
				int		state = FingerPoint.STATE_INVALID;
				
				state = point[i].state;
				// IMMEDIATE_ENDED is reported as BEGAN so the press is seen; the switch below
				// turns it into ENDED for the next call.
				if (state == FingerPoint.STATE_IMMEDIATE_ENDED) state = FingerPoint.STATE_BEGAN;
				data[i * 5 + 0] = state;
				data[i * 5 + 1] = point[i].nowX;
				data[i * 5 + 2] = point[i].nowY;
				data[i * 5 + 3] = point[i].oldX;
				data[i * 5 + 4] = point[i].oldY;
			}
			
			// Forward old point.
			point[i].oldX = point[i].nowX;
			point[i].oldY = point[i].nowY;
			
			// Update.
			switch (point[i].state) {
			case FingerPoint.STATE_BEGAN:
				point[i].state = FingerPoint.STATE_TOUCHED;
				break;
				
			case FingerPoint.STATE_ENDED: // first FALL THROUGH.
			case FingerPoint.STATE_CANCELED:
				point[i].state = FingerPoint.STATE_INVALID;
				// Released slots report -1 coordinates. oldX and oldY take -1 on the following
				// call.
				point[i].nowX = point[i].nowY = -1;
				break;
			
			case FingerPoint.STATE_IMMEDIATE_ENDED:
				point[i].state = FingerPoint.STATE_ENDED;
				break;
			}
		}
		if (data != null) {
			data[MAX_FINGERPOINT * 5] = key;
		}
	}
	/**
	 * Posted to the handler so it can be called from any thread. The previous toast is cancelled
	 * first, so only the newest one is visible.
	 */
	private void showToast(final String message, final int duration) {
		if ((activity != null) && (handler != null) && (message != null)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (toast != null) toast.cancel(); 
					toast = Toast.makeText(activity, message, duration);
					toast.show();
				}
			});
		}
	}
	/**
	 * The arguments travel through a Bundle to createAlertDialog. The dialog is not stored in the
	 * dialog field, so handler messages do not dismiss it; the user must press its button, which
	 * reaches onClick.
	 */
	private void showAlert(final String message, final String title, final String label, final int flags) {
		if ((activity != null) && (handler != null) && (message != null)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle	bundle = new Bundle();
					bundle.putString("MESSAGE", message);
					bundle.putString("TITLE", title);
					bundle.putString("LABEL", label);
					bundle.putInt("FLAGS", flags);
					Dialog	dialog = createAlertDialog(bundle);
					dialog.show();
				}
			});
		}
	}
	/**
	 * Same path as showAlert but with two buttons, both reported through onClick.
	 */
	private void showYesNoDialog(final String message, final String title, final String labelYES, final String labelNO, final int flags) {
		if ((activity != null) && (handler != null) && (message != null)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle	bundle = new Bundle();
					bundle.putString("MESSAGE", message);
					bundle.putString("TITLE", title);
					bundle.putString("LABEL_YES", labelYES);
					bundle.putString("LABEL_NO", labelNO);
					bundle.putInt("FLAGS", flags);
					Dialog	dialog = createYesNoDialog(bundle);
					dialog.show();
				}
			});
		}
	}
	/**
	 * Returns the shared handler; sending it any Message dismisses the progress dialog. The
	 * message is queued behind the posted Runnable, so it is handled after the dialog has been
	 * shown. Returns null without an activity or handler.
	 */
	private Handler showProgressDialog(final String message, final String title, final int flags) {
		Handler	ret = null;
		if ((activity != null) && (handler != null)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle	bundle = new Bundle();
					bundle.putString("MESSAGE", message);
					bundle.putString("TITLE", title);
					bundle.putInt("FLAGS", flags);
					dialog = createProgressDialog(bundle);
					dialog.show();
				}
			});
			ret = handler;
		}
		
		return ret;
	}
	private void setMenu(String resName) {
		menuName = resName;
	}
	/**
	 * Turning the hook off also clears key, so no stale held key is reported afterwards.
	 */
	private void setEnabledKeyHook(boolean enable) {
		if (enable == false) {
			key = 0;
		}
		keyHook = enable;
	}
	private void launchBrowser(String url) {
		if (activity != null) {
			Intent	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
	}
	/**
	 * timer is the vibration length in milliseconds.
	 */
	private void vibrate(int timer) {
		if (activity != null) {
			Vibrator	vibrator = (Vibrator)activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
			vibrator.vibrate(timer);
		}
	}
	/**
	 * Renders the distinct characters of copy in white into a tex_width by tex_height ARGB image.
	 * The result holds the pixels, then the line height, then four ints per character: code, x, y
	 * and width. Style bits: 0x100 is bold, 0x200 is italic, 0x10000000 is monospace unless
	 * family_name names an asset font, and the low 8 bits become Paint flags. Returns null on any
	 * failure, including text that does not fit.
	 */
	private int[] createFontImage(int tex_width, int tex_height, int size, int styles, String copy, String family_name) {
		int[]		ret = null;
	    
		if (activity != null) {
			try {
				String				p = "";
				Paint				paint;
				Paint.FontMetrics	metrix;
				int					total, i;
			    
				// 重複文字を削除する。
				for (i = copy.length() - 1; i >= 0; i--) {
					// Characters undefined in Unicode become spaces, so they collapse into one
					// space entry.
					char	c = copy.charAt(i);
					if (Character.isDefined(c) == false) c = ' ';
					if (p.indexOf(c) < 0) p += c;
				}
				
				total = p.length();
				int			flags = Typeface.NORMAL;
				Typeface	text_style;
				// build text style flags.
				if ((styles & 0x100) != 0) flags |= Typeface.BOLD;
				if ((styles & 0x200) != 0) flags |= Typeface.ITALIC;
				if (family_name != null) {
					// create from asset file.
					text_style = Typeface.create(Typeface.createFromAsset(activity.getAssets(), family_name), flags);
				}
				else if ((styles & 0x10000000) != 0x0) text_style = Typeface.create(Typeface.MONOSPACE, flags);
				else text_style = Typeface.defaultFromStyle(flags);
				if (text_style == null) throw new Exception("Create font error.");
							
				flags = styles & 0xFF;
				paint = new Paint(flags | Paint.ANTI_ALIAS_FLAG);

				paint.setTextSize(size);
				paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
				paint.setTypeface(text_style);
				metrix = paint.getFontMetrics();
				int		w, x, y, glyph_y_max;
				Bitmap	bitmap;
				// Draws each row string at baseline top + row * lineHeight. finish is volatile
				// because another thread polls it.
				class TextBuilder implements Runnable {
					private volatile boolean	finish = false;
					private Canvas			c = null;
					private Paint			p = null;
					private String[]		strings = null;
					private int				top, lineHeight; 
					public TextBuilder(Bitmap bmp, Paint paint, int top, int height, String[] strings) {
						c = new Canvas(bmp);
						p = paint;
						this.top = top;
						this.lineHeight = height;
						this.strings = strings;
					}
					@Override
					public void run() {
						int		y = top;
						for (String s : strings) {
							c.drawText(s, 0, y, p); y += lineHeight;
						}
						finish = true;
					}
					public boolean finish() {
						return finish;
					}
				}
				// Line height: top is negative and bottom positive, so this is the full glyph
				// extent.
				glyph_y_max = (int)(metrix.bottom - metrix.top);
				x = y = 0;
				ArrayList<Integer>	indexList = new ArrayList<Integer>();
				indexList.add(0);
				w = (int)paint.measureText(p, indexList.get(0), indexList.get(0) + 1);
				// i walks characters of p while index walks these bytes; a two-byte character
				// advances index one extra step.
				byte[]		code_bytes = p.getBytes("MS932");
				
				// Pixels first, then the glyph table: one line-height int plus four ints per
				// character.
				ret = new int[tex_width * tex_height + 1 + (total * 4)];
				int[] glyph_data = new int[1 + (total * 4)];
				if (ret != null) {
					int		index = 0;
					glyph_data[0] = glyph_y_max;
					
					for (i = 0, index = 0; i < total; index++) {
						// Make Glyph.
						glyph_data[1 + i * 4 + 0] = code_bytes[index] & 0x000000FF;
						glyph_data[1 + i * 4 + 1] = x;
						glyph_data[1 + i * 4 + 2] = y;
						glyph_data[1 + i * 4 + 3] = w;
						// When the byte has its high bit set and the further checks pass, the next
						// byte is taken as the second byte and the code becomes (first << 8) |
						// second. For example, 0x82 then 0xA0 give 0x82A0.
						if (((code_bytes[index] & 0x80) != 0) && ((code_bytes[index] < 0xA1) || (0xDF < code_bytes[index]))) {
							char	c = (char)(code_bytes[index] & 0x7F);
							if ((c < 0x21) || (0x5F < c)) {
								index++;
								glyph_data[1 + i * 4 + 0] = (glyph_data[1 + i * 4 + 0] << 8) | (code_bytes[index] & 0x000000FF);
							}
						}
						x += w;
						i++;
						// Measures from the current row start through the next glyph. When that
						// exceeds tex_width, the glyph starts a new row; subtracting x leaves its
						// own width. For example, with tex_width 64 and 20-pixel glyphs, the
						// fourth glyph measures 80 > 64, so w = 80 - 60 = 20 and it goes to x = 0
						// on the next row.
						if (i < total) {
							// Width from the start of the current line to the next glyph.
							w = (int)paint.measureText(p, indexList.get(indexList.size() - 1), i + 1);
							// bitmap overflow: the new row must fit below the current one.
							if (w > tex_width) {
								// There must be room below the current row for a whole new row;
								// otherwise the method fails.
								if (y + glyph_y_max * 2 > tex_height) throw new Exception("Out of Texture error.");
								w -= x;
								x = 0;
								y += glyph_y_max;
								if (indexList.add(i) == false) {
									throw new Exception("ArrayList append error.");
								}
							}
							else w -= x;
						}
					}
					bitmap = Bitmap.createBitmap(tex_width, tex_height, Bitmap.Config.ARGB_8888);
					
					// Each row runs from its start index in indexList to the next start, or to
					// total for the last row.
					String[]	s = new String[indexList.size()];
					for (index = 1; index <= indexList.size(); index++) {
						int j = index >= indexList.size() ? total : indexList.get(index);
						s[index - 1] = p.substring(indexList.get(index - 1), j);
					}
					// The baseline is set at -top, so the tallest glyph's top touches the row's
					// top edge.
					TextBuilder	tb = new TextBuilder(bitmap, paint, (int)-metrix.top, glyph_y_max, s);
					// Drawing runs on the handler's thread while this thread polls every
					// millisecond, so this method must not be called on the handler's own thread.
					handler.post(tb);
					while (tb.finish() != true) {
						try {Thread.sleep(1);} catch (Exception e) {}
					}
					// Pixels fill the first tex_width * tex_height entries, and the glyph table is
					// appended after them.
					bitmap.getPixels(ret, 0, tex_width, 0, 0, tex_width, tex_height);
					bitmap.recycle(); bitmap = null;
					System.arraycopy(glyph_data, 0, ret, tex_width * tex_height, glyph_data.length);
				}
			} catch (Exception e) {
				Log.d("AndroidFramework.java", e.toString());
				ret = null;
			}
			System.gc();
		}
		
		return ret;
	}
	/**
	 * Returns null without an activity; otherwise creation is handed to EditTextEx with this
	 * framework.
	 */
	private EditTextEx createEditText(int pt, int maxLines) {
		EditTextEx ret = null;
		
		if (activity != null) {
			ret = EditTextEx.create(this, pt, maxLines);
		}
		
		return ret;
	}
	private String getBootParam() {
		String ret = null;

		if (activity != null) {
			Intent intent = activity.getIntent();
	  		if(Intent.ACTION_VIEW.equals(intent.getAction())){
	  			Uri uri = intent.getData();
	  			ret = uri.getAuthority();
	    	}
		}
		
		return ret;
	}
	/**
	 * Runs soOnQueueEvent on the GL thread, so the view given to setView must be a GLSurfaceView.
	 */
	private void queueEvent() {
		if (activity != null) {
			((GLSurfaceView)view).queueEvent(new Runnable() {
				@Override
				public void run() {
					soOnQueueEvent();
				}
			});
		}
	}
	/**
	 * Copies the raw resource into the app's private files directory under the same name. Returns
	 * true only when the whole copy finished.
	 */
	private boolean copyFileRawToLocal(String filename) {
		boolean		ret = false;
		
		if (activity != null) {
			Resources	res = activity.getResources();
			int			id = res.getIdentifier(filename, "raw", getPackageName());
			if (id != 0) {
				InputStream	istream = res.openRawResource(id);
				OutputStream	ostream = null;
				try {
					// In private mode any existing local file is replaced.
					ostream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
					byte[]			buffer = new byte[1024 * 10];
					int				size;
					while ((size = istream.read(buffer)) != -1) {
						ostream.write(buffer, 0, size);
					}
					ret = true;
				} catch (Exception e) {
				} finally {
					try {
						if (ostream != null) ostream.close();
						istream.close(); istream = null;
					} catch (Exception e) {
					}
				}
				System.gc();
 			}
 		}
 		
 		return ret;
	}
	/**
	 * The first call probes environment variables in a fixed order, then falls back to primary
	 * external storage or its ext_sd subfolder. It then ensures a subfolder named after the last
	 * package segment exists, e.g. "org.sample.puzzle" gives ".../puzzle". The result is cached,
	 * and later calls return it only while it still exists.
	 */
	private String getExternalStorageDirectory() {
		String	ret = null;
		
		if (activity != null) {
			if ((ext_dir != null) && (ext_dir.length() > 0)) {
				// A cached path that has vanished yields null without probing again.
				ret = null;
				File	path = new File(ext_dir);
				if (path.exists() == true) ret = ext_dir;
			}
			else {
				// 順番に見ていく
				ext_dir = null;
				ext_dir = System.getenv("EXTERNAL_ALT_STORAGE");
				if (ext_dir == null) ext_dir = System.getenv("EXTERNAL_STORAGE2");
				if (ext_dir == null) ext_dir = System.getenv("EXTERNAL_SD_STORAGE");
				if (ext_dir == null) {
					String	env = System.getenv("EXTERNAL_STORAGE_ALL");
					if (env != null) {
						// Only the last entry of a colon list is used, e.g. "/mnt/a:/mnt/b" gives
						// "/mnt/b".
						String[]	sp = env.split(":");
						ext_dir = sp[sp.length - 1];
					}
				}
				if (ext_dir == null) {
					String	env = System.getenv("SECONDARY_STORAGE");
					if (env != null) {
						String[]	sp = env.split(":");
						ext_dir = sp[sp.length - 1];
					}
				}
				if (ext_dir == null) {
					ext_dir = System.getenv("EXTERNAL_STORAGE");
				}
				if (ext_dir == null) {
					ext_dir = System.getenv("SECOND_VOLUME_STORAGE");
				}
				if (ext_dir == null) {
					ext_dir = System.getenv("THIRD_VOLUME_STORAGE");
				}
				if (ext_dir == null) {
					ext_dir = Environment.getExternalStorageDirectory().getPath();
					File	path = new File(ext_dir + "/ext_sd");
					if (path.exists() == true) {
						ext_dir = path.getPath();
					}
				}
				if (ext_dir != null) {
					String	name = getPackageName();
					name = name.substring(name.lastIndexOf(".") + 1);
					File	path = new File(ext_dir, name);
					if (path.exists() != true) {
						path.mkdir();
						if (path.exists() != true) {
							// If the subfolder cannot be created, the cache is cleared so the next
							// call probes again.
							ext_dir = null;
						}
					}
					if (ext_dir != null) {
						ext_dir += "/" + name;
						ret = ext_dir;
					}
				}
			}
		}
		
		return ret;
	}
	/**
	 * getExternalStorageDirectory is called first because it fills ext_dir, which this method
	 * builds the target path from. Returns true only after a full copy.
	 */
	private boolean copyFileRawToExternal(String filename) {
		boolean		ret = false;
		
		if (activity != null) {
			String	to = getExternalStorageDirectory();
			if (to != null) {
				Resources	res = activity.getResources();
				int			id = res.getIdentifier(filename, "raw", getPackageName());
				if (id != 0) {
					InputStream	istream = res.openRawResource(id);
					OutputStream	ostream = null;
					try {
						File	file = new File(ext_dir + "/" + filename);
						// Any existing file is replaced, as with the local copy.
						ostream = new FileOutputStream(file);
						byte[]		buffer = new byte[1024 * 10];
						int			size;
						while ((size = istream.read(buffer)) != -1) {
							ostream.write(buffer, 0, size);
						}
						ret = true;
					} catch (Exception e) {
					} finally {
						try {
							if (ostream != null) ostream.close();
							istream.close(); istream = null;
						} catch (Exception e) {
						}
					}
					System.gc();
	 			}
			}
 		}
 		
 		return ret;
	}
	
	/**
	 * Bit 4 of flags (0x10) shows message as HTML in a scrolling TextView with clickable links.
	 * The low two bits choose the icon; for example, 0x12 gives HTML with the alert icon. A null
	 * or empty label becomes "OK". The dialog cannot be cancelled, so only its button closes it.
	 */
	private Dialog createAlertDialog(Bundle bundle) {
		AlertDialog		ret = null;
		
		if (activity != null) {
			String			message = bundle.getString("MESSAGE");
			String			title = bundle.getString("TITLE");
			String			label = bundle.getString("LABEL");
			int				flags = bundle.getInt("FLAGS");

			if ((label == null) || (label.length() <= 0)) label = "OK";
			AlertDialog.Builder	builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(label, this).setCancelable(false);
			boolean	message_html = ((flags >> 4) & 0x1) != 0;
			if (message_html == true) {
				TextView	text_view = new TextView(activity);
				text_view.setMovementMethod(LinkMovementMethod.getInstance());
				text_view.setText(Html.fromHtml(message));
				text_view.setPadding(16, 20, 16, 20);
				text_view.setTextSize(14);
				ScrollView	scroll_view = new ScrollView(activity);
				scroll_view.addView(text_view);
				builder.setView(scroll_view);
			}
			else builder.setMessage(message);
			if (title != null) builder.setTitle(title);
			switch (flags & 0x3) {
			case DIALOG_ERROR: // first FALL THROUGH.
			case DIALOG_WARNING: builder.setIcon(android.R.drawable.ic_dialog_alert); break;
			case DIALOG_INFO: builder.setIcon(android.R.drawable.ic_dialog_info); break;
			}
			ret = builder.create();
		}
		
		return ret;
	}
	/**
	 * Same flag rules as createAlertDialog, with "YES" and "NO" as default labels.
	 */
	private Dialog createYesNoDialog(Bundle bundle) {
		AlertDialog		ret = null;
		
		if (activity != null) {
			String			message = bundle.getString("MESSAGE");
			String			title = bundle.getString("TITLE");
			String			labelYES = bundle.getString("LABEL_YES");
			String			labelNO = bundle.getString("LABEL_NO");
			int				flags = bundle.getInt("FLAGS");
	
			if ((labelYES == null) || (labelYES.length() <= 0)) {
				labelYES = "YES";
			}
			if ((labelNO == null) || (labelNO.length() <= 0)) {
				labelNO = "NO";
			}
			AlertDialog.Builder	builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(labelYES, this).setNegativeButton(labelNO, this).setCancelable(false);
			boolean	message_html = ((flags >> 4) & 0x1) != 0;
			if (message_html == true) {
				TextView	text_view = new TextView(activity);
				text_view.setMovementMethod(LinkMovementMethod.getInstance());
				text_view.setText(Html.fromHtml(message));
				text_view.setPadding(16, 20, 16, 20);
				text_view.setTextSize(14);
				ScrollView	scroll_view = new ScrollView(activity);
				scroll_view.addView(text_view);
				builder.setView(scroll_view);
			}
			else builder.setMessage(message);
			if (title != null) builder.setTitle(title);
			switch (flags & 0x3) {
			case DIALOG_ERROR: // first FALL THROUGH.
			case DIALOG_WARNING: builder.setIcon(android.R.drawable.ic_dialog_alert); break;
			case DIALOG_INFO: builder.setIcon(android.R.drawable.ic_dialog_info); break;
			}
			ret = builder.create();
		}
		
		return ret;
	}
	/**
	 * Also stores the dialog in the dialog field, so a handler message can dismiss it. Bit 4 of
	 * flags has no effect here; only the low two bits choose the icon.
	 */
	private Dialog createProgressDialog(Bundle bundle) {
		Dialog			ret = null;
		
		if (activity != null) {
			String			message = bundle.getString("MESSAGE");
			String			title = bundle.getString("TITLE");
			int				flags = bundle.getInt("FLAGS");

			dialog = new ProgressDialog(activity);
			((ProgressDialog)dialog).setMessage(message);
			((ProgressDialog)dialog).setIndeterminate(false);
			((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			if (title != null) {
				dialog.setTitle(title);
			}
			switch (flags & 0x3) {
			case DIALOG_ERROR: // first FALL THROUGH.
			case DIALOG_WARNING: ((ProgressDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert); break;
			case DIALOG_INFO: ((ProgressDialog)dialog).setIcon(android.R.drawable.ic_dialog_info); break;
			}
			
			ret = dialog;
		}
		
		return ret;
	}
	/**
	 * Output appears only while DEBUG is true. The first line shows system available memory. The
	 * second shows native plus used Java heap, against the maximum Java heap.
	 */
	private void printHeapInfo() {
		if (activity != null) {
			System.gc();
			
			ActivityManager.MemoryInfo	info = new ActivityManager.MemoryInfo();
			ActivityManager				manager;
			manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			manager.getMemoryInfo(info);
			
			Runtime		rt = Runtime.getRuntime();
			long		native_heap, java_heap, total;
			native_heap = Debug.getNativeHeapAllocatedSize();
			java_heap = rt.totalMemory() - rt.freeMemory();
			total = rt.maxMemory();
			
			debugLog(new Throwable("HEAP: LINUX= " + info.availMem + "[byte(s)]"));
			debugLog(new Throwable("HEAP: APP  = " + (native_heap + java_heap) + "(" + native_heap + "+" + java_heap + ") / " + total));
		}
	}
}

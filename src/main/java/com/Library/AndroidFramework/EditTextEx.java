/*
 * Wraps an EditText as a text box that other threads can create, place, read and remove, while
 * every view change is posted to the framework's handler. create builds the view on that handler's
 * thread and blocks until it exists. show adds it to the framework's layout at a pixel offset, and
 * hide removes it. state moves between HIDE, INACTIVE (shown) and ACTIVE (focused with the soft
 * keyboard up): a touch gives focus, Enter or back takes it away, and losing focus hides the
 * keyboard.
 */
package com.Library.AndroidFramework;

import android.app.Service;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public final class EditTextEx extends EditText {
	public static final int STATE_INVALID  = -1;
	public static final int STATE_HIDE     = 0;
	public static final int STATE_INACTIVE = 1;
	public static final int STATE_ACTIVE   = 2;

	private EditTextEx(AndroidFramework fw, int pt, int maxLines) {
		super(fw.getActivity());
		this.layout = fw.getLayout();
		this.handler = fw.getHandler();
		
		int inputType = InputType.TYPE_CLASS_TEXT;
		// maxLines 1 keeps the box single-line, while 3 adds the multi-line flag.
		if(maxLines > 1) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		this.setTextSize(pt);
		this.setMaxLines(maxLines);
		this.setInputType(inputType);		
		this.setTextColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		this.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		// The box stays unfocusable until a touch calls setFocus(true), so a newly shown box does
		// not take the keyboard.
		this.setFocusable(false);
		
		this.state = STATE_HIDE;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Only the first touch is consumed here; enabling focus triggers onFocusChanged(true),
			// which raises the keyboard.
			this.setFocus(true);
			break;

		default:
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean retval;

	    // Consuming the back press before the keyboard sees it removes focusability, which drops
	    // focus, and keeps the key from reaching the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	setCursorVisible(false);
			this.setFocusable(false);
			this.setFocusableInTouchMode(false);
			retval = true;
	    }
	    else {
	        retval = super.onKeyPreIme(keyCode, event);
	    }

	    return retval;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter ends editing instead of reaching EditText.
			this.setFocus(false);
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public synchronized void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
		if(focused) {
			imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
			this.state = STATE_ACTIVE;
		} else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			this.setFocus(false);
			// A view that hide() has already taken away stays hidden when removing it drops focus.
			if(this.state != STATE_HIDE) this.state = STATE_INACTIVE;
		}
	}

	public void setFocus(boolean enable) {
		this.setFocusable(enable);
		this.setFocusableInTouchMode(enable);
		this.setCursorVisible(enable);
		if(enable) this.requestFocus();
	}
	
	public void setTextLimit(int limit) {
		// Replaces any existing filters; with a limit of 10, longer typed or set text is cut to 10
		// characters.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(limit);
		this.setFilters(filters);
	}

	/**
	 * Takes components in R, G, B, A order and reorders them for Color.argb, so (255, 0, 0, 128)
	 * gives half-transparent red.
	 */
	public void setBackgroundColor(int R, int G, int B, int A) {
		super.setBackgroundColor(Color.argb(A, R, G, B));
	}

	public void setTextColor(int R, int G, int B, int A) {
		super.setTextColor(Color.argb(A, R, G, B));
	}

	public void setSize(int width, int height) {
		this.setWidth(width);
		this.setHeight(height);
	}
	
	public void setString(String str) {
		super.setText(str, BufferType.NORMAL);
		// Moves the cursor to the end of the text as set, which a length limit may have cut.
		this.setSelection(length());
	}

	public String getString() {
		return super.getText().toString();
	}

	public synchronized void show(final int x, final int y) {
		if(this.state == STATE_HIDE) {
			// The layout change runs later on the handler's thread, but state changes at once, so
			// a second show before the first one runs is ignored.
			handler.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.setMargins(x, y, 0, 0);
					layout.addView(EditTextEx.this, param);
				}
			});
			this.state = STATE_INACTIVE;
		}
	}

	public synchronized void hide() {
		// INACTIVE and ACTIVE both count as shown; after a focused box is removed, the focus loss
		// leaves state at HIDE.
		if(this.state > STATE_HIDE) {
			handler.post(new Runnable() {
				@Override 
				public void run() {
					layout.removeView(EditTextEx.this);
				}
			});
			this.state = STATE_HIDE;
		}
	}

	public int getState() {
		return this.state;
	}
	
	// Creates the view on the UI thread and waits until it is done
	public static EditTextEx create(final AndroidFramework fw, final int pt, final int maxLines) {
		class EditTextCreator implements Runnable {
			private volatile boolean finish = false;
			private EditTextEx obj = null;
	
			@Override
			public void run() { 
				try {
					// If the constructor throws, obj stays null and create returns null.
					obj = new EditTextEx(fw, pt, maxLines);
				}
				catch (Exception e) {}
				// obj is written before the volatile finish flag, so the polling thread sees it
				// once finish reads true.
				finish = true;
			}
			
			public boolean finish() {return finish;}
			public EditTextEx getObject() {return obj;}
		}

		EditTextCreator etc = new EditTextCreator();
		fw.getHandler().post(etc);

		// Polls once a millisecond until the posted runnable has run.
		while(!etc.finish()) {
			try { Thread.sleep(1); } catch(Exception e) {}
		}

		return etc.getObject();
	}

	/* private */
	private RelativeLayout layout = null;

	private Handler handler = null;
	/**
	 * Field initializers run before the constructor body, so STATE_INVALID is replaced by
	 * STATE_HIDE once construction completes.
	 */
	private volatile int state = STATE_INVALID;
}

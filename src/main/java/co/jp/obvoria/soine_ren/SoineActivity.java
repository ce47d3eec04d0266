/*
 * Hosts the app in one Android activity that creates an AndroidFramework in onCreate and forwards
 * lifecycle, key, touch and options-menu callbacks to it, so the activity keeps no logic of its
 * own.
 */
package co.jp.obvoria.soine_ren;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.Library.AndroidFramework.AndroidFramework;

public class SoineActivity extends Activity {
    private AndroidFramework fw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fw = new AndroidFramework();
        // Every other callback uses fw, so it must be created here before any of them runs.
        fw.onCreate(this, 777706851, 0);
    }

    @Override
    public void onDestroy() {
        fw.onDestroy();
        fw = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        fw.onResume();
    }

    @Override
    public void onPause() {
        // Framework work stops before the activity pauses, the reverse of onResume, which starts
        // it after super.
        fw.onPause();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity's default key handling runs only when the framework returns false.
        return fw.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return fw.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fw.onTouchEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return fw.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return fw.onOptionsItemSelected(item.getItemId());
    }
}

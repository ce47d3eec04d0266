package co.jp.obvoria.soine_ren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.Library.AndroidFramework.AndroidFramework;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and calls the framework as the native side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<SoineActivity> controller;
	protected SoineActivity activity;
	protected AndroidFramework fw;

	@Before
	public void start() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
	}

	protected void launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(SoineActivity.class, intent).setup();
		activity = controller.get();
		// The activity keeps the framework in a private field named fw, so renaming that field
		// makes every test fail at launch.
		Field field = SoineActivity.class.getDeclaredField("fw");
		field.setAccessible(true);
		fw = (AndroidFramework) field.get(activity);
	}

	/** Calls a method of the framework by name, private or not, as JNI does. */
	protected Object call(String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, so two overloads with the same
		// count go to whichever one getDeclaredMethods lists first.
		for (Method method : AndroidFramework.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(fw, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs work that waits for the UI thread on a worker thread, while this thread runs the UI. */
	protected <T> T onWorker(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Thread worker = new Thread(task);
		worker.start();
		// The worker blocks until the UI thread runs what it posts, so this thread drains the main
		// looper every 5 ms; task.get() alone would hang.
		while (worker.isAlive()) {
			idle();
			worker.join(5);
		}
		return task.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Starts the ServiceStub on the fixed port the app's base URIs use, launches the screen named by
 * the manifest through StartTest.launch, and prints its class, title and every visible text in the
 * view tree. It asserts nothing.
 */
package scopo.garmebex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.ServiceStub;

/**
 * The app's start (README), not a test: with the service stand-in on its default port, Robolectric
 * creates MyApplication and opens the launcher screen, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ServiceStub stub = new ServiceStub(8642);
		try {
			Activity activity = StartTest.launch();
			System.out.println("Screen: " + activity.getClass().getSimpleName() + " - "
					+ activity.getTitle());
			print(activity.getWindow().getDecorView());
		} finally {
			// Stopping in finally frees the port even when launching the screen throws.
			stub.stop();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree, since nothing below it is
		// shown either.
		if (!view.isShown())
			return;
		// Buttons are TextViews, so their labels print as well; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] "
					+ ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Gives the screens two static helpers: logging an exception with its stack trace under one tag,
 * and checking an e-mail address against a fixed pattern before it goes to the service.
 */
package scopo.garmebex;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens and the web service connector.
 */
public class BasicHelper {

	public static class MyLog {
		// Logs the exception with its stack trace; the caller goes on.
		public static void Write(Exception e) {
			Log.e("garmebex", e.toString(), e);
		}
	}

	public static class Validation {
		private static final Pattern EMAIL = Pattern
				.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

		public static boolean isValidEmail(String email) {
			return email != null && EMAIL.matcher(email).matches();
		}
	}
}

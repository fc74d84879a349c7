/*
 * Keeps process-wide settings in static fields. onCreate fills them once, from the device's
 * Android ID and from app resources, before any activity runs, so any class can read them without
 * a Context.
 */
package scopo.garmebex;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import garmebex.sony.R;

public class MyApplication extends Application {

	public static String Udid = "";
	public static String ServiceBaseUri = "";
	public static String ServiceBaseUri2 = "";
	public static int OrganisationID = 0;
	public static String GcmRegistrationID = "";
	/**
	 * Starts as true; QuitApplication in MyActivity sets it back to false.
	 */
	public static boolean FacebookBridgeDisplayed = true;
	public static Context context;

	@Override 
	public void onCreate() {
	    super.onCreate();
	    context = this;
	    Udid = Settings.System.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		ServiceBaseUri = getResources().getString(R.string.ServiceBaseUri);
		ServiceBaseUri2 = getResources().getString(R.string.ServiceBaseUri2);
		OrganisationID = getResources().getInteger(R.integer.OrganisationID);
	}
}

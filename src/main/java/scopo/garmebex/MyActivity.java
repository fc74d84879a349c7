/*
 * Base activity that the app's screens can extend. On creation it locks portrait orientation and
 * forces the locale named by the DefaultLng resource, then offers shared helpers for dialogs,
 * share texts, logout and settings. The dialog helpers post their work with runOnUiThread, so
 * background threads such as the one in saveUserSettings can call them. The settings flow runs in
 * this order: the options menu opens SettingsActivity, onActivityResult sees RESULT_OK for that
 * request code, and saveUserSettings sends the stored preferences through WSConnector on a new
 * thread. Share texts fill # markers in string resources with values from WSConnector and
 * MyApplication plus currentLanguage.
 */
package scopo.garmebex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;

import garmebex.sony.R;

import java.util.Locale;

import scopo.garmebex.activity.LoginFacebookActivity_OLD;
import scopo.garmebex.activity.SettingsActivity;

public class MyActivity extends SherlockActivity {
	MyApplication application;
	/**
	 * Set by showProgressDialog and read by hideProgressDialog, so hiding only reaches the dialog
	 * last stored here.
	 */
	ProgressDialog pd;
	public ActionBar actionBar;
	/**
	 * Language code from the DefaultLng resource; it also fills the #LNG# marker of share URLs.
	 */
	String currentLanguage;
	
	/**
	 * Request code that lets onActivityResult tell the settings screen's result apart from other
	 * results.
	 */
	private final int TAG_PREF_ACTIVITY = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication) getApplication();
		actionBar = getSupportActionBar();
		lockScreenRotation();
		
		// set default language
		 currentLanguage = getString(R.string.DefaultLng);
		    // Both the JVM default locale and the base context's resources are updated, so strings
		    // loaded afterwards resolve in this language whatever the device setting is.
		    Locale locale = new Locale(currentLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics()); 
	}

	public void lockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void unlockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}	


	public void closeActivity() {
		finish();
	}

	public void showError(final String message) {
		showAlertDialog(message, getString(R.string.error),
				R.drawable.ic_action_warning);
	}

	private void showAlertDialog(final String message, final String title,final int icon) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(MyActivity.this)
						.create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setIcon(icon);
				// The listener does nothing; pressing OK still closes the dialog through the
				// button's default dismiss behaviour.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		});
	}
	

	public void showProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				pd = new ProgressDialog(MyActivity.this);
				pd.setTitle(getString(R.string.loading));
				pd.setMessage(getString(R.string.please_wait));
				// Not cancelable, so the dialog stays on screen until hideProgressDialog dismisses
				// it.
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
		});
	}

	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check covers a hide request posted before any progress dialog was ever
				// created.
				if ((pd != null) && pd.isShowing())
					pd.dismiss();
			}
		});

	}
	
	public String getShareTextSubjectOne(String location)
	{
		String text = getString(R.string.text_share_subject_one);
		// For example, with organizationName "X" and location "Paris", a resource text "Jobs at
		// #COMPANY# in #LOCATION#" becomes "Jobs at X in Paris".
		return text.replace("#COMPANY#",WSConnector.organizationName).replace("#LOCATION#", location);
	}
	
	public String getShareTextSubjectAll()
	{
		String text = getString(R.string.text_share_subject_all);
		return text.replace("#COMPANY#",WSConnector.organizationName);
	}
	
	
	public String getShareDistinctTextBody(int jobId, String jobTitle, String location)
	{		
		String text = getString(R.string.text_share_message_one); 
		text = text.replace("#COMPANY#",WSConnector.organizationName);
		// The #LOCATION# marker is replaced only when location is non-empty; otherwise the marker
		// text stays as it is.
		if (location!=null && location.length()>0)
			text = text.replace("#LOCATION#",location); 
		String url = getString(R.string.ShareDistinctUrl);
		// The job title is URL-encoded through WSConnector because it goes into the link, while
		// the numeric ids are inserted as plain decimal strings.
		url = url.replace("#LNG#", currentLanguage)
				 .replace("#ORG_ID#", String.valueOf(MyApplication.OrganisationID))
				 .replace("#USER_ID#", String.valueOf(WSConnector.userId))
				 .replace("#JOB_ID#", String.valueOf(jobId))
				 .replace("#JOB_TITLE#",WSConnector.urlEncode(jobTitle)); 		
		// Message text and link are joined with a space and a newline.
		return text +" \n"+url;
	}

	
	public String getShareAllTextBody()
	{
		String text = getString(R.string.text_share_message_all); 
		text = text.replace("#COMPANY#",WSConnector.organizationName)
				   .replace("#LOCATION#",""); 
		String url = getString(R.string.ShareAllUrl);
		url = url.replace("#LNG#", currentLanguage)
				 .replace("#ORG_ID#", String.valueOf(MyApplication.OrganisationID))
				 .replace("#USER_ID#", String.valueOf(WSConnector.userId));
		return text +" \n"+url;
	}
	
	/**
	 * Clears the server and Facebook login, then opens the login screen; FLAG_ACTIVITY_CLEAR_TOP
	 * removes activities above an existing login activity in the task, and this activity then
	 * finishes itself.
	 */
	public void Logout()
	{
		LogoutFacebook();
		Intent intent = new Intent(this,LoginFacebookActivity_OLD.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		closeActivity();
		
	}
	
	public void LogoutFacebook()
	{
		WSConnector.logout();
		ClearFacebookData();
	}
	
	public void ClearFacebookData()
	{
		Session session = Session.getActiveSession();
        // Only sessions that are opened or closed get their token cleared; sessions in any other
        // state are left untouched.
        if (session != null && (session.isOpened() || session.isClosed()) ) {                  
            session.closeAndClearTokenInformation();
        } 
	}
	
	/**
	 * Sends the user to the home screen without finishing this activity, so the task stays in the
	 * background.
	 */
	public void QuitApplication()
	{
		// allow the facebook bridge to be called again
		MyApplication.FacebookBridgeDisplayed = false;
		// To dismiss the Garmebex screen, and return to home screen -->
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}	

	public void ShowHelpDialog()
	{
	}
	
	public void ShowHelpDialog(int textResource) {
		
		final Dialog dialog = new Dialog(this,R.style.Theme_Dialog);
		dialog.getWindow().getAttributes().windowAnimations = R.style.Theme_Dialog;
		dialog.setContentView(R.layout.dialog_help);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		View btnClose = dialog
								.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener(){
						
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}		
		});	
		
		 TextView content = (TextView)dialog.findViewById(R.id.tvContent); 
		 // The resource string is parsed as HTML, so markup in the help text is rendered instead
		 // of shown literally.
		 content.setText(Html.fromHtml(getString(textResource))); 
		
		dialog.show();
	}
	
	private void ShowPreferenceActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, TAG_PREF_ACTIVITY);
	}
	
	private void saveUserSettings() {
		// The work runs on a new thread because SaveUserSettings contacts the server; UI changes
		// go back through the runOnUiThread helpers.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				 showProgressDialog();
				 SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(MyActivity.this);
				 String name = prefs.getString("pref_key_name", "null");
				 String email = prefs.getString("pref_key_email", "null");
				 // A missing Facebook status key is sent as "0".
				 String fb_frequency = prefs.getString("pref_key_facebook_status", "0");
				 // Empty values are sent as the text "null", the same value used when the key is
				 // missing.
				 if ( name.length()< 1)    
					 name = "null"; 
				 if ( email.length()< 1)    
					 email = "null"; 
				 
				 WSConnector.Result res = WSConnector.SaveUserSettings( email, name, fb_frequency);
					if (!res.Success)
					{
						// A server message is shown with its HTML markup stripped; an empty
						// message falls back to the generic connection error.
						if ( res.Message.length()> 0 )    
							showError( Html.fromHtml( res.Message) .toString());
						else
							showError(Html.fromHtml(getString(R.string.error_connecting_to_server)).toString());
					}
						

				 // Reached after both success and failure, so the progress dialog is dismissed in
				 // either case.
				 hideProgressDialog();
			}
		});
		t.start();

	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==TAG_PREF_ACTIVITY && resultCode == RESULT_OK )
        {
        	// User changed settings, so save them on the server
        	saveUserSettings();	        
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		WSConnector.onRestoreInstanceState();
		Log.d("","RESUME MAIN onRestoreInstanceState userID: "+ String.valueOf(WSConnector.userId));
	}	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true and unmatched ids go to the superclass; the home item closes
		// this screen and the exit item logs out.
		switch (item.getItemId()) {
		case android.R.id.home:
			closeActivity();
			break;
		case R.id.menu_settings: 
				ShowPreferenceActivity();
			break;	
		case R.id.menu_help: 
			ShowHelpDialog();
		break;
		case R.id.menu_exit: 
			Logout();
		break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}



	/**
	 * Pairs a display text with a value; toString returns Text, so adapters that call toString
	 * show the text.
	 */
	public class SpinnerItem {
		public String Text;
		public String Value;

		public SpinnerItem(String text, String value) {
			this.Text = text;
			this.Value = value;
		}

		@Override
		public String toString() {
			return Text;
		}
	}
}

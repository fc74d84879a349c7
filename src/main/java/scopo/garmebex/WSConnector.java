/*
 * Talks to the remote service over HTTP and keeps the signed-in user's session in static fields.
 * Login, Register and LoginFacebook fetch a JSON object, which initLoginData encrypts and stores
 * in default preferences, parses into the static fields, and follows with a bridge check.
 * JobsForUser later refreshes the jobs inside that stored object, onRestoreInstanceState reloads
 * the fields from it, and logout clears the login state. Every call builds its URL from path
 * segments, usually with the token and device id, and PostData performs the request, returning an
 * empty string on any failure so callers compare only the body text.
 */
package scopo.garmebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import garmebex.sony.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSConnector {

	public static String empEmail;
	public static String empName;
	public static String organizationName;
	public static String token;
	public static int fbPublishFrequency;

	/**
	 * Both values are milliseconds, 30 seconds each, applied by PostData to connecting and to
	 * waiting for data.
	 */
	private static int timeoutConnection = 30000;
	private static int timeoutSocket = 30000;

	/**
	 * Null until parseDataFromServer fills them, and reset to null at the start of every parse.
	 */
	public static JSONArray categories = null;
	public static JSONArray locations = null;
	public static JSONArray jobs = null;

	/**
	 * True only when the login data holds exactly 1 under set_cat or set_loc; any other number
	 * gives false.
	 */
	public static Boolean isSetCategoryRequired = false;
	public static Boolean isSetLocationRequired = false;

	public static Boolean isJobsAllowLead = false;
	
	// Set from "empid" in the login data
	public static int userId = 0;

	/**
	 * Set by FbBrigdeCheck; becomes false when PostData returns an empty body after a failed
	 * request.
	 */
	public static Boolean isFbBridgeCheck = false;
	
	/**
	 * Exception marks a thrown error with its text in Message, Success marks the expected reply,
	 * and both false means the service answered something else.
	 */
	public static class Result {
		public Boolean Exception = false;
		public Boolean Success = false;
		public String Message = "";
	}

	public static Result Login(String username, String pass) {
		Result result = new Result();

		// The token is whatever the previous session left; if it is still null, string
		// concatenation writes the text null into the path.
		String url = MyApplication.ServiceBaseUri
				+ "moblogin/user/"
				+ urlEncode(username)
				+ "/pass/" + urlEncode(pass)
				+ "/format/jsonp"
				+ "/key/" + token 
				+ "/uuid/"+ MyApplication.Udid
				+ "/push_notf_key/" +MyApplication.GcmRegistrationID;

		try {
			
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(url);
			// A JSONException or GeneralSecurityException from initLoginData reaches the catch, so
			// Success stays false.
			initLoginData(json, true, pass);
			
			result.Success = true;
			
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
	
		return result;
	}

	public static Result JobsForUser() {
		Result result = new Result();

		String url = MyApplication.ServiceBaseUri
				+ "jobsforuser/format/jsonp"
				+ "/xhr_token/" + token 
				+ "/xhr_uuid/"+ MyApplication.Udid
				+ "?limit=0&offset=0";

		try {
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(url);

			// A missing jobsallowleads or jobs key throws before the stored copy is touched.
			isJobsAllowLead = json.getInt("jobsallowleads") == 1;
			jobs = json.getJSONArray("jobs");

			// The new values are merged into the stored login object, so other session fields
			// survive a later onRestoreInstanceState; with no stored object jsonObj is null and
			// put throws, which the catch reports.
			JSONObject jsonObj = retrieveStoredData();
			jsonObj.put("jobsallowleads", isJobsAllowLead ? 1 : 0);
			jsonObj.put("jobs", jobs);

			storeDataLocaly(jsonObj);

			result.Success = true;
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
		return result;
	}

	public static void FbBrigdeCheck() {
		Result result = new Result();
		String s = MyApplication.ServiceBaseUri + "fbbrigdecheck/format/jsonp/?" 
				+ "token=" + token;

		try {
			// PostData catches its own errors and returns an empty string, so a failed request
			// sets the flag to false instead of reaching the catch.
			isFbBridgeCheck = PostData(s, null).equals("(1)");
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
	}

	/**
	 * The Facebook id and session go into the query string as given, and the reply body is
	 * ignored.
	 */
	public static void FbBrigde(String fbid, String fbsession) {
		Result result = new Result();
		String s = MyApplication.ServiceBaseUri + "fbbrigde/format/jsonp/?"
				+ "token=" + token + "&fbid=" + fbid + "&fbsession="
				+ fbsession;

		try {
			PostData(s, null);
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
	}

	public static Result CheckForUpdate(Context context) {
		Result result = new Result();
		try {

			// The app's own versionName is sent as-is; Success is true only when the reply is
			// exactly (1).
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String version = pInfo.versionName;

			String s = PostData(MyApplication.ServiceBaseUri
					+ "mobilecheckversionupdate"
					+ "/mobile_version/" + version
					+ "/format/jsonp"
					+ "/xhr_token/" + token 
					+ "/xhr_uuid/" + MyApplication.Udid
					+ "/org_id/" + MyApplication.OrganisationID, null);

			if (s.equals("(1)")) {
				result.Success = true;
			}

		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
		return result;
	}

	public static Result LoginFacebook(String email, String name, String fbid, String accessToken) {
		 
		Result result = new Result();
	 
		// Unlike Login, fbid and the access token are not passed through urlEncode, and the
		// organisation id is sent.
		String url = MyApplication.ServiceBaseUri
				+ "fbmoblogin/email/"
				+ urlEncode(email)
				+ "/fbid/" + fbid 
				+ "/name/" + urlEncode(name)
				+ "/token/" + accessToken
				+ "/format/jsonp"
				+ "/orgid/" + MyApplication.OrganisationID
				+ "/uuid/"+ MyApplication.Udid
				+ "/push_notf_key/" +MyApplication.GcmRegistrationID;
		
		try {
			
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(url);
			// saveCredentials is false and there is no password, so nothing is written to the
			// AuthenticateUser preferences.
			initLoginData(json, false, null);
			
			result.Success = true;
			
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
	
		return result;
	 
	}
	
	public static Result Register(String email, String pass, String name){
		Result result = new Result();
		 
		String url = MyApplication.ServiceBaseUri
				+ "mobregister/email/"
				+ urlEncode(email)
				+ "/pass/" + urlEncode(pass)
				+ "/name/" + urlEncode(name)
				+ "/format/jsonp"
				+ "/orgid/" + MyApplication.OrganisationID
				+ "/uuid/"+ MyApplication.Udid
				+ "/push_notf_key/" +MyApplication.GcmRegistrationID;
		
		try {
			
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(url);
			// The reply is handled like a login, so a successful registration also signs the user
			// in and saves the encrypted credentials.
			initLoginData(json, true, pass);
			
			result.Success = true;
			
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
			result.Exception = true;
			result.Message = e.toString();
		}
	
		return result;
	}
	
	/**
	 * Resetting userId makes isLoggedIn false; the other static fields and the stored JSON copy
	 * remain.
	 */
	public static void logout(){
		userId = 0;
		clearUserState();
	}
	
	public static void clearUserState(){
		// Clears only the AuthenticateUser file written by initLoginData, not the default
		// preferences holding the name, email and stored JSON.
		SharedPreferences pref = MyApplication.context.getSharedPreferences("AuthenticateUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * A positive userId is the only login test; parseDataFromServer sets it from empid and returns
	 * it to 0 on a parse error.
	 */
	public static Boolean isLoggedIn(){
		if(userId > 0) return true;
		else return false;
	}
	
	 public static String urlEncode(String value) {
		 
		// Null or empty input becomes the literal text null, so the path segment is never empty.
		if( value == null || value.length() <= 0 ) return "null";

		// Encoded twice, with spaces as %20
		value = URLEncoder.encode(value);
		// For example a b&c becomes a+b%26c, then a%20b%26c, then a%2520b%2526c after the second
		// pass, because each % is itself encoded as %25.
		value = value.replace("+", "%20");
		value = URLEncoder.encode(value);
		return value;
	 }
	 
	 /**
	  * The raw reply is stored before parsing so JobsForUser and onRestoreInstanceState can reread
	  * it, and parsing must come before the preference writes because empName, empEmail and token
	  * are set by it.
	  */
	 private static void initLoginData(JSONObject json, Boolean saveCredentials, String password) throws JSONException, GeneralSecurityException{
		
		storeDataLocaly(json);
		parseDataFromServer(json);
		
		PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString("pref_key_lang", "en");
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("pref_key_name", empName);
		editor.putString("pref_key_email", empEmail);
		editor.commit();
					
		// Only password logins pass true; email, password and the token just parsed are each
		// encrypted separately.
		if(saveCredentials){
			String u = ProtectedData.Encrypt(empEmail);
			String p = ProtectedData.Encrypt(password);
			String t = ProtectedData.Encrypt(token);
			
			SharedPreferences pref_login = MyApplication.context.getSharedPreferences("AuthenticateUser", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor_login = pref_login.edit();
			editor_login.putString("Username", u);
			editor_login.putString("Password", p);
			editor_login.putString("Token", t);
			editor_login.commit();
		}
		
		// Runs the blocking bridge request as the last step, so every login also refreshes
		// isFbBridgeCheck.
		FbBrigdeCheck();
		
	 }
	 	 
	 /**
	  * If nothing is stored or it cannot be decrypted, parsing gets null, which clears the arrays
	  * while userId and the other fields keep their values.
	  */
	 public static void onRestoreInstanceState(){
		 
		 JSONObject json = retrieveStoredData();
		 try {
			 parseDataFromServer(json);
		 } catch (JSONException e) {
			 BasicHelper.MyLog.Write(e);
		 }
	 }
	 
	 private static void storeDataLocaly(JSONObject json) {
		 
		 // A null object leaves the previously stored copy in place.
		 if(json == null) return;
		 
		 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);
		 SharedPreferences.Editor editor = pref.edit();
		 	 
		 try {
			// If encryption fails the key is not written, but commit still runs, so the old copy
			// stays.
			editor.putString("JSONObject", ProtectedData.Encrypt(json.toString()));
		} catch (GeneralSecurityException e) {
			BasicHelper.MyLog.Write(e);
		}
		 
		editor.commit();
	 }

	 private static JSONObject retrieveStoredData() {
		 
		 JSONObject json = null;
		 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);
		 String data = pref.getString("JSONObject", "");
		
		 // A missing or empty entry, or any decryption or parse failure, yields null.
		 if(data.length() > 0){
			 try {
				 json = new JSONObject(ProtectedData.Decrypt(data));
			 } catch (Exception e) {
				BasicHelper.MyLog.Write(e);
			 }
		 }
		 
		 return json;
	 }
	 
	 private static void parseDataFromServer(JSONObject json) throws JSONException {
		 
		 // Clearing first means a null input or a failed parse never leaves the previous user's
		 // lists.
		 jobs = null;
		 locations = null;
		 categories = null;
		 
		 if(json == null) return;
		 
		 // On a missing key, fields read before it keep their new values, userId returns to 0 so
		 // isLoggedIn reports false, and the error is rethrown.
		 try {
			userId = json.getInt("empid");

			token = json.getString("token");
			fbPublishFrequency = json.getInt("emp_FBpublishdelay");
			isSetCategoryRequired = json.getInt("set_cat") == 1; 
			isSetLocationRequired = json.getInt("set_loc") == 1; 
			isJobsAllowLead = json.getInt("jobsallowleads") == 1;
			empEmail = json.getString("email");
			empName = json.getString("empname");
			organizationName = json.getString("orgname");
			categories = json.getJSONArray("categories");
			locations = json.getJSONArray("locations");
			jobs = json.getJSONArray("jobs");

		} catch (JSONException e) {
			userId = 0;
			throw e;
		}
	 }
	 
	 public static Result SaveUserLocation(String categoryId, String locationId){
		 Result result = new Result();
		 // Both ids go into the path unencoded; any network error yields an empty reply and
		 // therefore false.
		 String url = MyApplication.ServiceBaseUri
					+ "mobilesavecatloc"
					+ "/format/jsonp"
					+ "/select_cat/" + categoryId
					+ "/select_loc/" + locationId
					+ "/xhr_token/" + token
					+ "/xhr_uuid/"+ MyApplication.Udid;
		
		 result.Success = PostData(url, null).equals("(1)");
		 
		 return result;
	 }

	 /**
	  * Sends the same values as form fields in a POST body rather than path segments, to a
	  * different endpoint.
	  */
	 public static Result SaveUserLocation_OLD(String categoryId, String locationId){

		 Result result = new Result();
		 
		 // The capacity of 1 is only a starting size; the list grows to hold the four pairs.
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);

		nameValuePairs.add(new BasicNameValuePair("select_cat", categoryId));
		nameValuePairs.add(new BasicNameValuePair("select_loc", locationId));
		nameValuePairs.add(new BasicNameValuePair("xhr_token", token));
		nameValuePairs.add(new BasicNameValuePair("xhr_uuid", MyApplication.Udid));

		 String url = MyApplication.ServiceBaseUri
				+ "savecatlocmobile"
				+ "/format/jsonp";
		
		 result.Success = PostData(url, nameValuePairs).equals("(1)");
		 
		 return result;
	 }

	public static Result SaveUserSettings(String email, String name, String fb_frequency) {
		Result result = new Result();

		// Uses ServiceBaseUri2 rather than ServiceBaseUri, and the frequency is sent unencoded.
		String res = PostData(MyApplication.ServiceBaseUri2
				+ "mobilesavesettings"
				+ "/set_email/" + urlEncode(email)
				+ "/set_name/" + urlEncode(name)
				+ "/set_fb_frequency/" + fb_frequency
				+ "/format/jsonp"
				+ "/orgid/" + MyApplication.OrganisationID
				+ "/xhr_token/" + token
				+ "/xhr_uuid/"+ MyApplication.Udid
				+ "/push_notf_key/" +MyApplication.GcmRegistrationID, null);

		// This reply is a quoted string: ("1") saves, ("0") reports the email in use, and anything
		// else, including an empty reply, leaves Success false with an empty Message.
		if (res.equals("(\"1\")")) {
			result.Success = true;
		} 
		else if (res.equals("(\"0\")")) {
			result.Message = MyApplication.context.getString(R.string.error_email_inuse);	
		}

		return result;
	}
	
	public static Result SendLead(String leadJobID, String FirstName, String LastName, String Email, String Phone, String Comments){
		 
		Result result = new Result();

		String res = PostData(MyApplication.ServiceBaseUri2
					+ "mobilecvrequest"
					+ "/mobile/1"
					+ "/lead/1"
					+ "/leadJobID/" + leadJobID
					+ "/FirstName/" + urlEncode(FirstName)
					+ "/LastName/" + urlEncode(LastName)
					+ "/Email/" + urlEncode(Email)
					+ "/Phone/" + urlEncode(Phone)
					+ "/Comments/" + urlEncode(Comments)
					+ "/format/jsonp"
					+ "/orgid/" + MyApplication.OrganisationID
					+ "/xhr_token/" + token
					+ "/xhr_uuid/"+ MyApplication.Udid
					+ "/push_notf_key/" +MyApplication.GcmRegistrationID, null);
		
		// An empty reply means PostData failed, the exact text (false) means the user was not
		// found, and any other non-empty body counts as success.
		if (res.length() <= 0) {
			result.Message = MyApplication.context.getString(R.string.error_connecting_to_server);
		}
		else if (!res.equals("(false)")) {
			result.Success = true;
		} 
		else{
			result.Message = MyApplication.context.getString(R.string.error_user_not_found);
		}

		return result;
	}
	
	/**
	 * Blocking; sends a GET when nameValuePairs is null and a form-encoded POST otherwise, each
	 * with a fresh client.
	 */
	static String PostData(String url, List<NameValuePair> nameValuePairs) {

		String data = "";

		// A null or empty URL returns the same empty string callers see for any failure.
		if (url == null || url.length() <= 0) {
			return data;
		}

		DefaultHttpClient httpclient = null;

		try {
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultHttpClient(httpParameters);
			
			// BasicResponseHandler returns the body as text and throws HttpResponseException, a
			// ClientProtocolException, for status 300 or higher, leaving data empty.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			if (nameValuePairs != null) {
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				data = httpclient.execute(httppost, responseHandler);
			} else {
				HttpGet httpget = new HttpGet(url);
				data = httpclient.execute(httpget, responseHandler);
			}
		} catch (ClientProtocolException e) {
			BasicHelper.MyLog.Write(e);
		} catch (IOException e) {
			BasicHelper.MyLog.Write(e);
		} catch (Exception e) {
			BasicHelper.MyLog.Write(e);
		} finally {
			// When HttpClient instance is no longer needed, also after a failure,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		// Never null: either the full body or an empty string, so callers can call equals on it
		// directly.
		return data;
	}


}

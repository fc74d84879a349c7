/*
 * Fetches one answer through WSConnector.PostData and cuts off the wrapping parentheses so that
 * org.json can parse the object inside.
 */
package scopo.garmebex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON object from the web service, whose answers come in JSONP style: "({...})".
 */
public class JSONParser {

	/**
	 * Throws when the call fails (PostData then answers "") or the answer is no object, such as
	 * "(false)" for a refused login.
	 */
	public JSONObject getJSONFromUrl(String url) throws JSONException {
		String data = WSConnector.PostData(url, null).trim();
		int start = data.indexOf('(');
		int end = data.lastIndexOf(')');
		// Keeps only the span between the first '(' and the last ')', so "({"a":1})" becomes
		// {"a":1}; text lacking either is parsed as it stands.
		if (start >= 0 && end > start)
			data = data.substring(start + 1, end);
		return new JSONObject(data);
	}
}

package com.dorberix.utility;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JSONParser {

	/** The body of a GET of url, or null when the request fails. */
	public String getJSONFromUrl(String url, Context context) {
		// Any failure, in the request or in reading the body, is printed and turned into null, so
		// callers must check for null.
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

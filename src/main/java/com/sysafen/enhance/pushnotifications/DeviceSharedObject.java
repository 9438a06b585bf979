/*
 * Fetches a shared object from a remote server with a GET request carrying three caller-supplied
 * headers. It parses the JSON reply and copies its sub-objects, optional server settings and
 * package-name array into a new DeviceSharedObject. getFromServer is the only path here that sets
 * fromServer to true. Any failure along the way yields a default instance with empty maps, an
 * empty array and fromServer false, so callers can test that flag instead of catching exceptions.
 */
package com.sysafen.enhance.pushnotifications;

import com.sysafen.enhance.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSharedObject
{
	public static final String TAG = "enhance.sdk.pushnotifications.DeviceSharedObject";
	public static final String API_URI = "https://shared-object.example/event";
	public static final String SERVER_URI = "https://shared-object.example/";

	// Tracks if this object came from the server or was made locally
	public Boolean fromServer = false;
	// This object stores all of the responses from Device Shared Object API
	public HashMap<String, Object> data = new HashMap<String, Object>();
	// This object stores all of the server settings for Device Shared Object API
	private HashMap<String, Object> serverSettings = new HashMap<String, Object>();
	// Package names reported by the server
	public JSONArray packageNames = new JSONArray();

	public DeviceSharedObject() {}

	/**
	 * Blocks the calling thread until the whole reply has been read and parsed; every exception is
	 * caught inside, so this never throws.
	 */
	static public DeviceSharedObject getFromServer(String data, String pkgName, String account)
	{
		// Fetch the shared object from the server
		HttpClient client = new DefaultHttpClient();
		// Appending the current time in milliseconds gives each call a distinct URL, so a cache
		// cannot answer with an earlier reply.
		HttpGet request = new HttpGet(SERVER_URI + "?" + new Date().getTime());
		request.addHeader(new BasicHeader("dso-fudi", data));
		request.addHeader(new BasicHeader("dso-package", pkgName));
		request.addHeader(new BasicHeader("dso-ctx", account));
		Log.d(TAG, "Fetching from server");
		try {
			HttpResponse response = client.execute(request);
			InputStream content = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			content.close();

			String responseCode = builder.toString();
			JSONObject json = new JSONObject(responseCode);
			// A reply without subObjects, such as a JSON error body, is turned into an exception
			// so it falls through to the empty fallback.
			if (!json.has("subObjects")) {
				throw new Exception("API Error: " + responseCode);
			}

			DeviceSharedObject dso = new DeviceSharedObject();

			// The cast throws if subObjects is not a JSON object, which also ends in the fallback.
			JSONObject subObjects = (JSONObject) json.get("subObjects");
			Log.d(TAG, "Got data");

			Iterator<String> keys = subObjects.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Log.d(TAG, key + ":" + subObjects.get(key).toString());
				// Values are stored as the raw org.json types (JSONObject, JSONArray, String,
				// Number, Boolean or JSONObject.NULL), so readers of data must cast them.
				dso.putSubObject(key, subObjects.get(key));
			}

			// Also grab the serverSettings if they're set
			if (json.has("serverSettings")) {
				JSONObject serverSettings = (JSONObject) json.get("serverSettings");

				Iterator<String> serverSettingKeys = serverSettings.keys();
				while (serverSettingKeys.hasNext()) {
					String key = serverSettingKeys.next();
					dso.putServerSetting(key, serverSettings.get(key));
				}
			}

			// Get the package names array too
			dso.packageNames = json.getJSONArray("packageNames");

			// Set last, so only a fully parsed object is marked as coming from the server.
			dso.fromServer = true;

			return dso;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to fetch data from server: " + ex.toString());
			return new DeviceSharedObject();
		}
	}

	public void putSubObject(String key, Object value)
	{
		// A later put with the same key replaces the earlier value.
		data.put(key, value);
	}

	public void putServerSetting(String key, Object value)
	{
		serverSettings.put(key, value);
	}
}

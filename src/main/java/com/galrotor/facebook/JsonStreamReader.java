package com.galrotor.facebook;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that can read JSONObjects or JSONArrays from input streams
 */
public final class JsonStreamReader {

	/**
	 * @param aInputStream
	 *          The InputStream object containing the JSON data.
	 * @return The JSONObject that was read. If an error occurs, null is
	 *         returned.
	 */
	public static JSONObject readJsonObject(InputStream aInputStream) {
		JSONObject retObject = null;

		// Reads raw bytes in 512-byte chunks until end of stream. The buffer of 50 grows as bytes
		// are appended.
		BufferedInputStream bis = new BufferedInputStream(aInputStream);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		try {
			byte[] data = new byte[512];
			while (true) {
				int bytesRead = bis.read(data);
				if (bytesRead == -1) {
					break;
				}
				baf.append(data, 0, bytesRead);
			}

			// The bytes are decoded with the platform default charset.
			String JSONRepsonse = new String(baf.toByteArray());
			// An empty or malformed body throws JSONException, which is logged, and the method
			// then returns null.
			retObject = new JSONObject(JSONRepsonse);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retObject;
	}

	/**
	 * @param aInputStream
	 *          The InputStream object containing the JSON data.
	 * @return The JSONArray that was read. If an error occurs, null is
	 *         returned.
	 */
	public static JSONArray readJsonArray(InputStream aInputStream) {
		JSONArray retObject = null;

		// Line breaks are dropped when the lines are joined. This is harmless to JSON unless one
		// falls inside a string value.
		BufferedReader reader = new BufferedReader(new InputStreamReader(aInputStream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			String JSONRepsonse = sb.toString();
			retObject = new JSONArray(JSONRepsonse);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The reader is closed even after a parse failure, which also closes aInputStream.
		// readJsonObject does not close its stream.
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retObject;
	}
}

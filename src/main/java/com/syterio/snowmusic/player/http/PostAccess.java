/*
 * Sends one form POST with HttpURLConnection and reads the whole reply as UTF-8 text, turning any
 * exception into an empty result.
 */
package com.syterio.snowmusic.player.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 提交表单数据
 */
public class PostAccess {

	/**
	 * Posts keys[i]=values[i] as a UTF-8 url-encoded form and returns the response body, or ""
	 * when anything fails.
	 */
	public String sendPostData(String[] keys, String[] values, String url) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are matched by index: keys {a,b} with values {1,"x y"} give a=1&b=x+y. A
			// shorter values array throws inside the try and so yields "".
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for error statuses such as 404, which also ends in the ""
			// result.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}

package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Posts form values to a URL and hands the server's XML answer, parsed, to a callback. */
public class HttpPoster {

	/** The same answer shape as the activation calls. */
	public interface ResponseCallback extends ActivationClient.ActivationCallback {
	}

	public static void post(String url, Map<String, String> values, ResponseCallback callback) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			StringBuilder response = new StringBuilder();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						response.append(line);
					}
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			Dictionary<String, List<String>> parsed = new Hashtable<>();
			AndroidUtils.parseXmlInto(parsed, response.toString());
			callback.onSuccess(parsed);
		} catch (Exception e) {
			callback.onError(e);
		}
	}
}

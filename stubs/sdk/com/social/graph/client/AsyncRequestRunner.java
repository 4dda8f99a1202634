// Stand-in of the outside social graph SDK (no registry serves it): graph requests on their own thread,
// answered through a RequestListener.
package com.social.graph.client;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each request copies its parameters and adds the session's token before its thread starts. logout
 * therefore still sends the old token, and it clears the session at once without waiting for the
 * answer. GET puts the form in the address; other methods put it in the body.
 */
public class AsyncRequestRunner {
	public static final String GRAPH_URL = "http://graph.facebook.com/";

	private final GraphSession session;

	public interface RequestListener {
		void onComplete(String response);
		void onGraphError(GraphException e);
		void onConnectFailed();
		void onReadFailed();
		void onRequestFailed();
	}

	public AsyncRequestRunner(GraphSession session) {
		this.session = session;
	}

	public void request(String path, RequestListener listener) {
		request(path, new Bundle(), "GET", listener);
	}

	public void logout(Context context, RequestListener listener) {
		request("logout", new Bundle(), "POST", listener);
		session.setAccessToken(null);
		session.setAccessExpires(0);
	}

	public void request(final String path, Bundle parameters, final String method, final RequestListener listener) {
		final Bundle query = new Bundle(parameters);
		if (session.getAccessToken() != null) {
			query.putString("access_token", session.getAccessToken());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder form = new StringBuilder();
					for (String key : query.keySet()) {
						form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(query.get(key)), "UTF-8"));
					}
					boolean get = "GET".equals(method);
					HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH_URL + path + (get ? "?" + form : "")).openConnection();
					connection.setRequestMethod(method);
					connection.setDoOutput(!get);
					connection.connect();
					if (!get) {
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					String response;
					try {
						InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						response = out.toString("UTF-8");
					}
					catch (IOException e) {
						listener.onReadFailed();
						return;
					}
					Object answer = new JSONTokener(response).nextValue();
					if (answer instanceof JSONObject && ((JSONObject) answer).has("error")) {
						JSONObject error = ((JSONObject) answer).getJSONObject("error");
						listener.onGraphError(new GraphException(error.optString("type"), error.optString("message")));
					}
					else {
						listener.onComplete(response);
					}
				}
				catch (ConnectException e) {
					listener.onConnectFailed();
				}
				catch (Exception e) {
					listener.onRequestFailed();
				}
			}
		}).start();
	}
}

// Stand-in of the outside social graph SDK (no registry serves it): the session with the player's token,
// the sign-in screen of the social app, and the graph's dialogs, posted through AsyncRequestRunner.
package com.social.graph.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the app id and the player's token with its expiry in milliseconds, where 0 means no
 * expiry. authorize starts the sign-in activity for a result, and handleActivityResult must then
 * receive that result to fill in the token and answer the listener kept from authorize. showDialog
 * asks with an AlertDialog and, on Send, posts the parameters to the "to" path plus action, "me"
 * by default. It turns a JSON answer into string extras.
 */
public class GraphSession {
	public static final int AUTHORIZE_REQUEST_CODE = 32665;
	public static final String SIGN_IN_ACTION = "com.social.graph.client.SIGN_IN";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private DialogListener authorizeListener = null;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onError(DialogException e);
		void onGraphError(GraphException e);
		void onCancel();
	}

	public GraphSession(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String token) { accessToken = token; }
	public long getAccessExpires() { return accessExpires; }
	public void setAccessExpires(long time) { accessExpires = time; }

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** The stand-in's dialogs take their context from each call, so it keeps nothing of the activity. */
	public void registerActivity(Activity activity) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent intent = new Intent(SIGN_IN_ACTION).putExtra("client_id", appId).putExtra("scope", String.join(",", permissions));
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		if (data != null && data.getStringExtra("error") != null) {
			authorizeListener.onError(new DialogException(data.getStringExtra("error")));
		}
		else if (resultCode == Activity.RESULT_OK && data != null) {
			accessToken = data.getStringExtra("access_token");
			long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
			accessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
			authorizeListener.onComplete(data.getExtras());
		}
		else {
			authorizeListener.onCancel();
		}
	}

	public void showDialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		final String path = parameters.getString("to", "me") + "/" + action;
		new AlertDialog.Builder(context).setTitle(action).setMessage(parameters.toString())
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncRequestRunner(GraphSession.this).request(path, parameters, "POST", new AsyncRequestRunner.RequestListener() {
						@Override
						public void onComplete(String response) {
							try {
								JSONObject json = new JSONObject(response);
								Bundle values = new Bundle();
								for (Iterator<String> keys = json.keys(); keys.hasNext();) {
									String key = keys.next();
									values.putString(key, json.getString(key));
								}
								listener.onComplete(values);
							}
							catch (Exception e) {
								listener.onError(new DialogException(response));
							}
						}
						@Override
						public void onGraphError(GraphException e) { listener.onGraphError(e); }
						@Override
						public void onConnectFailed() { listener.onError(new DialogException("connection failed")); }
						@Override
						public void onReadFailed() { listener.onError(new DialogException("read failed")); }
						@Override
						public void onRequestFailed() { listener.onError(new DialogException("request failed")); }
					});
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			}).show();
	}
}

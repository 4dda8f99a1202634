/*
 * Hosts the game view and bridges native game code to a social graph session, the browser, dialogs
 * and the crash reporter. The native methods declared here hand results back to the game. Work
 * from background threads reaches them through runOnGameThread, while session and dialog calls are
 * posted to the UI thread with runOnUiThread. fb_initiliaze must run before the other fb_ methods,
 * because it creates the session and request runner they use and restores a saved login. Login
 * state (token, expiry, user id and name) and per-user photo cache keys are kept in preferences,
 * written through preferencesEditor and savePreferences.
 */
package com.tordeno.dev.fruitblitz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.social.graph.client.AsyncRequestRunner;
import com.social.graph.client.DialogException;
import com.social.graph.client.GraphException;
import com.social.graph.client.GraphSession;
import com.tordeno.dev.raz0r.Raz0rActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FrootsActivity extends Raz0rActivity {
	
	/**
	 * Created once by fb_initiliaze; most fb_ methods use it without a null check.
	 */
	private GraphSession facebook = null;
	private AsyncRequestRunner asyncRunner = null;
    /**
     * Passed to every authorize call.
     */
    private String[] permissions = new String[] {"publish_stream"};
	/**
	 * Static guard that lets only one score post run at a time. It is set before the worker thread
	 * starts and cleared in that thread's finally block.
	 */
	static boolean postInProgress = false;
	
	///////////////////////////////////////////////////////////////////////////////
	protected final native void froots_HandleFacebookAccessToken(String accessToken);
	/**
	 * Reports whether fb_requestPhoto saved the picture; requestId echoes the caller's id so the
	 * game can match the reply.
	 */
	protected final native void froots_HandlePhotoRequestResult(boolean isSuccessful, int requestId);
	protected final native void froots_HandleFacebookUserDetails(String userId, String name);
	protected final native void froots_HandleFacebookSignOut();
	/**
	 * Receives the raw body of the score post reply, unparsed.
	 */
	protected final native void froots_HandleLeaderboardResults(String result);
	/**
	 * Called with the requestCode given to presentDialogBox, with true for the positive button and
	 * false for the negative one.
	 */
	protected final native void froots_HandleDialogBoxResult(int requestCode, boolean isAccepted);
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	protected final void initialize() {
		// Assigned before super.initialize, so they are already in place when the inherited setup
		// runs.
		gameName = "froots";
		useGameView = true;
		super.initialize();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only results with this request code go to the session's handleActivityResult; all
            // other codes are seen only by the base class.
            case 32665:
            	facebook.handleActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	protected final void showMainView() {
		// Wraps the game view in a full-screen FrameLayout and makes that the whole content.
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		layout.addView(getGameView());
	    setContentView(layout);
	}
	///////////////////////////////////////////////////////////////////////////////
	protected final void requestUserDetails() {
		// First pushes the cached id and name (defaults "0" and "...") to the game so it has
		// something to show at once. It then asks the graph for "me" and replaces them with the
		// fresh values.
		if (fb_isUserSignedIn()) {
			froots_HandleFacebookUserDetails(preferences.getString("fb_id", "0"), preferences.getString("fb_name", "..."));
			final FrootsActivity activity = this;
			asyncRunner.request("me", new AsyncRequestRunner.RequestListener() {
				@Override
				public final void onRequestFailed() { }
				@Override
				public final void onGraphError(GraphException e) { Log.v("Froots",e.getDetail()); }
				@Override
				public final void onConnectFailed() { }
				@Override
				public final void onReadFailed() { }
				@Override
				public final void onComplete(final String response) {
					Log.v("Froots",response);
	                try {
	                	// A reply missing id or name throws JSONException, which is treated as a
	                	// broken session and signs out; registerActivity is reached only after the
	                	// details are stored.
	                	JSONObject jsonObject = new JSONObject(response);
	                	String userId = jsonObject.getString("id");
	                	String userName = jsonObject.getString("name");
	                	froots_HandleFacebookUserDetails(userId, userName);
		                preferencesEditor.putString("fb_id", userId);
		        		preferencesEditor.putString("fb_name", userName);
		        		savePreferences();
	                } 
	                catch (JSONException e) {
	                	e.printStackTrace();
	                	fb_signOut();
	                	return;
	                }
					facebook.registerActivity(activity);
				}
			});
		}
	}

	/**
	 * Runs the session's authorize flow on the UI thread. On completion the token and expiry are
	 * saved first, so fb_initiliaze can restore them on a later start; then user details are
	 * fetched and the token is passed to the game. Errors and cancel are ignored, so the game gets
	 * no callback in those cases.
	 */
	protected void fb_authorize() {
		final FrootsActivity activity = this;
		runOnUiThread(new Runnable() {
	         @Override
	         public final void run() {
	    		facebook.authorize(activity, permissions, new GraphSession.DialogListener() {
	                @Override
	                public final void onComplete(Bundle values) {
	                	preferencesEditor.putString("access_token", facebook.getAccessToken());
	    				preferencesEditor.putLong("access_expires", facebook.getAccessExpires());
	    				savePreferences();
	    				requestUserDetails();
	    				froots_HandleFacebookAccessToken(facebook.getAccessToken());
	                }
	                @Override
	                public final void onError(DialogException error) { }
	                @Override
	                public final void onGraphError(GraphException error) { }

	                @Override
	                public final void onCancel() {
	                }
	            });
	         }
	      });
	}
	
	/**
	 * Opens the "apprequests" dialog with the message, filtered to app_non_users and marked
	 * frictionless; the outcome is only logged.
	 */
	protected void fb_friendInvite(final String message) {
		runOnUiThread(new Runnable() {
	         @Override
	         public final void run() {
	        	 Bundle parameters = new Bundle();
	        	 parameters.putString("message", message);
	             parameters.putString("filters", "app_non_users");
	             parameters.putString("frictionless", "1");
	             
	             facebook.showDialog(FrootsActivity.this, "apprequests", parameters, new GraphSession.DialogListener() {
	                 @Override
	                 public final void onError(DialogException e) { Log.v("Froots",e.getMessage()); }
	                 @Override
	                 public final void onGraphError(GraphException e) { Log.v("Froots",e.getMessage()); }
	                 @Override
	                 public final void onComplete(Bundle values) {
	                     final String request = values.toString();
	                     if (request != null) Log.v("Froots",request); else Log.v("Froots","request completed");
	                 }
	                 @Override
	                 public final void onCancel() { Log.v("Froots","request canceled"); }
	             });
	         }
	    });
	}

	/**
	 * Returns the value fb_requestPhoto stored under the decimal hashCode of the user string, or
	 * "0" when none is stored. For example, user "a" has hashCode 97, so the key is "97".
	 */
	protected String fb_getCachedPhotoURL(String user) {
		String key = ""+user.hashCode();
		return preferences.getString(key, "0");
	}

	/**
	 * Does nothing once the session exists. The saved expiry is applied before the token, so
	 * isSessionValid sees both. A saved token is handed to the game before validation, and an
	 * invalid one triggers fb_signOut. If the GraphSession constructor throws, facebook stays null
	 * and a later call tries again.
	 */
	protected void fb_initiliaze(String appId) {
		if (facebook == null) {
			try {
		    	facebook = new GraphSession(appId); 
		        asyncRunner = new AsyncRequestRunner(facebook);
		        
		        String accessToken = preferences.getString("access_token", null);
		        long expires = preferences.getLong("access_expires", 0);
		        if(expires != 0)
		            facebook.setAccessExpires(expires);
	
		        if(accessToken != null) {
		        	froots_HandleFacebookAccessToken(accessToken);
		            facebook.setAccessToken(accessToken);
		        	if (facebook.isSessionValid()) {
		        		requestUserDetails();
		        	}
		        	else {
		        		fb_signOut();
		        	}
		        }
		    }
			catch (Exception e) {
				e.printStackTrace();
	        	return;
		    }
		}
	}

	/**
	 * False before fb_initiliaze has created the session; otherwise the session's own validity
	 * check decides.
	 */
	protected boolean fb_isUserSignedIn() {
		if (facebook != null) return facebook.isSessionValid();
		return false;
	}

	/**
	 * Posts leaderboardKey as a one-part multipart body on a background thread and hands the raw
	 * reply to the game thread. A call made while a post is running returns at once and gets no
	 * callback.
	 */
	protected void fb_postBlitzScore(final String leaderboardKey) {
		if (FrootsActivity.postInProgress == true) {
			return;
		}
		
		FrootsActivity.postInProgress = true;
		new Thread(new Runnable() {
	         @Override
	         public final void run() {
	        	 HttpClient httpClient = new DefaultHttpClient();
	             
	             try { 	
		        	  HttpPost httpPost = new HttpPost("https://game.example/fruitblitz/facebook/score_pusher.php");
	
		        	  String boundary = "---------------------------479378QADTh1sI54M4lT1PaRtB0und4ry";
		        	  httpPost.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		 
		        	  // Hand-built body: a leading CRLF, a delimiter line, the part headers, the
		        	  // key as content, then the closing delimiter ending in "--".
		        	  String body = "\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n" +
		               			"Content-Disposition: form-data; name=\"source\"; filename=\"__filename__\"\r\n" +
		               			"Content-Type: application/octet-stream\r\n\r\n" + 
		               			leaderboardKey +
		               			"\r\n" +
		               			"-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry" +
		               			"--\r\n";

		        	  httpPost.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
		        	  // BasicResponseHandler returns the body as a string and throws for error
		        	  // status codes, so a failed request lands in the catch and the game gets no
		        	  // result.
		        	  final String response = httpClient.execute(httpPost, new BasicResponseHandler());
		        	  
		        	  runOnGameThread(new Runnable() {
		        		    @Override
		        		    public final void run() {
		        		    	froots_HandleLeaderboardResults(response);
                     }
		        	  });

		         }
		         catch (Exception e) {
		        	 e.printStackTrace();
		         }
		         finally {
		        	 // Cleared in finally, so the guard is released even when the request fails.
		        	 httpClient.getConnectionManager().shutdown();
		        	 postInProgress = false;
		         }
             }
	    }).start();	
	}

	/**
	 * Downloads the user's large picture on a background thread, crops it to a centred square,
	 * scales it to 128x128 and writes it as PNG to file. On the game thread it then stores
	 * cacheKey for the user and reports success with requestId. Any failure reports false instead,
	 * including an image that cannot be decoded, since decodeStream then returns null.
	 */
	protected void fb_requestPhoto(final String user, final String file, final String cacheKey, final int requestId) {
		new Thread(new Runnable() {
	         @Override
	         public final void run() {
	        	 HttpClient httpClient = new DefaultHttpClient();
	        	 try {
	        		 final String url = "http://graph.facebook.com/" + user + "/picture?type=large";
	                 HttpResponse response = httpClient.execute(new HttpGet(url));
	                 BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
	                 Bitmap image = BitmapFactory.decodeStream(bufferedEntity.getContent());
	
	                 //Crop the image to a centred square and scale it down
	                 int size = 128;
	                 int w = image.getWidth(), h = image.getHeight();
	                 int cropSize = w > h ? h : w;
	                 // The crop uses the shorter side. For a 200x150 image, cropSize is 150 and
	                 // the window starts at x=(200-150)/2=25, y=0, giving 150x150 before scaling
	                 // to 128x128. Square images skip the crop.
	                 Bitmap squareImage = w == h ? Bitmap.createScaledBitmap(image, size, size, false) : Bitmap.createScaledBitmap(Bitmap.createBitmap(image, (w-cropSize)/2, (h-cropSize)/2, cropSize, cropSize), size, size, false);
	                 FileOutputStream outputStream = new FileOutputStream(file);
	                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 8192);
	
	                 try {
	                	 squareImage.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);    
	                	 bufferedOutputStream.flush();
	                 }
	                 finally {
	                	 bufferedOutputStream.close();
	                 }
	                 
	                 // The cache key is stored only after the file has been written and closed, so
	                 // fb_getCachedPhotoURL returns a key only for a written photo.
	                 runOnGameThread(new Runnable() {
	        		    @Override
	        		    public final void run() {
	        		    	String key = ""+user.hashCode();
	        		    	preferencesEditor.putString(key, cacheKey);
	        		    	savePreferences();
	        		    	froots_HandlePhotoRequestResult(true, requestId);
	                     }
	        		 });
	        	 }
	        	 catch (Exception e) {
	        		 e.printStackTrace();
	        		 runOnGameThread(new Runnable() {
	        		    @Override
	        		    public final void run() {
	        		    	froots_HandlePhotoRequestResult(false, requestId);
	                     }
	        		 });
	        	 }
	        	 finally {
	        		httpClient.getConnectionManager().shutdown();
	        	 }
	         }
		}).start();	     	      
	}

	/**
	 * Saved login details are removed before the logout request completes, so the app counts as
	 * signed out locally even if that request fails. Cached files are deleted and the game is told
	 * last.
	 */
	protected void fb_signOut() {
		final FrootsActivity activity = this;
		runOnUiThread(new Runnable() {
	         @Override
	         public final void run() {
	        	 facebook.setAccessExpires(0L);
	        	 facebook.setAccessToken(null);
	        	 preferencesEditor.remove("access_token");
	        	 preferencesEditor.remove("access_expires");
	        	 preferencesEditor.remove("fb_name");
	        	 preferencesEditor.remove("fb_id");
	        	 savePreferences();
	        	 asyncRunner.logout(activity, new AsyncRequestRunner.RequestListener() {
	    				@Override
	    				public final void onRequestFailed() { }
	    				@Override
	    				public final void onGraphError(GraphException e) { Log.v("Froots",e.getDetail()); }
	    				@Override
	    				public final void onConnectFailed() { }
	    				@Override
	    				public final void onReadFailed() { }
	    				@Override
	    				public final void onComplete(final String response) {
	                    Log.v("Froots",response);
	                }
	        	});
	            
	            if (getCacheDir().exists()) {
	            	for (String item : getCacheDir().list()) {
	            		// Removes any cache entry whose name contains ".png" or ".json" anywhere,
	            		// so "x.png.tmp" goes too.
	            		if (item.contains(".png") || item.contains(".json")) {
	            			new File(getCacheDir(), item).delete();
	            		}
	            	}
	            }

	            runOnGameThread(new Runnable() { 
                    @Override
                    public final void run() { 
                    	froots_HandleFacebookSignOut();
                    }
                });
	         }
	      });
	}
	

	/**
	 * Builds a feed post with a fixed name, link and actions, plus whichever of caption,
	 * description and picture are non-null. With showWindow the feed dialog opens addressed to
	 * userId; otherwise the same parameters are posted straight to userId/feed. Outcomes are only
	 * logged.
	 */
	protected void fb_wallPost(final boolean showWindow, final String userId, final String caption, final String description, final String pictureURL) {
         final FrootsActivity activity = this;
         
		 runOnUiThread(new Runnable() {
	         @Override
	         public final void run() {
	                Bundle params = new Bundle();
	                params.putString("name", "Fruit Blitz");
	                params.putString("link", "http://www.game.example/fruitblitz/");
	                params.putString("actions", "{\"name\":\"Get Fruit Blitz\",\"link\":\"http://www.game.example/fruitblitz/redirect.php\"}");
	                if (caption != null) params.putString("caption", caption);
	                if (description != null) params.putString("description", description);
	                if (pictureURL != null) params.putString("picture", pictureURL);
	        	 
	 	        	 if (showWindow == true) {
	 	        		// "to" is set only for the dialog; the direct post targets userId through
	 	        		// the request path instead.
	 	        		params.putString("to", userId);
	 		 	        facebook.showDialog(activity, "feed", params, new GraphSession.DialogListener() {
 	 	         			@Override
 	 	         			public final void onError(DialogException error) { Log.v("Froots","Error"); }
 	 	         			@Override
 	 	         			public final void onGraphError(GraphException error) { Log.v("Froots","Error"); }
 	 	         			@Override
 	 	         			public final void onCancel() { }
 	 	         			@Override
 	 	         			public final void onComplete(Bundle values) { Log.v("Froots","Post completed"); }
 	 	         		});
	 	        	 }
	 	        	 else {
	 	        		asyncRunner.request(userId+"/feed", params, "POST", new AsyncRequestRunner.RequestListener() {
	 	        			@Override
	 	        			public final void onReadFailed() { Log.v("Froots","Error"); }
	 	        			@Override
	 	        			public final void onConnectFailed() { Log.v("Froots","Error"); }
	 	        			@Override
	 	        			public final void onGraphError(GraphException e) { Log.v("Froots","Error"); }
	 	        			@Override
	 	        			public final void onRequestFailed() { Log.v("Froots","Error"); }
 	 	         			@Override
 	 	         			public final void onComplete(String response) { Log.v("Froots","Post completed"); }
	 	        		});
	 	        	 }
	 	     }
	    });
	}

	/**
	 * Starts CrashHandler with the path in the "dumpPath" extra, which CrashHandler reads in
	 * onCreate.
	 */
	protected void gameCrashed(String dumpPath) {
		Intent dumpIntent = new Intent(this, CrashHandler.class);
		dumpIntent.putExtra("dumpPath", dumpPath);
		
		startActivity(dumpIntent);
		
	}

	/**
	 * Opens the URL in whichever app handles ACTION_VIEW; if none can, the exception is printed
	 * and nothing else happens.
	 */
	protected void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
		    startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog with yes and cancel buttons on the UI thread, and each button reports
	 * requestCode to the game with true or false. Dismissing it any other way, such as with back,
	 * sends no result.
	 */
	protected void presentDialogBox(final String title, final String message, final int requestCode) {
		runOnUiThread(new Runnable() {
	         @Override
	         public final void run() {
	        	 new AlertDialog.Builder(FrootsActivity.this).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setMessage(message).setPositiveButton(getString(android.R.string.yes),
	                 new DialogInterface.OnClickListener() {
	                 @Override
	                 public final void onClick(DialogInterface dialog, int whichButton) {
	                    froots_HandleDialogBoxResult(requestCode, true);
	                 }
	             }).setNegativeButton(getString(android.R.string.cancel),
	                 new DialogInterface.OnClickListener() {
	                 @Override
	                 public final void onClick(DialogInterface dialog, int whichButton) {
	                    froots_HandleDialogBoxResult(requestCode, false);
	                 }
	             }).show();
	         }
	      });
	}
}

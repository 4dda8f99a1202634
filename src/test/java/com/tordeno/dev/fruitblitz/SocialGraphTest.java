/*
 * Exercises FrootsActivity's social sign-in and graph calls against the local graph server. It
 * covers sign-in through the sign-in activity, resuming from a stored token, sign-out, invites and
 * wall posts, and fetching a profile photo. The token, its expiry and the player's id and name
 * live in the froots preferences, which the tests read and write directly. Native game calls are
 * checked through ShadowFrootsActivity's calls list.
 */
package com.tordeno.dev.fruitblitz;

import static com.tordeno.stubs.ShadowFrootsActivity.await;
import static com.tordeno.stubs.ShadowFrootsActivity.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.tordeno.stubs.StubServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SocialGraphTest {
	private FrootsActivity activity;
	private SharedPreferences preferences;

	@Before
	public void start() throws Exception {
		calls.clear();
		StubServers.start();
		activity = FrootsActivityTest.launch();
		preferences = activity.getSharedPreferences("froots", Activity.MODE_PRIVATE);
	}

	private static boolean called(String call) {
		// Matches a call by its name and arguments on any thread, since each entry carries its
		// thread after an "@".
		return calls.stream().anyMatch(c -> c.startsWith(call + "@"));
	}

	private static boolean posted(String path, String key, String value) {
		// graphPosts keeps each posted form with its graph path added under "path", so a single
		// entry must carry both the path and the field's value.
		return StubServers.graphPosts.stream().anyMatch(p -> path.equals(p.get("path")) && value.equals(p.get(key)));
	}

	/** The game started anew with a token stored by an earlier sign-in. */
	private void restartSignedIn(String token, long expires) throws Exception {
		// The token and expiry are written before the relaunch, so the new activity and
		// fb_initiliaze must pick them up. An expiry of 0 counts as never expiring, as
		// GraphSession.isSessionValid shows.
		preferences.edit().putString("access_token", token).putLong("access_expires", expires).commit();
		activity = FrootsActivityTest.launch();
		activity.fb_initiliaze("fruit-app");
	}

	@Test
	public void signInStoresTheTokenAndHandsOnThePlayer() throws Exception {
		StubServers.addPlayer("token-1", "1001", "Ann", null);
		activity.fb_initiliaze("fruit-app");
		activity.fb_authorize();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// 32665 equals GraphSession.AUTHORIZE_REQUEST_CODE. The session ignores results under any
		// other code, so the activity must pass this code on.
		assertEquals(32665, signIn.requestCode);
		// A cancelled sign-in must leave the player signed out with no token stored.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.fb_isUserSignedIn());
		assertFalse(preferences.contains("access_token"));

		activity.fb_authorize();
		signIn = shadowOf(activity).getNextStartedActivityForResult();
		// expires_in is in seconds. 3600 gives an expiry about 3,600,000 ms ahead, which is
		// checked against 3,500,000 to leave room for the time the test takes.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1").putExtra("expires_in", "3600"));
		// fb_name is stored only once the graph has answered about the player, so waiting on it
		// covers the whole sign-in.
		await(() -> "Ann".equals(preferences.getString("fb_name", null)));
		assertTrue(activity.fb_isUserSignedIn());
		assertEquals("token-1", preferences.getString("access_token", null));
		assertTrue(preferences.getLong("access_expires", 0) > System.currentTimeMillis() + 3500000);
		assertEquals("1001", preferences.getString("fb_id", null));
		List<String> order = calls.stream().map(c -> c.substring(0, c.indexOf('@'))).collect(Collectors.toList());
		// With the thread suffixes cut, the token must reach the game before the player's details.
		assertTrue(order.indexOf("HandleFacebookAccessToken[token-1]") < order.lastIndexOf("HandleFacebookUserDetails[1001, Ann]"));
	}

	@Test
	public void storedTokenLeadsToThePlayerOrToSignOut() throws Exception {
		StubServers.addPlayer("token-2", "1002", "Bob", null);
		// With one minute left, the stored token is still valid, so the player's details are
		// fetched.
		restartSignedIn("token-2", System.currentTimeMillis() + 60000);
		await(() -> called("HandleFacebookUserDetails[1002, Bob]"));

		// With the token expired a second ago, the test expects a sign-out and the stored token
		// removed.
		restartSignedIn("token-2", System.currentTimeMillis() - 1000);
		await(() -> called("HandleFacebookSignOut[]"));
		assertFalse(preferences.contains("access_token"));

		// Emptied so that the earlier sign-out cannot satisfy the next wait.
		calls.clear();
		StubServers.addPlayer("token-3", "1003", null, null);
		// This player has no name and a token that never expires. The graph answers with an id
		// only, and the test expects a sign-out.
		restartSignedIn("token-3", 0);
		await(() -> called("HandleFacebookSignOut[]"));
	}

	@Test
	public void signOutForgetsThePlayerAndItsCache() throws Exception {
		StubServers.addPlayer("token-4", "1004", "Cat", null);
		restartSignedIn("token-4", 0);
		await(() -> "Cat".equals(preferences.getString("fb_name", null)));
		// Two files named after the player's id sit beside one that is not, and sign-out must
		// delete only the first two.
		for (String name : new String[] {"1004.png", "1004.json", "keep.txt"}) {
			assertTrue(new File(activity.getCacheDir(), name).createNewFile());
		}
		activity.fb_signOut();
		// The sign-out call must run on the thread named froots.
		await(() -> calls.contains("HandleFacebookSignOut[]@froots"));
		assertFalse(activity.fb_isUserSignedIn());
		for (String key : new String[] {"access_token", "access_expires", "fb_id", "fb_name"}) {
			assertFalse(key, preferences.contains(key));
		}
		assertEquals(Arrays.asList("keep.txt"), Arrays.asList(activity.getCacheDir().list()));
	}

	@Test
	public void inviteAndWallPostsReachTheGraph() throws Exception {
		StubServers.addPlayer("token-5", "1005", "Dan", null);
		restartSignedIn("token-5", 0);
		activity.fb_friendInvite("Come and play");
		// The invite opens a dialog. Send posts it to me/apprequests because no recipient is
		// named.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> posted("me/apprequests", "message", "Come and play"));

		// With true, the post also waits for a dialog's Send and goes to the friend's feed.
		activity.fb_wallPost(true, "1006", "Windowed", "A feed dialog", null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> posted("1006/feed", "caption", "Windowed"));

		// With false, nothing is clicked before the wait. The post must therefore go out to the
		// player's feed without a dialog, with its description and picture included.
		activity.fb_wallPost(false, "1005", "Blitzed", "Scored high", "http://game.example/p.png");
		await(() -> posted("1005/feed", "caption", "Blitzed"));
		Map<String, String> post = StubServers.graphPosts.get(StubServers.graphPosts.size() - 1);
		assertEquals("Scored high", post.get("description"));
		assertEquals("http://game.example/p.png", post.get("picture"));
	}

	@Test
	public void photoBecomesACachedCentredSquare() throws Exception {
		int[] pixels = new int[300 * 200];
		// The image is 300 by 200 pixels. Columns 0 to 49 and 250 to 299 are red and the middle
		// 200 are green, so a centred 200 by 200 square holds only green.
		for (int i = 0; i < pixels.length; i++) pixels[i] = i % 300 < 50 || i % 300 >= 250 ? Color.RED : Color.GREEN;
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, 300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
		StubServers.addPlayer("token-7", "1007", "Eve", picture.toByteArray());
		// The player is not signed in; the server hands out pictures without a token.
		activity.fb_initiliaze("fruit-app");

		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a body that is no image decodes to null
		// Player 1008 has no picture, so the server answers 404 and the game is told of failure
		// with request id 6. No cached address is kept, which reads back as "0".
		activity.fb_requestPhoto("1008", new File(activity.getCacheDir(), "1008.png").getPath(), "photo-1008", 6);
		await(() -> called("HandlePhotoRequestResult[false, 6]"));
		assertEquals("0", activity.fb_getCachedPhotoURL("1008"));

		File file = new File(activity.getCacheDir(), "1007.png");
		activity.fb_requestPhoto("1007", file.getPath(), "photo-1007", 5);
		await(() -> called("HandlePhotoRequestResult[true, 5]"));
		// Both results arrive in request order on the thread named froots.
		assertEquals(Arrays.asList("HandlePhotoRequestResult[false, 6]@froots", "HandlePhotoRequestResult[true, 5]@froots"), calls);
		assertEquals("photo-1007", activity.fb_getCachedPhotoURL("1007"));
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		// The centred square is scaled to 128 by 128. Green corners show the red edges were
		// cropped away.
		assertEquals(128, saved.getWidth());
		assertEquals(128, saved.getHeight());
		assertEquals(Color.GREEN, saved.getPixel(0, 0));
		assertEquals(Color.GREEN, saved.getPixel(127, 127));
	}
}

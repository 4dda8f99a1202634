// Stand-in of the game's native library (libfroots), which is not rebuilt: a Robolectric shadow that takes the six
// froots_Handle* calls the Java side makes into the game, logs each and keeps them in order as "name[args]@thread".
package com.tordeno.stubs;

import android.util.Log;

import com.tordeno.dev.fruitblitz.FrootsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The calls list is copy-on-write because the game thread, request threads and the test thread add
 * to it or read it at the same time. await polls every 20 ms, running the main looper's posts, and
 * on timeout fails while listing the calls so far.
 */
@Implements(FrootsActivity.class)
public class ShadowFrootsActivity extends ShadowActivity {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void take(String name, Object... args) {
		String call = name + Arrays.asList(args) + "@" + Thread.currentThread().getName();
		Log.i("froots", call);
		calls.add(call);
	}

	/** Runs the main looper's posts until done holds, for ten seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; calls so far: " + calls);
			ShadowLooper.idleMainLooper();
		}
	}

	@Implementation
	protected final void froots_HandleFacebookAccessToken(String accessToken) { take("HandleFacebookAccessToken", accessToken); }
	@Implementation
	protected final void froots_HandlePhotoRequestResult(boolean isSuccessful, int requestId) { take("HandlePhotoRequestResult", isSuccessful, requestId); }
	@Implementation
	protected final void froots_HandleFacebookUserDetails(String userId, String name) { take("HandleFacebookUserDetails", userId, name); }
	@Implementation
	protected final void froots_HandleFacebookSignOut() { take("HandleFacebookSignOut"); }
	@Implementation
	protected final void froots_HandleLeaderboardResults(String result) { take("HandleLeaderboardResults", result); }
	@Implementation
	protected final void froots_HandleDialogBoxResult(int requestCode, boolean isAccepted) { take("HandleDialogBoxResult", requestCode, isAccepted); }
}

/*
 * Drives FrootsActivity under Robolectric after launching it as the launcher would, with the local
 * servers running. The tests cover dialog results, opening an address, posting a score and the
 * crash screen. Native game calls are checked through ShadowFrootsActivity's shared calls list,
 * where each entry reads "name[args]@thread". await idles the main looper until work from other
 * threads has landed.
 */
package com.tordeno.dev.fruitblitz;

import static com.tordeno.stubs.ShadowFrootsActivity.await;
import static com.tordeno.stubs.ShadowFrootsActivity.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordeno.stubs.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrootsActivityTest {
	private FrootsActivity activity;

	/** The activity an intent names, set up and shown. */
	private static Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and shown on return. The class comes from the intent's component, so any intent that
		// names an Activity subclass works here.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Starts the game as the launcher does, from the package's launch intent. */
	static FrootsActivity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The cast holds only while the package's launcher activity is FrootsActivity.
		return (FrootsActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@Before
	public void start() throws Exception {
		// calls is static and outlives each test, so it is emptied first. StubServers.start does
		// nothing when the servers already run.
		calls.clear();
		StubServers.start();
		activity = launch();
	}

	@Test
	public void launcherStartsTheGameShowingItsView() {
		// The content frame's first child is the layout the activity set, and that layout's first
		// child must be exactly a View, not a subclass.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.class, layout.getChildAt(0).getClass());
		assertTrue(layout.getChildAt(0).isShown());
	}

	@Test
	public void dialogBoxAnswersYesAndCancelWithItsRequestCode() {
		// Dialog results are expected on the test's own thread, so its name builds the expected
		// suffix.
		String main = "@" + Thread.currentThread().getName();
		activity.presentDialogBox("Quit", "Leave the game?", 7);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.presentDialogBox("Quit", "Leave the game?", 8);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("HandleDialogBoxResult[7, true]" + main, "HandleDialogBoxResult[8, false]" + main), calls);
	}

	@Test
	public void openURLViewsTheAddress() {
		activity.openURL("http://www.game.example/fruitblitz/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.game.example/fruitblitz/"), intent.getData());
	}

	@Test
	public void postedScoreReachesTheGameOneAtATime() throws Exception {
		activity.fb_postBlitzScore("blitz-key-1");
		activity.fb_postBlitzScore("blitz-key-2");
		await(() -> !calls.isEmpty());
		// Two posts are made back to back, yet only the first is expected at the server and in the
		// game. It comes back as the server's JSON array of scores, delivered on the thread named
		// froots.
		assertEquals(Arrays.asList("HandleLeaderboardResults[[\"blitz-key-1\"]]@froots"), calls);
		assertEquals(Arrays.asList("blitz-key-1"), StubServers.scores);
	}

	private CrashHandler crashScreen(byte[] dump) throws Exception {
		File file = File.createTempFile("froots", ".dmp");
		Files.write(file.toPath(), dump);
		activity.gameCrashed(file.getPath());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The crash screen must be started with the dump's path in the dumpPath extra; starting
		// that intent then yields the CrashHandler to drive.
		assertEquals(file.getPath(), intent.getStringExtra("dumpPath"));
		return (CrashHandler) start(intent);
	}

	@Test
	public void gameCrashedOpensTheCrashScreen() throws Exception {
		CrashHandler screen = crashScreen(new byte[] {1});
		assertEquals("Fruit Blitz has crashed", screen.getTitle());
		for (int id : new int[] {R.id.editText1, R.id.report, R.id.close}) {
			assertTrue(screen.findViewById(id).isShown());
		}
	}

	@Test
	public void closeDeletesTheDumpAndFinishes() throws Exception {
		CrashHandler screen = crashScreen(new byte[] {1, 2, 3});
		File dump = new File(screen.getIntent().getStringExtra("dumpPath"));
		screen.findViewById(R.id.close).performClick();
		assertFalse(dump.exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reportSendsTheDumpWithTheCommentAndAppFacts() throws Exception {
		byte[] dump = new byte[256];
		// Every byte value from 0 to 255 appears once, so the dump must arrive unchanged whatever
		// its bytes.
		for (int i = 0; i < dump.length; i++) dump[i] = (byte) i;
		CrashHandler screen = crashScreen(dump);
		((EditText) screen.findViewById(R.id.editText1)).setText("It said \"boom\" in C:\\fruit\nthen quit");
		// The package info is changed before Report is clicked, so the header must carry the
		// version code read at that moment: 1234.
		shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionCode = 1234;
		screen.findViewById(R.id.report).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);

		Map<String, byte[]> report = StubServers.crashReports.get(StubServers.crashReports.size() - 1);
		JSONObject header = new JSONObject(new String(report.get("header"), "UTF-8"));
		assertEquals("1.2", header.getString("version_name"));
		assertEquals(1234, header.getInt("version_code"));
		// The newline in the comment is expected as a single space, while the quotes and the
		// backslash come through as typed.
		assertEquals("It said \"boom\" in C:\\fruit then quit", header.getString("comment"));
		assertArrayEquals(dump, report.get("crashdump"));
		// The toast repeats the server's message, which numbers the report by how many reports the
		// server has kept.
		assertEquals("Report " + StubServers.crashReports.size() + " received, thank you!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.report).getVisibility());
	}

	@Test
	public void failedReportEnablesTheFormAgain() throws Exception {
		CrashHandler screen = crashScreen(new byte[] {1});
		StubServers.stop();
		screen.findViewById(R.id.report).performClick();
		// Checked right after the click, before await lets the failure land: the button stays
		// disabled while the request is out, and the form must be enabled again afterwards.
		assertFalse(screen.findViewById(R.id.report).isEnabled());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Failed to submit report.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.report).isEnabled());
		assertTrue(screen.findViewById(R.id.editText1).isEnabled());
	}
}

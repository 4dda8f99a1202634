/*
 * Sets up a native game activity. onCreate runs initialize and then the subclass's showMainView,
 * so gameName and useGameView must be set before onCreate, because initialize loads the library
 * and opens the private preferences, both named by gameName. One daemon thread, also named
 * gameName, takes Runnables from an unbounded queue and runs them one at a time, in the order
 * runOnGameThread added them. It stops only when interrupted. Preference edits share one editor
 * and reach storage only when savePreferences commits them.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.LinkedBlockingQueue;

/** The engine's activity: loads the game's native library, keeps its preferences, runs the game thread and holds the view the native renderer draws on. */
public abstract class Raz0rActivity extends Activity {
	protected String gameName = null;
	protected boolean useGameView = false;
	protected SharedPreferences preferences = null;
	protected SharedPreferences.Editor preferencesEditor = null;
	private View gameView = null;
	private final LinkedBlockingQueue<Runnable> gameQueue = new LinkedBlockingQueue<Runnable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		showMainView();
	}

	protected void initialize() {
		System.loadLibrary(gameName);
		preferences = getSharedPreferences(gameName, MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		Thread gameThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					while (true) {
						gameQueue.take().run();
					}
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}, gameName);
		gameThread.setDaemon(true);
		gameThread.start();
		if (useGameView) {
			gameView = new View(this);
		}
	}

	protected abstract void showMainView();

	protected final View getGameView() {
		return gameView;
	}

	protected final void savePreferences() {
		preferencesEditor.commit();
	}

	protected final void runOnGameThread(Runnable action) {
		gameQueue.add(action);
	}
}

/*
 * Walks the launch chain from start to finish and prints each screen's texts. WelcomeActivity runs
 * first. Host.startNext then builds whichever activity the last one asked for and checks its
 * class, so the order WelcomeActivity, updateActivity, bloodgolduc is asserted along the way. The
 * test waits for updateActivity to finish itself before starting the game, and ends by checking
 * that bloodgolduc.instance is set.
 */
package com.soldeza.zuiwuxia.uc;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game: WelcomeActivity, the update screen, then the game's activity with the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() {
		Host.clearData();
		// 2L << 30 gives 2 GiB of free memory.
		Host.setFreeMemory(2L << 30);
		show(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
		updateActivity update = Host.startNext(updateActivity.class);
		show(update);
		Host.idleUntil(() -> update.isFinishing());
		show(Host.startNext(bloodgolduc.class));
		assertNotNull(bloodgolduc.instance);
	}

	private static void show(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("screen " + activity.getClass().getSimpleName() + ":" + texts);
	}

	/**
	 * Walks the view tree depth first and keeps only non-empty texts.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

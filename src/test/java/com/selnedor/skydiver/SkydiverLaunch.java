package com.selnedor.skydiver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.selnedor.game.ShadowGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: Robolectric hosts the game as a device would, with the Play store stand-in */
@RunWith(RobolectricTestRunner.class)
public class SkydiverLaunch
{
	public static SkydiverGameActivity launch()
	{
		// Created, started and resumed as on a device; the posted splash hiding has not run yet.
		return Robolectric.buildActivity(SkydiverGameActivity.class).create().start().resume().get();
	}

	/** Runs the UI thread's work, and what billing's threads post to it, until the engine has prices or a dialog shows (5 s at most) */
	public static void settle(SkydiverGameActivity activity) throws InterruptedException
	{
		ShadowGameActivity engine = Shadow.extract(activity);
		// Polled because billing's threads post from outside the looper, possibly after an idle
		// pass. Running out of time is no failure here; callers assert.
		long end = System.currentTimeMillis() + 5000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!engine.m_prices.isEmpty() || ShadowDialog.getLatestDialog() != null) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		PlayStoreStandIn.install(RuntimeEnvironment.getApplication());
		SkydiverGameActivity activity = launch();
		settle(activity);
		ShadowGameActivity engine = Shadow.extract(activity);
		System.out.println("Engine stand-in was handed prices " + engine.m_prices + " and purchase states " + engine.m_purchaseStates);
	}
}

/*
 * Checks the activity's start-up under Robolectric with no billing service installed: the splash
 * and its hiding, the billing-unavailable dialog and its help link, and the sound map built from
 * two asset folders.
 */
package com.selnedor.game.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnedor.skydiver.R;
import com.selnedor.skydiver.SkydiverGameActivity;
import com.selnedor.skydiver.SkydiverLaunch;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SkydiverGameActivityTest
{
	@Test
	public void launchShowsSplashThenHidesItAndStartsBilling() throws Exception
	{
		SkydiverGameActivity activity = SkydiverLaunch.launch();
		ImageView splash = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The splash is still visible right after launch, because the task that hides it is only
		// posted to the main looper, which has not run yet.
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(R.drawable.default_2x, shadowOf(splash.getDrawable()).getCreatedFromResId());

		// settle runs the posted task, which hides the splash and calls onSplashHidden. With no
		// store installed, startSetup reports code 3 at once.
		SkydiverLaunch.settle(activity);
		assertEquals(View.GONE, splash.getVisibility());
		// billing's set-up ran: this host has no Play store, so it says so and helps
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.app_billing_not_supported_title), shadowOf(dialog).getTitle());
		// The negative button is expected to open a help page whose URL holds the device locale,
		// for example "/en/us/" for English in the US. Idling lets the click's posted work run
		// first.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Locale locale = Locale.getDefault();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/" + locale.getLanguage() + "/" + locale.getCountry().toLowerCase() + "/"));
	}

	@Test
	public void soundMapHoldsEngineAndGameSounds()
	{
		SkydiverGameActivity activity = SkydiverLaunch.launch();
		// Keys drop the extension and values keep the folder path, one sound from the engine's
		// folder and one from the game's.
		assertEquals("engine_data/sounds/click.wav", activity.m_soundsMap.get("click"));
		assertEquals("game_data/skydiver/sounds/wind.wav", activity.m_soundsMap.get("wind"));
	}
}

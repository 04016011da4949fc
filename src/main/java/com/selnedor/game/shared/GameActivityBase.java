/*
 * Base activity for the game. onCreate loads the native libraries, builds the sound map and shows
 * a splash image, then on a later main-thread turn hides the splash and calls the onSplashHidden
 * hook. The R_* ids must hold valid values by the time onCreate runs, since R_DEFAULT_2X is read
 * there. Subclasses fill m_soundsMap by overriding fillSoundsMap, calling the base version first
 * so the map exists, then calling fillSoundMap once per assets folder. The engine calls into the
 * abstract billing methods, and the native methods are the way back into the engine.
 */
package com.selnedor.game.shared;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class GameActivityBase extends Activity
{
	/**
	 * Resource ids shared by every instance. Each stays 0 until it is assigned, and
	 * setImageResource(0) would show no splash image.
	 */
	public static int R_DEFAULT_2X;
	public static int R_ICON;
	public static int R_APP_BILLING_NOT_SUPPORTED_MESSAGE;
	public static int R_APP_BILLING_NOT_SUPPORTED_TITLE;
	public static int R_APP_DATA_PATH;
	public static int R_APP_FLURRY_ID;
	public static int R_APP_GOOGLE_ADS_ID;
	public static int R_APP_POCKET_CHANGE_ID;
	public static int R_APP_FACEBOOK_ID;
	public static int R_APP_NAME;
	public static int R_APP_RESTORING_TRANSACTIONS;
	public static int R_APP_SOUNDS_PATH;
	public static int R_APP_CANNOT_CONNECT_TITLE;
	public static int R_APP_CANNOT_CONNECT_MESSAGE;
	public static int R_APP_LEARN_MORE;
	public static int R_APP_HELP_URL;
	public static int R_APP_CHARTBOOST_ID;
	public static int R_APP_CHARTBOOST_SIGNATURE;

	protected boolean m_isInAppPurchasesSupported;

	/** Sound name (file name without extension) to its asset path */
	protected Map<String, String> m_soundsMap;

	/**
	 * The splash is the whole content view; it is only set to GONE, never removed, so it stays in
	 * the view tree.
	 */
	private ImageView m_splash;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The optional C++ runtimes load before the game library, which the native methods below
		// bind to. A library missing from the APK throws UnsatisfiedLinkError and ends onCreate.
		if (RuntimeConfiguration.USE_CRYSTAX) System.loadLibrary("crystax");
		if (RuntimeConfiguration.USE_GNUSTL_SHARED) System.loadLibrary("gnustl_shared");
		System.loadLibrary("game");

		// This replaces m_soundsMap with a new map on each create, so no entries from an earlier
		// instance survive.
		fillSoundsMap();

		m_splash = new ImageView(this);
		m_splash.setImageResource(R_DEFAULT_2X);
		setContentView(m_splash);

		// Handler() binds to the calling thread's looper, here the main one. The task therefore
		// runs only after onCreate returns and earlier queued work finishes, which keeps the
		// splash on screen for at least one turn.
		new Handler().post(new Runnable()
		{
			public void run()
			{
				m_splash.setVisibility(View.GONE);
				onSplashHidden();
			}
		});
	}

	/**
	 * Hook for subclasses, called once, right after the splash is hidden; it is empty here.
	 */
	protected void onSplashHidden()
	{
	}

	protected void fillSoundsMap()
	{
		// Overrides must call this before fillSoundMap, which puts into this map and would throw
		// NullPointerException while it is null.
		m_soundsMap = new HashMap<String, String>();
	}

	/** Adds the sounds of an assets folder, replacing earlier sounds of the same name */
	protected void fillSoundMap(String path)
	{
		// Strips leading and trailing slashes, so "/game_data/skydiver/sounds/" becomes
		// "game_data/skydiver/sounds" and stored paths have no doubled slash.
		String folder = path.replaceAll("^/+|/+$", "");
		try
		{
			for (String file : getAssets().list(folder))
			{
				// The key is the name up to its last dot: "wind.wav" maps "wind" to
				// "game_data/skydiver/sounds/wind.wav". With dot > 0, a name like ".hidden" or one
				// without a dot stays whole. A later folder with the same key overwrites the
				// earlier path.
				int dot = file.lastIndexOf('.');
				m_soundsMap.put(dot > 0 ? file.substring(0, dot) : file, folder + "/" + file);
			}
		}
		catch (IOException e)
		{
			// An unreadable folder is only logged; the map keeps what earlier folders put in.
			Log.e("sound", "Cannot list sounds in " + path, e);
		}
	}

	// Called by the engine
	public abstract void requestPurchase(String itemSku);

	public abstract void rerequestProductsDetails();

	public abstract String getProductPrice(String skuId);

	// Calls into the engine
	protected native String[] nativeGetInAppProductsSKUs();

	protected native boolean nativeIsInAppProductConsumable(String sku);

	protected native void purchaseStateChanged(String sku, int state);
}

/*
 * Stands in for the native game engine (C++, not rebuilt here): answers GameActivityBase's
 * native calls with the game's product list and keeps the purchase states it is handed.
 */
package com.selnedor.game.shared;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivityBase.class)
public class ShadowGameActivityBase extends ShadowActivity
{
	/** The game's products: a consumable one, then one that is owned for good */
	public static final String SKU_CONSUMABLE = "skydiver.coins";
	public static final String SKU_UNLOCK = "skydiver.full_version";

	public final Map<String, Integer> m_purchaseStates = new HashMap<String, Integer>();

	@Implementation
	protected String[] nativeGetInAppProductsSKUs()
	{
		return new String[] { SKU_CONSUMABLE, SKU_UNLOCK };
	}

	@Implementation
	protected boolean nativeIsInAppProductConsumable(String sku)
	{
		return SKU_CONSUMABLE.equals(sku);
	}

	@Implementation
	protected void purchaseStateChanged(String sku, int state)
	{
		Log.i("engine", "purchase state of " + sku + ": " + state);
		m_purchaseStates.put(sku, state);
	}
}

/*
 * Stands in for the native game engine (C++, not rebuilt here): on GameActivity's product list
 * it reads each product's price back from the activity and keeps it, as the engine's shop would.
 */
package com.selnedor.game;

import android.util.Log;

import com.selnedor.game.shared.ShadowGameActivityBase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowGameActivityBase
{
	@RealObject
	private GameActivity m_activity;

	public final Map<String, String> m_prices = new LinkedHashMap<String, String>();

	@Implementation
	protected void nativeOnProductListReceived()
	{
		for (String sku : nativeGetInAppProductsSKUs())
		{
			m_prices.put(sku, m_activity.getProductPrice(sku));
		}
		Log.i("engine", "product prices: " + m_prices);
	}
}

/*
 * Parses one product-details JSON from Play into its productId, which is the key in Inventory, and
 * its price text. Missing keys become empty strings.
 */
package com.selnedor.game.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	final String m_sku;
	private final String m_price;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		m_sku = o.optString("productId");
		m_price = o.optString("price");
	}

	public String getPrice()
	{
		return m_price;
	}
}

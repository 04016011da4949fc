/*
 * Parses one purchase JSON from Play and keeps the original text and signature, which
 * verifyPurchase checks byte for byte. Fields are read with optString, so a missing key becomes an
 * empty string rather than an error. Only text that is not a JSON object throws JSONException.
 */
package com.selnedor.game.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	final String m_originalJson;
	final String m_signature;
	private final String m_sku;
	private final String m_developerPayload;
	private final String m_token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_sku = o.optString("productId");
		m_developerPayload = o.optString("developerPayload");
		m_token = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getDeveloperPayload()
	{
		return m_developerPayload;
	}

	public String getToken()
	{
		return m_token;
	}
}

/*
 * Result of an inventory query: signature-checked owned purchases and product details, each keyed
 * by sku. IabHelper fills the package-private maps, and the getters give null for unknown skus.
 */
package com.selnedor.game.util.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> m_skuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}

	public boolean hasDetails(String sku)
	{
		return m_skuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_skuDetails.get(sku);
	}
}

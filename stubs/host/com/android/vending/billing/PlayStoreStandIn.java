/*
 * Stand-in for Google Play's billing service (not rebuilt here). It answers unpaid unless a test's
 * own call sets it to pay; then it makes the Play purchase screen's result, signed with its own key.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.selnedor.game.shared.ShadowGameActivityBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	private final Application m_app;
	private final Map<String, String> m_catalog = new HashMap<String, String>();
	private final Map<String, String> m_owned = new HashMap<String, String>();
	private final KeyPair m_keys;
	private boolean m_paying = false;
	private String m_pendingToken;
	private String m_pendingPurchase;

	/** Registers a new store with Robolectric's package manager and bindService */
	public static PlayStoreStandIn install(Application app) throws Exception
	{
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	private PlayStoreStandIn(Application app) throws Exception
	{
		m_app = app;
		m_catalog.put(ShadowGameActivityBase.SKU_CONSUMABLE, "$0.99");
		m_catalog.put(ShadowGameActivityBase.SKU_UNLOCK, "1,99 €");
		m_keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void setPaying(boolean paying)
	{
		m_paying = paying;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) ? 0 : 3;
	}

	/**
	 * Unlike Play, this bundle has no RESPONSE_CODE; IabHelper reads the missing int as 0, which
	 * means OK.
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_catalog.containsKey(sku)) details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + m_catalog.get(sku) + "\"}");
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/**
	 * When unpaid, this answers 1 with no screen, where Play returns a buy intent. When paid, the
	 * bundle lacks Play's RESPONSE_CODE, which is read as 0.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = new Bundle();
		if (!m_paying)
		{
			bundle.putInt("RESPONSE_CODE", 1);
			return bundle;
		}
		m_pendingToken = UUID.randomUUID().toString();
		m_pendingPurchase = "{\"productId\":\"" + sku + "\",\"developerPayload\":" + JSONObject.quote(developerPayload) + ",\"purchaseToken\":\"" + m_pendingToken + "\"}";
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What the Play purchase screen returns for the last purchase, which is then owned */
	public Intent purchaseScreenResult()
	{
		m_owned.put(m_pendingToken, m_pendingPurchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", m_pendingPurchase).putExtra("INAPP_DATA_SIGNATURE", sign(m_pendingPurchase));
	}

	/**
	 * Unlike Play, this lacks RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST, ignores the continuation
	 * token, and signs with its own generated key rather than Play's.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> signatures = new ArrayList<String>();
		for (String data : m_owned.values())
		{
			signatures.add(sign(data));
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(m_owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (m_owned.remove(purchaseToken) != null) ? 0 : 8;
	}

	private String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(m_keys.getPrivate());
			signature.update(data.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}

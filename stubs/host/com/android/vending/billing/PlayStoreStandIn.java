/*
 * Stands in for Google Play's in-app billing service (not rebuilt here), bound in the same
 * process under Robolectric. It sells the engine stand-in's two products and answers unpaid:
 * nothing is owned and a purchase is cancelled, unless a test's own call sets it to pay. Then
 * it makes the result that the Play purchase screen would return, signed with its own key.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	private static final String PLAY_PACKAGE = "com.android.vending";

	private final Application m_app;
	private final Map<String, String> m_catalog = new LinkedHashMap<String, String>();
	/** Owned purchases' JSON by purchase token */
	private final Map<String, String> m_owned = new LinkedHashMap<String, String>();
	private final KeyPair m_keys;
	private boolean m_paying = false;
	private String m_pendingPurchase;

	private PlayStoreStandIn(Application app) throws Exception
	{
		m_app = app;
		m_catalog.put(ShadowGameActivityBase.SKU_CONSUMABLE, "$0.99");
		m_catalog.put(ShadowGameActivityBase.SKU_UNLOCK, "1,99 €");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		m_keys = generator.generateKeyPair();
	}

	/** Registers the service with Robolectric's package manager and bindService */
	public static PlayStoreStandIn install(Application app) throws Exception
	{
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PLAY_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PLAY_PACKAGE;
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PLAY_PACKAGE, info.serviceInfo.name), store);
		return store;
	}

	/** Only a test's own call makes purchases go through */
	public void setPaying(boolean paying)
	{
		m_paying = paying;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_catalog.containsKey(sku)) details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + m_catalog.get(sku) + "\"}");
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = new Bundle();
		if (!m_paying || !m_catalog.containsKey(sku))
		{
			bundle.putInt("RESPONSE_CODE", m_paying ? 4 : 1);
			return bundle;
		}
		try
		{
			m_pendingPurchase = new JSONObject().put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_PACKAGE);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The data that the Play purchase screen returns for the last purchase; the product is then owned */
	public Intent purchaseScreenResult() throws Exception
	{
		m_owned.put(new JSONObject(m_pendingPurchase).getString("purchaseToken"), m_pendingPurchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", m_pendingPurchase)
				.putExtra("INAPP_DATA_SIGNATURE", sign(m_pendingPurchase));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> signatures = new ArrayList<String>();
		for (String json : m_owned.values())
		{
			signatures.add(sign(json));
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(m_owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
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

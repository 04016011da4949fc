/*
 * Wraps Google Play's in-app billing v3 service for one-time products. startSetup binds the
 * service and reports through its listener. Every other call uses m_service, so it must come after
 * setup reports success and before dispose. Inventory queries and consumes make blocking service
 * calls on a new thread and post their listener call to the main thread. launchPurchaseFlow stores
 * the request code and listener that handleActivityResult later uses. Owned purchases are kept,
 * and new ones reported as successful, only when verifyPurchase accepts their signature against
 * the constructor's key.
 */
package com.selnedor.game.util.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play in-app billing v3 for one-time products */
public class IabHelper
{
	/**
	 * Codes 0, 1 and 3 are Play's own. The negative codes are made here for failures that produce
	 * no answer from Play.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * The product type passed to every service call, so subscriptions are never queried.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	/**
	 * The application context is kept rather than the caller's, so binding and unbinding use the
	 * same context whatever activity created the helper.
	 */
	private final Context m_context;
	private final String m_signatureBase64;
	/**
	 * Worker threads post their listener calls through this handler, so listeners run on the UI
	 * thread.
	 */
	private final Handler m_uiHandler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose. It must be
	 * non-null for every call except startSetup and dispose.
	 */
	private IInAppBillingService m_service;
	private ServiceConnection m_serviceConn;
	/**
	 * Request code and listener of the latest launched purchase. A new launch replaces both, so
	 * only one purchase flow is tracked at a time.
	 */
	private int m_requestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		m_context = ctx.getApplicationContext();
		m_signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The intent names both the action and Play's package, so only Play's billing service can
		// match it; implicit service intents are rejected on Android 5 and later.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// No matching service means Play is absent. The listener is then called at once, on the
		// caller's thread, with code 3, and nothing is bound.
		if (m_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
			return;
		}
		m_serviceConn = new ServiceConnection()
		{
			// Runs on the main thread once the service is bound. The isBillingSupported answer, or
			// -1001 if the call throws, becomes the setup result, so 0 means ready for inventory
			// and purchases.
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_service = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Calls then fail until Android reconnects. A reconnect runs onServiceConnected
				// again and so calls the setup listener a second time.
				m_service = null;
			}
		};
		// The setup listener is called later from onServiceConnected, not from here.
		m_context.bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose()
	{
		// There is only something to unbind if setup got past the availability check. A second
		// dispose does nothing, since the connection is cleared.
		if (m_serviceConn != null) m_context.unbindService(m_serviceConn);
		m_serviceConn = null;
		m_service = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Owned purchases only, with no price query.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * When querySkuDetails is true, moreSkus must be non-null: copying a null list throws on the
	 * worker thread, and the result becomes -1001.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Created before the query, so on failure the listener still gets a non-null
				// Inventory holding whatever was filled before the error.
				final Inventory inventory = new Inventory();
				int response;
				try
				{
					// Any thrown exception, including a NullPointerException while m_service is
					// null, is reported as -1001.
					response = queryInventory(inventory, querySkuDetails, moreSkus);
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Inventory");
				m_uiHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus) throws Exception
	{
		// A null continuation token asks for the first page only; no further pages are requested.
		Bundle owned = m_service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		// A non-zero code returns before any purchase is read, so the inventory stays empty.
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are index-aligned: entry i of the data list is signed by entry i of the
		// signature list.
		for (int i = 0; i < data.size(); ++i)
		{
			Purchase purchase = new Purchase(data.get(i), signatures.get(i));
			// Unverified purchases are dropped without a report. The map is keyed by sku, so a
			// later entry with the same sku replaces an earlier one.
			if (verifyPurchase(purchase)) inventory.m_purchases.put(purchase.getSku(), purchase);
		}
		// Without a details query, the purchase query's 0 is the result.
		if (!querySkuDetails) return response;

		Bundle query = new Bundle();
		// Skus Play does not know are just absent from DETAILS_LIST, so hasDetails returns false
		// for them.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = m_service.getSkuDetails(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, query);
		response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : details.getStringArrayList("DETAILS_LIST"))
		{
			SkuDetails skuDetails = new SkuDetails(json);
			inventory.m_skuDetails.put(skuDetails.m_sku, skuDetails);
		}
		return response;
	}

	/** Starts Google Play's purchase screen; its result comes back through handleActivityResult */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			// extraData becomes the developer payload that Play returns inside the purchase JSON.
			Bundle buyIntentBundle = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// On a refusal the listener is called synchronously with a null purchase. No screen
			// starts, and the stored listener is left unchanged.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts, so handleActivityResult can match the request code
			// that comes back.
			m_requestCode = requestCode;
			m_purchaseListener = listener;
			// The screen's result arrives in the activity's onActivityResult, which must pass it
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			// A null m_service or a missing BUY_INTENT also throws here and is reported as -1001.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Cannot launch purchase: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false for any other request code, so the activity can handle that result itself.
		if (requestCode != m_requestCode) return false;
		// A cancelled screen counts as code 1 whatever its extras. Otherwise the code comes from
		// the Intent and defaults to 0 when absent; for example, RESULT_OK carrying RESPONSE_CODE
		// 7 gives 7, and no purchase is parsed.
		int response = (resultCode == Activity.RESULT_CANCELED) ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		IabResult result = new IabResult(response, "Purchase");
		// Only an OK answer is parsed. Malformed JSON gives -1002 with a null purchase. A bad
		// signature gives -1003, with the parsed purchase still passed along.
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				if (!verifyPurchase(purchase)) result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			}
			catch (Exception e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
			}
		}
		// Called synchronously on the thread that delivers the activity result.
		m_purchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					// Play identifies the purchase to consume by its token, not its sku.
					response = m_service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener gets back the same Purchase object that was passed in, together
				// with the result.
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				m_uiHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA check of the purchase data against the app's public key */
	boolean verifyPurchase(Purchase purchase)
	{
		// A null or empty signature fails without touching the key.
		if (TextUtils.isEmpty(purchase.m_signature)) return false;
		try
		{
			// The key is decoded and parsed on every call. A malformed key throws and is caught
			// below, so every purchase then fails verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_signatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The check runs over the exact JSON text as received; getBytes uses the platform
			// default charset, which is UTF-8 on Android.
			sig.update(purchase.m_originalJson.getBytes());
			return sig.verify(Base64.decode(purchase.m_signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any exception counts as a failed check; it is logged only when debug logging is on.
			if (m_debugLog) Log.d("IabHelper", "Purchase verification refused: " + e);
			return false;
		}
	}
}

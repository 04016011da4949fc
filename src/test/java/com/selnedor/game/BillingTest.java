/*
 * Runs the billing path end to end under Robolectric. Each test installs the PlayStoreStandIn
 * store, launches the Skydiver activity and waits for setup, then inspects the engine shadow that
 * records what billing handed the engine. One test checks the prices the engine was given. The
 * other checks that a purchase reaches the signature check only once the store is set to pay.
 */
package com.selnedor.game;

import static com.selnedor.game.shared.ShadowGameActivityBase.SKU_CONSUMABLE;
import static com.selnedor.game.shared.ShadowGameActivityBase.SKU_UNLOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreStandIn;
import com.selnedor.skydiver.SkydiverGameActivity;
import com.selnedor.skydiver.SkydiverLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private PlayStoreStandIn m_store;
	private SkydiverGameActivity m_activity;
	private ShadowGameActivity m_engine;

	@Before
	public void launch() throws Exception
	{
		// The store must be registered before launch; otherwise setup's service lookup finds
		// nothing and reports billing as unavailable.
		m_store = PlayStoreStandIn.install(RuntimeEnvironment.getApplication());
		m_activity = SkydiverLaunch.launch();
		SkydiverLaunch.settle(m_activity);
		m_engine = Shadow.extract(m_activity);
	}

	@Test
	public void engineGetsStorePrices() throws Exception
	{
		// The store's "$0.99" and "1,99 €" reach the engine as "0.99" and "1,99", and an unknown
		// sku gives "0.00". These strings pin what getProductPrice returns.
		assertEquals("0.99", m_engine.m_prices.get(SKU_CONSUMABLE));
		assertEquals("1,99", m_engine.m_prices.get(SKU_UNLOCK));
		assertEquals("0.00", m_activity.getProductPrice("skydiver.unknown"));
	}

	@Test
	public void purchaseReachesSignatureCheckOnlyWhenPaid() throws Exception
	{
		// While the store is unpaid, getBuyIntent answers 1, so no purchase screen starts and no
		// purchase state reaches the engine.
		m_activity.requestPurchase(SKU_UNLOCK);
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
		assertTrue(m_engine.m_purchaseStates.isEmpty());

		m_store.setPaying(true);
		m_activity.requestPurchase(SKU_UNLOCK);
		IntentForResult screen = shadowOf(m_activity).getNextStartedActivityForResult();
		shadowOf(m_activity).receiveResult(screen.intent, Activity.RESULT_OK, m_store.purchaseScreenResult());
		// -1003 is IABHELPER_VERIFICATION_FAILED. The store signs with a key pair it generated
		// itself, so verifyPurchase rejects the signature and that code reaches the engine.
		assertEquals(Integer.valueOf(-1003), m_engine.m_purchaseStates.get(SKU_UNLOCK));
	}
}

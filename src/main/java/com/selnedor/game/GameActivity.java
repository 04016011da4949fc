/*
 * Connects the game activity to in-app billing through IabHelper. Once the splash is hidden, it
 * sets up billing asynchronously, queries owned purchases and consumes the consumable ones, and
 * reports each outcome to the native game through purchaseStateChanged. A second inventory query
 * fetches product details. Its result is cached in m_iabSKUInventory, announced through
 * nativeOnProductListReceived and read by getProductPrice. After onDestroy disposes the helper and
 * nulls m_iabHelper, the listeners' checks on that field make callbacks that arrive later return
 * early. A failed setup shows one of two help dialogs built in onCreateDialog.
 */
package com.selnedor.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.selnedor.game.shared.GameActivityBase;
import com.selnedor.game.util.iab.IabHelper;
import com.selnedor.game.util.iab.IabResult;
import com.selnedor.game.util.iab.Inventory;
import com.selnedor.game.util.iab.Purchase;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameActivity extends GameActivityBase
{
    private static final String DB_INITIALIZED = "db_initialized";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The flag is set here before billing setup starts, and initInAppBilling sets it again.
        m_isInAppPurchasesSupported = true;
    }

	@Override
	protected void onSplashHidden()
	{
		super.onSplashHidden();

		// Any model string containing "Kindle" skips setup, so m_iabHelper stays null,
		// rerequestProductsDetails only logs, and none of the listeners run.
		if (Build.MODEL.matches(".*(Kindle).*"))
		{
			// In-app billing is not initialized on Kindle devices
		}
		else
		{
			initInAppBilling();		
		}
	}
	
    @Override
    protected void onDestroy()
    {
    	Log.d("purchase", "Destroying IAB helper.");
        // Nulling the field after dispose is what the listeners check, so callbacks from work
        // still pending return early.
        if (m_iabHelper != null) { m_iabHelper.dispose(); m_iabHelper = null; }
    	super.onDestroy();
    }

	/**
	 * Override to provide a custom public key that will be used to verify IAP
	 * @return
	 */
	protected String iabPublicKey()
	{
		// Subclasses override this to supply the base64 public key that initInAppBilling passes to
		// the IabHelper constructor.
		return "[default iab public key]";
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    Log.d("purchase", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    // With no helper, which is the case on Kindle or after destruction, the result is dropped,
	    // and super.onActivityResult is not called either.
	    if (m_iabHelper == null) return;
    
	    // Pass on the activity result to the helper for handling
	    if (!m_iabHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	    	Log.d("purchase", "onActivityResult handled by IABUtil.");
	    }
	}

	@Override
	public void requestPurchase(String itemSku)
	{
        // The developer payload is left empty
        String payload = "";

        Log.d("purchase", "Launching purchase flow for gas.");

        // This must run only after initInAppBilling has created the helper, because m_iabHelper is
        // used without a null check. RC_REQUEST is the code that handleActivityResult later
        // matches.
        m_iabHelper.launchPurchaseFlow(this, itemSku, RC_REQUEST, m_iabPurchaseFinishedListener, payload);
	}
    
    boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload();

        // The payload is read but never compared, so every purchase passes.
        return true;
    }
    
    void complain(String message) 
    {
        // Only logs, and nothing is shown to the user.
        Log.e("purchase", "**** Error: " + message);
    }

    void alert(String message) 
    {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("purchase", "Showing alert dialog: " + message);
        // Builds a one-button modal dialog, and the dialog must be shown from the UI thread.
        bld.create().show();
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_iabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
       {
          Log.d("purchase", "Query inventory finished.");
          if (m_iabHelper == null) return;
          
          // Is it a failure?
          if (result.isFailure()) 
          {
        	  complain("Failed to query inventory: " + result);
              return;
          }
          Log.d("purchase", "Query inventory was successful.");
          
        /*
         * Check for items we own. Notice that for each purchase, we check
         * the developer payload to see if it's correct! See
         * verifyDeveloperPayload().
         */
          String[] gameSKUs = nativeGetInAppProductsSKUs();
          for(String sku : gameSKUs)
          {
        	  Purchase purchase = inventory.getPurchase(sku);
        	  // Purchases are looked up only for the SKUs that native code lists, and SKUs the
        	  // inventory does not own give null and are skipped.
        	  if (purchase != null && verifyDeveloperPayload(purchase)) 
        	  {
        		  if(nativeIsInAppProductConsumable(sku))
            	  { // consume
	        		  // Consuming the first owned consumable ends the whole callback. For SKUs [a
	        		  // consumable owned, b non-consumable owned], a is consumed and
	        		  // m_iabConsumeFinishedListener reports it, but b is not reported and
	        		  // rerequestProductsDetails is not called in this pass.
	        		  m_iabHelper.consumeAsync(purchase,
	        				  m_iabConsumeFinishedListener);
	        		  return;	        		  
            	  }
            	  else
            	  { // already owned
            		  // An already owned non-consumable is reported with response code 0.
            		  purchaseStateChanged(sku, 0);
            	  }
        	  }
          }
       
          Log.d("purchase", "Initial inventory query finished; enabling main UI.");
          
          // Moves on to fetching prices, or, if an inventory is already cached, just notifies
          // native code again.
          rerequestProductsDetails();          
       }
    };
	
    IabHelper.QueryInventoryFinishedListener m_iabGotAvailablePurchasesPricesListener = 
    		new IabHelper.QueryInventoryFinishedListener() {
	       public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	       {
	          Log.d("purchase", "prices - Query inventory finished.");
	          if (m_iabHelper == null) return;	          
	          // Is it a failure?
	          if (result.isFailure()) 
	          {
	        	  complain("prices - Failed to query inventory: " + result);
	              return;
	          }
	          
	          Log.d("purchase", "prices - Query inventory was successful.");
	          // Caching the inventory makes later rerequestProductsDetails calls skip the query
	          // and read prices from it.
	          m_iabSKUInventory = inventory;
	          nativeOnProductListReceived();
	          
	          Log.d("purchase", "Initial inventory query finished; enabling main UI.");
	       }
	    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
           Log.d("purchase", "Purchase finished: " + result + ", purchase: " + purchase);
           if (m_iabHelper == null) return;

           if (result.isFailure()) 
           {
        	   // A failure without a Purchase object returns without any report. With one, the SKU
        	   // and the failure response code go to native code.
        	   if(purchase != null)
        	   {
        		   complain("Error purchasing: " + result);
        		   purchaseStateChanged(purchase.getSku(), result.getResponse());
        	   }
               return;
           }        
           
           if (!verifyDeveloperPayload(purchase)) 
           {
        	   complain("Error purchasing. Authenticity verification failed.");
        	   return;
           }

           Log.d("purchase", "Purchase successful.");
           // The response code of the successful result is passed along with the SKU.
           purchaseStateChanged(purchase.getSku(), result.getResponse());
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener m_iabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
       public void onConsumeFinished(Purchase purchase, IabResult result) 
       {
          Log.d("purchase", "Consumption finished. Purchase: " + purchase + ", result: " + result);

          // if we were disposed of in the meantime, quit.
          if (m_iabHelper == null) return;

          if (result.isSuccess()) 
          {
        	  Log.d("purchase", "Consumption successful. Provisioning.");
        	  // Reports the consumed SKU so the game can grant it, and a failed consume reaches
        	  // native code as nothing at all.
        	  purchaseStateChanged(purchase.getSku(), result.getResponse());
          }
          else 
          {
             complain("Error while consuming: " + result);
          }
          Log.d("purchase", "End consumption flow.");
       }
    };
    
	private void initInAppBilling()
	{
		m_isInAppPurchasesSupported = true;
		
		String base64EncodedPublicKey = iabPublicKey();
		
	    Log.d("purchase", "Creating IAB helper.");
	    // The helper is kept in a field so that later purchase, query and consume calls and
	    // onDestroy use the same instance.
	    m_iabHelper = new IabHelper(this, base64EncodedPublicKey);
	
	    // debug logging is disabled
	    m_iabHelper.enableDebugLogging(false);          
	    
	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Log.d("purchase", "Starting setup.");
	    m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	    {
	       public void onIabSetupFinished(IabResult result) 
	       {
	          Log.d("purchase", "Setup finished.");	
	          
	          if (!result.isSuccess()) 
	          {	        		  
	             // Oh noes, there was a problem.
	             complain("Problem setting up in-app billing: " + result);
	             // Dialog id 2 is for billing being unavailable and id 1 covers every other setup
	             // failure, matching the cases in onCreateDialog.
	             showDialog(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ? 2 : 1);
	             return;
	          }

	          // Have we been disposed of in the meantime? If so, quit.
	          if (m_iabHelper == null) return;

	          // IAB is fully set up. Now, let's get an inventory of stuff we own.
	          Log.d("purchase", "Setup successful. Querying inventory.");
	          m_iabHelper.queryInventoryAsync(m_iabGotInventoryListener);
	       }
	    });
	}
	
	/** In-app billing inventory that contains SKUs and prices for these SKUs */	

	Inventory m_iabSKUInventory = null;
	
	/** Requests AppBilling SKU details and prices. */	
	@Override
	public void rerequestProductsDetails()
	{
		Log.i("purchase", "rerequestProductsDetails");
		
		if(m_iabSKUInventory != null) 
		{
			Log.i("purchase", ">> EXIT >> inventory is initialized already");
			nativeOnProductListReceived();
		} 
		else if (m_iabHelper != null)
		{
			// The helper is null-checked on the calling thread, then the query itself is posted to
			// the UI thread.
			this.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Passing true asks for SKU details such as prices for the SKU list that
					// native code provides.
					m_iabHelper.queryInventoryAsync(true, Arrays.asList(nativeGetInAppProductsSKUs()), 
							m_iabGotAvailablePurchasesPricesListener);
				}
			});
		}
		else {
			Log.i("purchase", "m_iabHelper is NULL!");
		}
	}
	
	@Override
	public String getProductPrice(String skuId)
	{
		String price = "0.00";

		if (m_iabSKUInventory != null && m_iabSKUInventory.hasDetails(skuId))
		{
			String price_value = m_iabSKUInventory.getSkuDetails(skuId).getPrice();
			// Takes the first number in the formatted price, meaning digits with an optional one
			// or two decimals after a comma or dot. So "€4,99" gives "4,99" and "US$0.99" gives
			// "0.99". With no details or no digits the result stays "0.00".
			Pattern p = Pattern.compile("[0-9]+([,.][0-9]{1,2})?");
			Matcher m = p.matcher(price_value);
			if(m.find()) {
				price = m.group();
			}
		}
		
		return price;
	}
	
	protected native void nativeOnProductListReceived();
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
    	
        switch (id) 
        {
        // The ids match the ones used by showDialog in the setup listener, and any other id yields
        // null.
        case 1:
        	{
        		dialog = createDialog(R_APP_CANNOT_CONNECT_TITLE, R_APP_CANNOT_CONNECT_MESSAGE);
        		break;
        	}
        case 2:
        	{
        		dialog = createDialog(R_APP_BILLING_NOT_SUPPORTED_TITLE, R_APP_BILLING_NOT_SUPPORTED_MESSAGE);
        		break;
        	}
        default:
        	{
        		dialog = null;
        	}
        }
        
        return(dialog);
    }
    
    private Dialog createDialog(int titleId, int messageId) {
        // The help URL resource may contain locale placeholders, and the Learn more button opens
        // the resulting URI.
        String helpUrl = replaceLanguageAndRegion(getString(R_APP_HELP_URL));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog cannot be cancelled, the user has to press OK, which only dismisses
        // it, or Learn more.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R_APP_LEARN_MORE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }
    
    protected String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // For the locale en_US, "help/%lang%-%region%" becomes "help/en-us". A locale with no
            // country turns %region% into an empty string.
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }	
    
    static final int RC_REQUEST = 10001;
    /**
     * Null until initInAppBilling runs and again after onDestroy, and the listeners test it before
     * acting.
     */
    IabHelper		m_iabHelper;
}

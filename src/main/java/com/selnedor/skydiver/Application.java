/*
 * Process-wide setup that runs once when the app starts: it sets native runtime flags, points the
 * shared GameActivity's static resource-ID fields at this app's own drawables and strings, and
 * starts the score manager, which is destroyed on terminate.
 */
package com.selnedor.skydiver;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.selnedor.game.GameActivity;
import com.selnedor.game.shared.RuntimeConfiguration;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		// These flags are set before super.onCreate(), so they already hold while the base startup
		// runs.
		RuntimeConfiguration.USE_CRYSTAX = true;
		RuntimeConfiguration.USE_GNUSTL_SHARED = true;
		
		super.onCreate();
		
		// Application.onCreate runs before any activity is created, so these static IDs are in
		// place by the time GameActivity reads them.
		GameActivity.R_DEFAULT_2X = R.drawable.default_2x;
	    GameActivity.R_ICON = R.drawable.icon;
	    GameActivity.R_APP_BILLING_NOT_SUPPORTED_MESSAGE = R.string.app_billing_not_supported_message;
	    GameActivity.R_APP_BILLING_NOT_SUPPORTED_TITLE =
	        R.string.app_billing_not_supported_title;
	    GameActivity.R_APP_DATA_PATH = R.string.app_data_path;
	    GameActivity.R_APP_FLURRY_ID = R.string.app_flurry_id;
		GameActivity.R_APP_GOOGLE_ADS_ID = R.string.app_google_ads_id;
		GameActivity.R_APP_POCKET_CHANGE_ID = R.string.app_pocket_change_id;
	    GameActivity.R_APP_FACEBOOK_ID = R.string.app_facebook_id;
	    GameActivity.R_APP_NAME = R.string.app_name;
		GameActivity.R_APP_RESTORING_TRANSACTIONS = R.string.app_restoring_transactions;
	    GameActivity.R_APP_SOUNDS_PATH = R.string.app_sounds_path;
	    GameActivity.R_APP_CANNOT_CONNECT_TITLE = R.string.app_cannot_connect_title;
	    GameActivity.R_APP_CANNOT_CONNECT_MESSAGE = R.string.app_cannot_connect_message;
	    GameActivity.R_APP_LEARN_MORE = R.string.app_learn_more;
		GameActivity.R_APP_HELP_URL = R.string.app_help_url;
		GameActivity.R_APP_CHARTBOOST_ID = R.string.app_chartboost_id;
		GameActivity.R_APP_CHARTBOOST_SIGNATURE = R.string.app_chartboost_signature;
		
		ScoreloopManagerSingleton.init(
				this, "YOUR_SCORELOOP_GAME_SECRET");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		ScoreloopManagerSingleton.destroy();
	}
}

/*
 * Stand-in for the Scoreloop SDK (a game social service that can't be had here): it only
 * keeps the process's one manager, the application context, between init and destroy.
 */
package com.scoreloop.client.android.ui;

import android.content.Context;

public class ScoreloopManagerSingleton
{
	private static Context s_manager;

	public static void init(Context context, String gameSecret)
	{
		s_manager = context.getApplicationContext();
	}

	public static void destroy()
	{
		s_manager = null;
	}
}

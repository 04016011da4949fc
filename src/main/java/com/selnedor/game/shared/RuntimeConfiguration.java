package com.selnedor.game.shared;

public class RuntimeConfiguration
{
	/** Load the CrystaX runtime before the game's library */
	public static boolean USE_CRYSTAX = false;
	/** Load the shared GNU STL before the game's library */
	public static boolean USE_GNUSTL_SHARED = false;
}

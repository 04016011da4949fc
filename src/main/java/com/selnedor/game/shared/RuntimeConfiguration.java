package com.selnedor.game.shared;

/**
 * Static and mutable, so a value counts only if it is set before onCreate runs.
 */
public class RuntimeConfiguration
{
	// Runtimes loaded before the game's library
	public static boolean USE_CRYSTAX = false;
	public static boolean USE_GNUSTL_SHARED = false;
}

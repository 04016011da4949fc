/*
 * Game activity that adds engine, then skydiver, sound folders after the base sounds.
 */
package com.selnedor.skydiver;

import com.selnedor.game.GameActivity;

public class SkydiverGameActivity extends GameActivity {
	@Override
	protected void fillSoundsMap() {
		super.fillSoundsMap();
		
		fillSoundMap("/engine_data/sounds/");
		fillSoundMap("/game_data/skydiver/sounds/");
	}
}

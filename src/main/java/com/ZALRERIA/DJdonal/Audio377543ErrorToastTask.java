/*
 * Runnable that removes dialog 3 from the given Audio377543 and shows a long toast about
 * unavailable track info.
 */
package com.ZALRERIA.DJdonal;

import android.widget.Toast;

final class Audio377543ErrorToastTask implements Runnable  {
	final Audio377543 audio;
	
	Audio377543ErrorToastTask(final Audio377543 audio)  {
		this.audio = audio;
	}
	
	@Override
	public final void run()  {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

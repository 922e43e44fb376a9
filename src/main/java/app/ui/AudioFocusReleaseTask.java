package app.ui;

import android.content.Context;
import android.media.AudioManager;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

import java.util.TimerTask;

/**
 * Task to release the audio focus.
 */
public final class AudioFocusReleaseTask extends TimerTask {
	/** Releases the audio focus. */
	public void run() {
		// Uses the application context, so no activity has to be alive when the timer fires.
		AudioManager audioManager = (AudioManager) ApplicationSmartRoute.appContext.getSystemService(
			Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}
}

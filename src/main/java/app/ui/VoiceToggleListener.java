package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivitySettings;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import app.prefs.GeocoderClient;

/*
 * Checks for text-to-speech data when voice guidance is turned on.
 */
public class VoiceToggleListener
implements CompoundButton.OnCheckedChangeListener {
	public final ActivitySettings settings;

	public VoiceToggleListener(ActivitySettings settings) {
		super();
		this.settings = settings;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean value) {
		if (value) {
			try {
				// Ask the TTS engine whether its voice data is installed
				this.settings.startActivityForResult(
						new Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
						R.id.VoiceToggle);
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
				// No TTS engine available: turn voice off and tell the user
				GeocoderClient.writeBoolean(false, this.settings, "VOICE");
				ApplicationSmartRoute.showToast(this.settings, R.string.generic_novoice, Toast.LENGTH_SHORT, Gravity.CENTER);				
			}
		} else {
			// Turning voice off just stores false, with no TTS check.
			GeocoderClient.writeBoolean(false, this.settings, "VOICE");
		}
	}
}

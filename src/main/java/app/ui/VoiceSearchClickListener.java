/*
 * Starts the platform speech recognizer from the route screen, asking for a single web-search
 * style result with a spoken prompt. Devices without a recognizer get a toast instead.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class VoiceSearchClickListener implements View.OnClickListener{
	public final ActivityRouteNew activity;
	
	public VoiceSearchClickListener(ActivityRouteNew arn){
		this.activity = arn;
	}

	@Override
	public void onClick(View view) {
        // The result comes back to the activity's onActivityResult under this request code, so the
        // handler there must check the same value.
        int voiceCode = 61440;
        try {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName())
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getResources().getString(R.string.routenew_speak));
            activity.startActivityForResult(speechIntent, voiceCode);
        } catch (ActivityNotFoundException exc) {
            exc.printStackTrace();
            ApplicationSmartRoute.showToast(activity, R.string.generic_nospeechrecognition, Toast.LENGTH_SHORT, 17);
        }

	}
}

package app.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.albetia.smarttruckroute.R;

import app.ui.CancelDialogListener;
import app.ui.CancelMessageListener;
import app.ui.Variant;

/**
 * The settings store: one typed value per key in the default shared preferences, and the help
 * tips that are shown once each (key SHOWNTIP followed by the tip number).
 */
public class GeocoderClient {

	/**
	 * Fills value with what the key holds, in the type it was stored with. Returns false, and
	 * leaves value as it was, when the key is missing.
	 */
	public static boolean readPref(Context context, String key, Variant value) {
		Object stored = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
		if (stored instanceof Boolean) {
			value.setBool((Boolean) stored);
		} else if (stored instanceof Float) {
			value.clear();
			value.floatValue = (Float) stored;
			value.type = 2;
		} else if (stored instanceof Integer) {
			value.setInt((Integer) stored);
		} else if (stored instanceof Long) {
			value.clear();
			value.lValue = (Long) stored;
			value.type = 4;
		} else if (stored instanceof String) {
			value.setString((String) stored);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Stores the value under its own type. An empty value (type 0) is not stored.
	 */
	public static void writePref(Context context, String key, Variant value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		switch (value.type) {
			case 1:
				editor.putBoolean(key, value.bValue);
				break;
			case 2:
				editor.putFloat(key, value.floatValue);
				break;
			case 3:
				editor.putInt(key, value.nValue);
				break;
			case 4:
				editor.putLong(key, value.lValue);
				break;
			case 5:
				editor.putString(key, value.sValue);
				break;
			default:
				return;
		}
		editor.apply();
	}

	public static void removePref(Context context, String key) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
	}

	public static void writeBoolean(boolean value, Context context, String key) {
		writePref(context, key, new Variant(value));
	}

	/**
	 * Shows help tip number tip unless it was seen before. The tip counts as seen once its dialog
	 * is cancelled (OK cancels it too). Returns true only when the dialog is shown now; a context
	 * that is not a running activity shows nothing.
	 */
	public static boolean showHelp(Context context, int tip) {
		String key = "SHOWNTIP" + tip;
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()
				|| PreferenceManager.getDefaultSharedPreferences(context).contains(key)) {
			return false;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.showtips_didyouknow)
				.setMessage(context.getResources().getStringArray(R.array.showtips)[tip])
				.setPositiveButton(android.R.string.ok, new CancelDialogListener())
				.setOnCancelListener(new CancelMessageListener(context, key))
				.show();
		return true;
	}

	/**
	 * Marks help tip number tip as seen without showing it.
	 */
	public static void markHelpShown(Context context, int tip) {
		writeBoolean(true, context, "SHOWNTIP" + tip);
	}
}

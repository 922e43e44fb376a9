package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import app.prefs.GeocoderClient;

/**
 * Cancelling the dialog records true for the setting named by key.
 */
public final class CancelMessageListener implements DialogInterface.OnCancelListener {
  public final Context context;
  public final String key;

  public CancelMessageListener(Context context, String key) {
    this.context = context;
    this.key = key;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    GeocoderClient.writeBoolean(true, context, key);
  }
}

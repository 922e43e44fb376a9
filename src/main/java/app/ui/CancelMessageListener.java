package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import app.prefs.GeocoderClient;

/**
 * Cancelling the dialog records true for the setting keyed by message.
 */
public final class CancelMessageListener implements DialogInterface.OnCancelListener {
  public final Context context;
  public final String message;

  public CancelMessageListener(Context context, String message) {
    this.context = context;
    this.message = message;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    GeocoderClient.writeBoolean(true, context, message);
  }
}
